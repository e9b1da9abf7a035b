/*
 * Forwards viewer extension callbacks to a replaceable handler, so the listener registered with
 * the viewer stays fixed while handlers are attached and detached. It records the latest enabled
 * flag even when no handler is set, so a newly attached handler can read it.
 */
package com.lantarex.audiorouter;

import com.lantarex.viewersdk.VNCExtension;
import com.lantarex.viewersdk.VNCExtensionListener;
import com.lantarex.viewersdk.VNCViewer;

// Class to decouple viewer registration from their handling
class Rfb4ExtensionListenerProxy implements VNCExtensionListener {

    public Rfb4ExtensionListenerProxy() {
    }

    public void setExtensionHandler(VNCExtensionListener handler) {
        mExtensionHandler = handler;
    }

    public boolean isExtensionEnabled() {
        return mExtensionEnabled;
    }

    public void extensionEnabled(VNCViewer viewer, VNCExtension extension, boolean enabled) {
        // Stored before forwarding so the state survives periods with a null handler.
        mExtensionEnabled = enabled;
        if (mExtensionHandler != null) {
            mExtensionHandler.extensionEnabled(viewer, extension, enabled);
        }
    }

    public void extensionMessageReceived(VNCViewer viewer, VNCExtension extension, byte[] payload, int offset, int length) {
        if (mExtensionHandler != null) {
            mExtensionHandler.extensionMessageReceived(viewer, extension, payload, offset, length);
        }
    }

    private VNCExtensionListener mExtensionHandler = null;
    private boolean mExtensionEnabled = false;
}
