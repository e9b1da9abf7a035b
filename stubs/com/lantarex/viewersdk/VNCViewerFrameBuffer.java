/*
 * Stand-in for the viewer SDK's frame buffer type.
 */
package com.lantarex.viewersdk;

public interface VNCViewerFrameBuffer {

    /** Frees the pixels. */
    void destroy();
}
