/*
 * Creates a router bound to the given viewer and listener, returning it only through the interface
 * type.
 */
package com.lantarex.audiorouter;

import com.lantarex.viewersdk.VNCViewer;

public class VNCAudioRouterFactory {
    public static VNCAudioRouter create(VNCViewer viewer, VNCAudioRouter.Listener listener) throws VNCAudioRouterException {
        return new VNCAudioRouterImpl(viewer, listener);
    }
}
