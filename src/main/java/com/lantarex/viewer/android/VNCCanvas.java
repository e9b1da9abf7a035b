package com.lantarex.viewer.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lantarex.viewersdk.VNCViewer;
import com.lantarex.viewersdk.VNCViewerNativeFrameBuffer;

import java.util.HashMap;
import java.util.Map;

/**
 * VNCCanvas is a custom View for drawing the contents of the VNC desktop.
 */
public class VNCCanvas extends ImageView
    implements View.OnTouchListener, View.OnKeyListener
{
    private static final String TAG = VNCCanvas.class.getName();

    protected ViewerApp mApp;

    /**
     * Bitmap holding a copy of the desktop, sized to match the framebuffer.
     */
    private Bitmap mBitmap = null;

    /** A handler for executing code in the UI thread. */
    private Handler mHandler;

    /** The scale between the desktop size and this View size. */
    private float mScale = 0.0f;

    /** The pixel offset along the X-axis to centre the desktop. */
    private float mOffsetX = 0.0f;

    /** The pixel offset along the Y-axis to centre the desktop. */
    private float mOffsetY = 0.0f;

    /** Set to true when a redraw should be done in the UI thread. */
    private volatile boolean mRedrawScheduled;

    /// Mapping between Android key codes and RFB keysyms.
    private static final Map<Integer, Integer> _KeyMap =
        new HashMap<Integer, Integer>();
    static {
        _KeyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 0xFF51);
        _KeyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 0xFF53);
        _KeyMap.put(KeyEvent.KEYCODE_DPAD_UP, 0xFF52);
        _KeyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 0xFF54);
        _KeyMap.put(KeyEvent.KEYCODE_MENU, 0xFF67);
        _KeyMap.put(KeyEvent.KEYCODE_CALL, 0xFF8D);
        _KeyMap.put(KeyEvent.KEYCODE_ENDCALL, 0xFF9F);
        _KeyMap.put(KeyEvent.KEYCODE_SOFT_LEFT, 0xFFE9);
        _KeyMap.put(KeyEvent.KEYCODE_SOFT_RIGHT, 0xFFEA);
        _KeyMap.put(KeyEvent.KEYCODE_DEL, 0xFF08);
        _KeyMap.put(KeyEvent.KEYCODE_TAB, 0xFF09);
        // ALT_LEFT and SOFT_LEFT map to the same keysym, as do ALT_RIGHT and SOFT_RIGHT, so the
        // server cannot tell these pairs of keys apart.
        _KeyMap.put(KeyEvent.KEYCODE_ALT_LEFT, 0xFFE9);
        _KeyMap.put(KeyEvent.KEYCODE_ALT_RIGHT, 0xFFEA);
        _KeyMap.put(KeyEvent.KEYCODE_ENTER, 0xFF0D);
        _KeyMap.put(KeyEvent.KEYCODE_SHIFT_LEFT, 0xFFE1);
        _KeyMap.put(KeyEvent.KEYCODE_SHIFT_RIGHT, 0xFFE2);
    }

    /**
     * Constructs the view, also initialising the Handler used to execute code
     * in the UI thread and setting up event handlers.
     *
     * @param context The context in which the view is created.
     * @param attrs Attributes specified in the layout file.
     */
    public VNCCanvas(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Log.d(TAG, "<init>");

        // Assign instance variables
        mHandler = new Handler();
        // The cast fails unless the view is inflated by an Activity whose application is a
        // ViewerApp.
        mActivity = (Activity)context;
        mApp = (ViewerApp)mActivity.getApplication();

        // Set up the VNCCanvas
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        setOnKeyListener(this);

        // Redraw the canvas
        resize();
        redraw();
    }

    // Touch event handling code which translates touches into the
    // appropriate mouse button events
    @Override public boolean onTouch(View v, MotionEvent event)
    {
        VNCViewer viewer = mApp.getViewer();

        // With no scale yet (before the first draw, or right after a resize) there is no desktop position
        if (viewer != null && mScale != 0.0f) {
            // Translate coordinates from view to desktop by subtracting the
            // offset to centre the desktop in the view, and then scaling.
            final int x = (int) ((event.getX() - mOffsetX) / mScale);
            final int y = (int) ((event.getY() - mOffsetY) / mScale);

            // Any touch other than up, cancel or outside, including moves, is sent as button 1
            // held down, so dragging the finger drags with the button pressed.
            int buttonCode = 1;

            if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_OUTSIDE)
            {
                buttonCode = 0;
            }

            viewer.sendPointerEvent(buttonCode, x, y);
        }

        return true;
    }

    // Method declared by KeyEvent handler: a key has been pressed or released
    // Uses the _KeyMap map to translate the Android key code to an RFB keysym,
    // falling back to the key's unicode character
    @Override public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        VNCViewer viewer = mApp.getViewer();

        if (viewer != null) {
            final boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
            int keyChar;

            // Find what key code the event is talking about
            if (_KeyMap.containsKey(event.getKeyCode())) {
                keyChar = _KeyMap.get(event.getKeyCode());
            } else {
                // getUnicodeChar returns 0 for keys that produce no character; those keys are not
                // sent and the event is left unconsumed.
                keyChar = event.getUnicodeChar();
            }

            // Send the key
            if (keyChar != 0) {
                viewer.sendDeviceKeyOrKeyEvent(down, keyChar);
                return true;
            }
        }

        return false;
    }

    /**
     * Clears the scale factor so it is recomputed for the new desktop size,
     * and schedules a redraw.
     *
     * <p>This method should be called whenever the server's screen is
     * resized.
     */
    public synchronized void resize()
    {
        VNCViewerNativeFrameBuffer frameBuffer = mApp.getFrameBuffer();

        if (frameBuffer != null) {
            // Clear the existing scale factor
            Log.d(TAG, "resize: clear scale");
            // A scale of 0 tells onDraw to recompute the scale and offsets from the new bitmap
            // size on its next pass.
            mScale = 0.0f;

            // Update VNC Canvas with new VNC bitmap
            scheduleRedraw();
        }
    }

    /** Redraw view in the UI thread */
    synchronized void scheduleRedraw()
    {
        // Coalesces bursts of updates into a single posted Runnable; the flag is cleared in
        // redraw, so updates that arrive after that point schedule another redraw.
        if (!mRedrawScheduled) {
            mRedrawScheduled = true;
            mHandler.post(
                new Runnable()
                {
                    @Override public void run()
                    {
                        // Runs in the UI thread.
                        redraw();
                    }
                });
        }
    }

    /**
     * Redraws the View by copying pixel data from the native framebuffer
     * to mBitmap, then signalling the View that an update has occurred.
     */
    private void redraw()
    {
        VNCViewer viewer = mApp.getViewer();
        VNCViewerNativeFrameBuffer frameBuffer = mApp.getFrameBuffer();

        if (viewer == null || frameBuffer == null) {
            return;
        }

        synchronized (this) {
            // Cleared before the pixels are copied, so an update arriving during the copy
            // schedules a new redraw instead of being lost.
            mRedrawScheduled = false;
        }

        if (viewer.getProperty(1) == 1) {
            // Ensure that a framebuffer update is not currently happening
            frameBuffer.lockPixels();

            synchronized (this) {
                handlePendingResizeLocked();

                if (mBitmap != null) {
                    mBitmap.copyPixelsFromBuffer(frameBuffer.getPixels());

                    // Signal an update has occurred to the View
                    invalidate();
                }
            }

            frameBuffer.unlockPixels();

            // Told only after the copy is finished, so the viewer is never told a frame was
            // rendered before its pixels reach the bitmap.
            viewer.frameBufferRendered();
        }
    }

    /**
     * Re-creates mBitmap if its size no longer matches the framebuffer.
     * Called with the framebuffer pixels locked.
     */
    void handlePendingResizeLocked()
    {
        VNCViewerNativeFrameBuffer frameBuffer = mApp.getFrameBuffer();

        if (frameBuffer != null) {
            int fbWidth = frameBuffer.getWidth();
            int fbHeight = frameBuffer.getHeight();

            // A zero-sized framebuffer keeps the existing bitmap instead of trying to create an
            // empty one.
            if (fbWidth != 0 && fbHeight != 0 &&
                (mBitmap == null ||
                 mBitmap.getWidth() != fbWidth ||
                 mBitmap.getHeight() != fbHeight)) {
                if (mBitmap != null) {
                    // The ImageView is detached from the bitmap before it is recycled, so the view
                    // never draws a recycled bitmap.
                    setImageBitmap(null);
                    mBitmap.recycle();
                    mBitmap = null;
                }
                mBitmap = Bitmap.createBitmap(fbWidth,
                                              fbHeight,
                                              mApp.getFrameBufferBitmapConfig());
                setImageBitmap(mBitmap);
                // A draw between resize and here scaled the old bitmap; onDraw scales this one
                mScale = 0.0f;
            }
        }
    }

    /**
     * The current Activity, which is the ViewerActivity.
     */
    private Activity mActivity;

    @Override protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mScale == 0.0f && mBitmap != null) {
            // No scaling applied yet and we have a bitmap.
            float bmpWidth = mBitmap.getWidth();
            float bmpHeight = mBitmap.getHeight();

            if (bmpWidth != 0.0f && bmpHeight != 0.0f) {
                // Bitmap is usable, so scale.
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                // Example: view 1080x1920 (ratio 0.56) and desktop 800x600 (ratio 1.33): the
                // desktop is wider, so scale = 1.35, offsetX = 0 and offsetY = (1920 - 810) / 2 =
                // 555.
                float viewRatio = viewWidth / viewHeight;
                float vncRatio = bmpWidth / bmpHeight;
                if (vncRatio > viewRatio) {
                    // VNC window is wider than view, so the width of the
                    // bitmap will fill the view.
                    mScale = viewWidth / bmpWidth;
                } else {
                    // VNC window is thinner than view, so the height of the
                    // bitmap will fill the view.
                    mScale = viewHeight / bmpHeight;
                }

                // Set offsets to centre the desktop.
                mOffsetX = (viewWidth - mScale * bmpWidth) / 2.0f;
                mOffsetY = (viewHeight - mScale * bmpHeight) / 2.0f;

                Log.d(TAG, "onDraw: set offset (" + mOffsetX + ", " + mOffsetY + ") scale " + mScale);
            }
        }
    }
}
