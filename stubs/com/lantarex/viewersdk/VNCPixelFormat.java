/*
 * Stand-in for the viewer SDK's pixel format: an RFB PIXEL_FORMAT, built with chained setters.
 */
package com.lantarex.viewersdk;

public class VNCPixelFormat {

    public static final VNCPixelFormat RGB_565 = new VNCPixelFormat().setDepth(16).setBitsPerPixel(16)
            .setTrueColorFlag(true).setRedShift(11).setGreenShift(5).setBlueShift(0)
            .setRedMax(31).setGreenMax(63).setBlueMax(31);
    public static final VNCPixelFormat RGB_888 = new VNCPixelFormat().setDepth(24).setBitsPerPixel(32)
            .setTrueColorFlag(true).setRedShift(16).setGreenShift(8).setBlueShift(0)
            .setRedMax(255).setGreenMax(255).setBlueMax(255);

    int depth;
    int bitsPerPixel;
    boolean bigEndian;
    boolean trueColor;
    int redShift;
    int greenShift;
    int blueShift;
    int redMax;
    int greenMax;
    int blueMax;

    public VNCPixelFormat setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public VNCPixelFormat setBitsPerPixel(int bitsPerPixel) {
        this.bitsPerPixel = bitsPerPixel;
        return this;
    }

    public VNCPixelFormat setBigEndianFlag(boolean bigEndian) {
        this.bigEndian = bigEndian;
        return this;
    }

    public VNCPixelFormat setTrueColorFlag(boolean trueColor) {
        this.trueColor = trueColor;
        return this;
    }

    public VNCPixelFormat setRedShift(int redShift) {
        this.redShift = redShift;
        return this;
    }

    public VNCPixelFormat setGreenShift(int greenShift) {
        this.greenShift = greenShift;
        return this;
    }

    public VNCPixelFormat setBlueShift(int blueShift) {
        this.blueShift = blueShift;
        return this;
    }

    public VNCPixelFormat setRedMax(int redMax) {
        this.redMax = redMax;
        return this;
    }

    public VNCPixelFormat setGreenMax(int greenMax) {
        this.greenMax = greenMax;
        return this;
    }

    public VNCPixelFormat setBlueMax(int blueMax) {
        this.blueMax = blueMax;
        return this;
    }
}
