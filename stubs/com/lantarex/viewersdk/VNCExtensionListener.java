/*
 * Stand-in for the viewer SDK's extension listener: the server enabling a registered extension,
 * and the messages that it sends on it.
 */
package com.lantarex.viewersdk;

public interface VNCExtensionListener {

    void extensionEnabled(VNCViewer viewer, VNCExtension extension, boolean enabled);

    void extensionMessageReceived(VNCViewer viewer, VNCExtension extension, byte[] payload, int offset, int length);
}
