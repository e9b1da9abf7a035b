/*
 * Stand-in for the viewer SDK's session listener: the calls that a running session makes to
 * the application.
 */
package com.lantarex.viewersdk;

import android.graphics.Rect;

public interface VNCViewerListener {

    void log(String category, int severity, String text);

    void performanceResult(String text);

    void serverInit(int width, int height, String desktopName, VNCPixelFormat serverNativePixelFormat);

    void frameBufferUpdateStart();

    void frameBufferUpdateEndEx(Rect[] damagedAreas);

    /** The server asks for credentials; the answer goes to VNCViewer.credentialsResult. */
    void credentials(boolean username, boolean password);

    void desktopResize(int width, int height);

    void sessionProgress(int progress);

    void serverCutText(String string);

    void validatePassword(String string);

    void verifyServerIdentity();

    void cursorUpdate(VNCCursor cursor);

    /** The session failed or ended, with one of the codes that VNCViewerSDK.getErrorName names. */
    int error(int errorCode);

    void bell();

    void destroy();
}
