/*
 * Stand-in for the viewer SDK's native frame buffer: the remote screen's pixels in the format
 * given here, sized by the session, locked while the session writes them or the app copies them.
 */
package com.lantarex.viewersdk;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VNCViewerNativeFrameBuffer implements VNCViewerFrameBuffer {

    final VNCPixelFormat format;
    private final ReentrantLock lock = new ReentrantLock();
    private ByteBuffer pixels = ByteBuffer.allocate(0);
    private int width;
    private int height;

    public VNCViewerNativeFrameBuffer(VNCPixelFormat format) {
        this.format = format;
    }

    public void lockPixels() {
        lock.lock();
    }

    public void unlockPixels() {
        lock.unlock();
    }

    /** The pixels from their start, row after row, in this frame buffer's format. */
    public Buffer getPixels() {
        return pixels.duplicate().rewind();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void destroy() {
        resize(0, 0);
    }

    int bytesPerPixel() {
        return format.bitsPerPixel / 8;
    }

    void resize(int newWidth, int newHeight) {
        lockPixels();
        try {
            width = newWidth;
            height = newHeight;
            pixels = ByteBuffer.allocate(newWidth * newHeight * bytesPerPixel());
        } finally {
            unlockPixels();
        }
    }

    /** Writes one pixel value in this frame buffer's byte order; called with the pixels locked. */
    void put(int x, int y, int value) {
        int at = (y * width + x) * bytesPerPixel();
        for (int i = 0; i < bytesPerPixel(); i++) {
            int shift = format.bigEndian ? 8 * (bytesPerPixel() - 1 - i) : 8 * i;
            pixels.put(at + i, (byte) (value >>> shift));
        }
    }
}
