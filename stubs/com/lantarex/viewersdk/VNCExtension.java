/*
 * Stand-in for the viewer SDK's handle on a registered RFB extension: its name and listener.
 */
package com.lantarex.viewersdk;

public class VNCExtension {

    final String name;
    final VNCExtensionListener listener;

    VNCExtension(String name, VNCExtensionListener listener) {
        this.name = name;
        this.listener = listener;
    }
}
