package com.lantarex.viewer.android;

import android.app.Activity;

/**
 * Base activity which forwards framebuffer updates and desktop resizes to
 * the {@link VNCCanvas} returned by {@link #getCanvas()}.
 */
public abstract class ViewerActivity extends Activity {
    private static final String TAG = ViewerActivity.class.getName();

    /**
     * Method to be used when a new frame is available: the default
     * implementation tells the {@link VNCCanvas} to be redrawn.
     */
    public void regionUpdated()
    {
        VNCCanvas canvas = getCanvas();

        if (canvas != null) {
            // scheduleRedraw is already synchronized on the canvas, so this outer lock on the same
            // object adds no extra exclusion.
            synchronized (canvas) {
                canvas.scheduleRedraw();
            }
        }
    }

    /**
     * Method to be used when the remote screen is resized: the default
     * implementation tells {@link VNCCanvas} to be resized.
     *
     * @param newWidth new width (unused).
     * @param newHeight new height (unused).
     */
    public void desktopResized(int newWidth, int newHeight)
    {
        // The new size is not passed on; the canvas reads the size from the framebuffer when it
        // next redraws.
        VNCCanvas canvas = getCanvas();
        if (canvas != null)
        {
            canvas.resize();
        }
    }

    /**
     * Subclasses should implement this abstract method to return the
     * VNC canvas.
     *
     * @return A {@link VNCCanvas} to be updated.
     */
    protected abstract VNCCanvas getCanvas();
}
