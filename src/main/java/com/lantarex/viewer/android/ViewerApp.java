package com.lantarex.viewer.android;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.WindowManager;

import com.lantarex.viewersdk.VNCCursor;
import com.lantarex.viewersdk.VNCException;
import com.lantarex.viewersdk.VNCPixelFormat;
import com.lantarex.viewersdk.VNCViewer;
import com.lantarex.viewersdk.VNCViewerFrameBuffer;
import com.lantarex.viewersdk.VNCViewerListener;
import com.lantarex.viewersdk.VNCViewerNativeFrameBuffer;
import com.lantarex.viewersdk.VNCViewerSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class ViewerApp extends Application implements VNCViewerListener {
    private static final String TAG = ViewerApp.class.getName();

    private static final String SDCARD_LICENSE_PATH = "/sdcard/vnc/viewerlicenses";
    private static final String APK_LICENSE_PATH = "licenses";
    private static final String LICENSE_FILE_EXTENSION = ".vnclicense";

    public static final String USERNAME = "Username";
    public static final String USERNAME_DEFAULT = "VNC Viewer";
    public static final String PASSWORD = "Password";
    public static final String PASSWORD_DEFAULT = "password";
    public static final String PIXEL_FORMAT = "PixelFormat";
    public static final String PIXEL_FORMAT_DEFAULT = "Server native";
    public static final String ENCODING = "Encoding";
    public static final String ENCODING_DEFAULT = "TRLE";
    public static final String LOG_LEVEL = "LogLevel";
    public static final String LOG_LEVEL_DEFAULT = "*:30";
    public static final String COMMAND_STRING = "CommandString";
    public static final String COMMAND_STRING_DEFAULT = "vnccmd:v=1;";

    /**
     * Red uses bits 7-9 (max 7), green bits 3-6 (max 15) and blue bits 0-2 (max 7). The depth is
     * 3+4+3 = 10.
     */
    private static final VNCPixelFormat RGB_343 =
        new VNCPixelFormat()
        .setDepth(10)
        .setBitsPerPixel(16)
        .setBigEndianFlag(false)
        .setTrueColorFlag(true)
        .setRedShift(7)
        .setGreenShift(3)
        .setBlueShift(0)
        .setRedMax(7)
        .setGreenMax(15)
        .setBlueMax(7);
    /**
     * Each component uses 4 bits, red at 8-11, green at 4-7 and blue at 0-3, giving a depth of 12.
     */
    private static final VNCPixelFormat RGB_444 =
        new VNCPixelFormat()
        .setDepth(12)
        .setBitsPerPixel(16)
        .setBigEndianFlag(false)
        .setTrueColorFlag(true)
        .setRedShift(8)
        .setGreenShift(4)
        .setBlueShift(0)
        .setRedMax(15)
        .setGreenMax(15)
        .setBlueMax(15);
    /**
     * Each component uses 5 bits, red at 10-14, green at 5-9 and blue at 0-4, giving a depth of
     * 15.
     */
    private static final VNCPixelFormat RGB_555 =
        new VNCPixelFormat()
        .setDepth(15)
        .setBitsPerPixel(16)
        .setBigEndianFlag(false)
        .setTrueColorFlag(true)
        .setRedShift(10)
        .setGreenShift(5)
        .setBlueShift(0)
        .setRedMax(31)
        .setGreenMax(31)
        .setBlueMax(31);
    private static final VNCPixelFormat RGB_565 = VNCPixelFormat.RGB_565;
    private static final VNCPixelFormat RGB_888 = VNCPixelFormat.RGB_888;

    private SharedPreferences mPrefs;
    private ViewerActivity mActivity;
    private VNCViewer mViewer;
    private ClipboardMonitor mClipboardMonitor;
    private VNCPixelFormat mFrameBufferPixelFormat;
    private VNCViewerNativeFrameBuffer mFrameBuffer;
    private Config mFrameBufferBitmapConfig;
    private int mAlphaMax;
    private int mAlphaShift;

    private boolean mKeyGenerated = false;
    private final Object mKeyGeneratedLock = new Object();

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate()");
    }

    public void createViewer(SharedPreferences prefs) {
        Log.d(TAG, "createViewer");

        mPrefs = prefs;
        // Cleared so that connect() waits for the keys generated for this viewer.
        mKeyGenerated = false;

        // Find out what kind of frame buffer we need
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getPixelFormat()) {
        case PixelFormat.RGBA_8888:
        case PixelFormat.RGBX_8888:
        case PixelFormat.RGB_888:
        case 5: // BGRA_8888
            Log.d(TAG, "Viewer display is using ARGB_8888");
            mFrameBufferBitmapConfig = Config.ARGB_8888;
            break;
        default:
            Log.d(TAG, "Viewer display is using RGB_565");
            mFrameBufferBitmapConfig = Config.RGB_565;
            break;
        }
        // This must run before viewerCreate and before the mAlphaMax check below, because it also
        // fills in the alpha shift and maximum.
        mFrameBufferPixelFormat = recoverPixelFormat(mFrameBufferBitmapConfig);
        mFrameBuffer = new VNCViewerNativeFrameBuffer(mFrameBufferPixelFormat);

        // Create the SDK object and set the callback listener.
        try {
            mViewer = VNCViewerSDK.viewerCreate(mFrameBuffer);
            mViewer.setListener(this);
    
            // Optionally record what directory the MirrorLink network bearers reside in.  In our case,
            // it's the applications local library directory
            String bearerPath = "/data/data/" + getPackageName() + "/lib";
            mViewer.setParameter("BearerDirectory", bearerPath);
    
            // Need this to connect as a MirrorLink client
            mViewer.setParameter("MirrorLink", "1");
    
            // You can enable logging if you like
            mViewer.setParameter("Log", mPrefs.getString(LOG_LEVEL, LOG_LEVEL_DEFAULT));
    
            // Optionally set a list of preferred encodings
            mViewer.setParameter("PreferredEncoding", mPrefs.getString(ENCODING, ENCODING_DEFAULT));
    
            // See if we need to handle any alpha
            if (mAlphaMax != 0) {
                mViewer.setFrameBufferAlphaMask(mAlphaMax, mAlphaShift);
            }
        } catch (VNCException e) {
            Log.e(TAG, "Error '" + e.errorCode + "' while starting viewer SDK", e);
            // Can't continue
            System.exit(-1);
        }

        addLicenses();
        generateRSAKeys();
        
        mClipboardMonitor = new ClipboardMonitor();
        mClipboardMonitor.start();
    }

    public void connect(String commandString) {
        // Block until RSA key generation is complete
        synchronized (mKeyGeneratedLock) {
            // This is a loop and not a single wait, because wait() can return early. An interrupt
            // is ignored and the thread waits again.
            while (!mKeyGenerated) {
                Log.d(TAG, "Waiting for RSA key generation to complete");
                try { mKeyGeneratedLock.wait(); } catch (InterruptedException e) {}
            }
        }
        try {
            // Start the session with the server.  Once the connection has been established, the SDK
            // will call "serverInit()" with the desktop parameters
            mViewer.processCommandString(commandString);
        } catch (VNCException e) {

            // Bad command string, so tear down the session
            error(e.errorCode);
        }
    }
    
    public void reset() {
        if (mViewer != null) {
            mViewer.reset();
        }
    }

    @Override
    public void destroy() {
        // Clean up
        Log.d(TAG, "destroy");

        // The fields are copied and nulled first. Callbacks and the clipboard thread then see null
        // and stop using the objects while they are being torn down.
        final ClipboardMonitor clipboardMonitor = mClipboardMonitor;
        final Activity activity = mActivity;
        final VNCViewer viewer = mViewer;
        final VNCViewerFrameBuffer frameBuffer = mFrameBuffer;

        mClipboardMonitor = null;
        mActivity = null; // no notifications
        mViewer = null;
        mFrameBuffer = null;

        // The teardown runs on its own thread, because error() calls destroy() from inside a
        // viewer callback. The frame buffer is destroyed last, after the viewer that was created
        // with it.
        new Thread() {
            @Override
            public void run() {
                if (clipboardMonitor != null) {
                    clipboardMonitor.stopRunning();
                }
                if (activity != null) {
                    activity.finish();
                }
                if (viewer != null) {
                    // Delete the viewer object
                    viewer.destroy();
                }
                if (frameBuffer != null) {
                    frameBuffer.destroy();
                }
            }
        }.start();
    }

    public VNCViewer getViewer() {
        return mViewer;
    }

    public ViewerActivity getActivity() {
        return mActivity;
    }

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    public synchronized void setActivity(ViewerActivity activity) {
        Log.d(TAG, "setActivity(" + (activity == null ? "null" : "") + ")");
        mActivity = activity;
    }

    public synchronized void removeActivity(ViewerActivity activity) {
        // The field is only cleared if it still holds this activity, so a closing activity cannot
        // unregister a newer one.
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    public VNCViewerNativeFrameBuffer getFrameBuffer() {
        return mFrameBuffer;
    }

    public Config getFrameBufferBitmapConfig() {
        return mFrameBufferBitmapConfig;
    }

    /**
     * Find all the license files on the SD card and in the assets (which will be in the apk) and add them
     */
    protected void addLicenses() {
        // SD card licenses are added before the ones bundled in the APK.
        addSdCardLicenses();
        addApkLicenses();
    }

    private void addApkLicenses() {
        String[] files;
        // An empty array, so the loop is skipped when the asset listing fails.
        files = new String[0];
        try {
            files = getAssets().list(APK_LICENSE_PATH);
        } catch (IOException e) {
            Log.e(TAG, "Failed to find license list in APK assets");
        }
        for (String file : files) {
            if (file.endsWith(LICENSE_FILE_EXTENSION)) {
                try {
                    String filename = APK_LICENSE_PATH + "/" + file;
                    InputStream is = getAssets().open(filename);
                    addLicense(is, filename);
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to open APK license file: " + file);
                }
            }
        }
    }

    private void addSdCardLicenses() {
        File dir = new File(SDCARD_LICENSE_PATH);
        // This is null when the directory is missing or is not a directory. In that case no SD
        // card licenses are added.
        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isFile() && file.getName().endsWith(LICENSE_FILE_EXTENSION)) {
                    try {
                        InputStream is = new FileInputStream(file);
                        addLicense(is, file.toString());
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to open SD card license file: " + file);
                    }
                }
            }
        }
    }

    private void addLicense(InputStream is, String name) {
        Log.d(TAG, "Adding license '" + name + "'");
        try {
            mViewer.addLicense(is);
        } catch (VNCException e) {
            Log.e(TAG, "'" + name + "' does not contain a valid VNC license.");
        }
    }

    /**
     * Generate RSA keys in a new thread.
     */
    protected void generateRSAKeys() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Generating RSA keys");

                String rsaKeys = VNCViewerSDK.generateRSAKeys(2048);
                try {
                    // Read once into a local, because destroy() may null mViewer while keys are
                    // being generated.
                    VNCViewer viewer = mViewer;
                    if (viewer != null) {
                        viewer.setParameter("RSAKeys", rsaKeys);
                        Log.d(TAG, "Set RSA keys");
                    }
                } catch (VNCException e) {
                    Log.e(TAG, "Error: " + e.errorCode);
                    e.printStackTrace();
                }

                // Set even when setParameter failed, so connect() is never left waiting. It is set
                // before notifyAll, so a woken waiter sees it when it rechecks the loop.
                mKeyGenerated = true;
                synchronized (mKeyGeneratedLock) {
                    mKeyGeneratedLock.notifyAll();
                }
            }
        }, "Key generator").start();
    }

    // VNCViewerListener implementation
    /**
     * Called when the viewer logs something.
     *
     * @param category The category string to associate with this message.
     * @param severity Zero to indicate a simple message, or one to indicate an error.
     *
     * @param text The text to be printed to the Viewer log.
     */
    @Override
    public void log(String category, int severity, String text) {
        // Category and severity are ignored; every SDK message is logged at warning level.
        Log.w(TAG, text);
    }

    /**
     * Called when the viewer has a performance result.
     *
     * @param text The performance result.
     */
    @Override
    public void performanceResult(String text) {
        // Log the result under the "PERFORMANCE" category
        log("PERFORMANCE", 0, text);
    }

    /**
     * Called when the viewer-server connectivity has been successfully established.
     */
    @Override
    public void serverInit(int width, int height, String desktopName, VNCPixelFormat serverNativePixelFormat) {
        Log.d(TAG, "serverInit(" + width + ", " + height + ", " + desktopName + ")");

        // We are now ready to get events from the user and send to server
        String pixelFormat = mPrefs.getString(PIXEL_FORMAT, PIXEL_FORMAT_DEFAULT);

        // ... so use the users desired pixel format
        if ("RGB343".equals(pixelFormat)) {
            mViewer.setPixelFormat(RGB_343);
        } else if ("RGB444".equals(pixelFormat)) {
            mViewer.setPixelFormat(RGB_444);
        } else if ("RGB555".equals(pixelFormat)) {
            mViewer.setPixelFormat(RGB_555);
        } else if ("RGB565".equals(pixelFormat)) {
            mViewer.setPixelFormat(RGB_565);
        } else if ("RGB888".equals(pixelFormat)) {
            mViewer.setPixelFormat(RGB_888);
        } else if ("Viewer native".equals(pixelFormat)) {
            // Requests the layout found from the display Bitmap, so updates match the local frame
            // buffer.
            mViewer.setPixelFormat(mFrameBufferPixelFormat);
        } // else ... default to "Server native" - i.e. don't set the pixel format
        
        ViewerActivity activity = getActivity();
        if (activity != null) {
            activity.desktopResized(width, height);
        }
    }

    @Override
    public void frameBufferUpdateStart() {
        // Nothing to do here
    }

    @Override
    public void frameBufferUpdateEndEx(Rect[] damagedAreas) {
        ViewerActivity activity = getActivity();
        if (activity != null) {
            activity.regionUpdated();
        }
    }

    /**
     * Called when user credentials are required.
     *
     * @param username Whether a username is required by the server.
     *
     * @param password Whether a password is required by the server.
     */
    @Override
    public void credentials(boolean username, boolean password) {
        // The stored values are sent whatever the server asked for. The username and password
        // flags are not checked.
        String usernameSetting  = mPrefs.getString(USERNAME, USERNAME_DEFAULT);
        String passwordSetting  = mPrefs.getString(PASSWORD, PASSWORD_DEFAULT);

        // Attempt to authenticate using the previously chosen user credentials
        Log.d(TAG, "Username: " + usernameSetting);
        mViewer.credentialsResult(0, usernameSetting, passwordSetting);
    }

    /**
     * Called when the desktop size changes.
     *
     * @param width The width of the desktop in pixels.
     *
     * @param height The height of the desktop in pixels.
     */
    @Override
    public void desktopResize(int width, int height) {
        ViewerActivity activity = getActivity();
        if (activity != null) {
            activity.desktopResized(width, height);
        }
    }

    /**
     * Called with the progress of the session.
     *
     * @param progress The session progress.
     */
    @Override
    public void sessionProgress(int progress) {
        Log.d(TAG, String.format("sessionProgress: %d", progress));

        // just log progress, could popup something for connect status
    }

    /**
     * Called when the cut text has been received from the server.
     *
     * @param string The string with the cut text.
     */
    @Override
    public void serverCutText(String string) {
        Log.d(TAG, String.format("serverCutText: %s", string));
        ClipboardMonitor clipboardMonitor = mClipboardMonitor;
        if (clipboardMonitor != null) { // null once destroy has begun
            clipboardMonitor.setClipboard(string);
        }
    }

    /**
     * Called to validate a user's password.
     *
     * @param string The user's current password.
     */
    @Override
    public void validatePassword(String string) {
        // Not needed
    }

    /**
     * Called to verify the server identity.
     */
    @Override
    public void verifyServerIdentity() {
        mViewer.verifyServerIdentityResult(true);
    }

    /**
     * Called when the cursor is updated.
     *
     * @param cursor The new cursor to be displayed.
     */
    @Override
    public void cursorUpdate(VNCCursor cursor) {
        // N/A
    }

    /**
     * Called when an error occurs.
     *
     * @param errorCode The error code.
     */
    @Override
    public int error(int errorCode) {
        // Any error code tears down the whole session, including the activity.
        destroy();
        return 0;
    }

    /**
     * Function called when a bell event occurs.
     */
    public void bell() {
        Log.d(TAG, "Ding Dong!");
    }


    /**
     * Finds the bit layout of the Bitmap config by writing pure red, green and blue pixels and
     * reading back the raw words. As a side effect it sets mAlphaShift and mAlphaMax, which
     * createViewer reads right afterwards.
     */
    private VNCPixelFormat recoverPixelFormat(Config config) {
        // Determine the depth, bits per pixel, endianness etc. of the framebuffer
        boolean bigEndian = false;
        // The 32-bit config reports depth 24, because the alpha byte is not counted as colour
        // depth.
        int depth = (config == Config.ARGB_8888) ? 24 : 16;
        int bpp = (config == Config.ARGB_8888) ? 32 : 16;

        // Create a test bitmap in the same format as the frame buffer we're using
        Bitmap testBitmap = Bitmap.createBitmap(3, 1, mFrameBufferBitmapConfig);
        // Fill it with the 3 primary colours
        testBitmap.setPixel(0, 0, 0xFFFF0000);
        testBitmap.setPixel(1, 0, 0xFF00FF00);
        testBitmap.setPixel(2, 0, 0xFF0000FF);
        int[] buf = {0,0,0};
        if (bpp == 16) {
            // The buffer must hold at least the three pixels, or copyPixelsToBuffer throws.
            ShortBuffer testBuf = ShortBuffer.allocate(4);
            testBitmap.copyPixelsToBuffer(testBuf);
            // Masking with 0xFFFF undoes the sign extension of the short, so 0xF800 is not read as
            // a negative int.
            buf[0] = 0xFFFF & testBuf.get(0);
            buf[1] = 0xFFFF & testBuf.get(1);
            buf[2] = 0xFFFF & testBuf.get(2);
        } else if (bpp == 32) {
            IntBuffer testBuf = IntBuffer.allocate(4);
            testBitmap.copyPixelsToBuffer(testBuf);
            buf[0] = testBuf.get(0);
            buf[1] = testBuf.get(1);
            buf[2] = testBuf.get(2);
        }

        // From these values, we can determine the shifts and maxima for each colour component.
        int red = buf[0] & (~buf[1]) & (~buf[2]);
        int green = (~buf[0]) & buf[1] & (~buf[2]);
        int blue = (~buf[0]) & (~buf[1]) & buf[2];
        // Only alpha bits are set in all three pixels, because each was written fully opaque. A
        // 16-bit config has no alpha, so this is 0 and mAlphaMax stays 0.
        int alpha = buf[0] & buf[1] & buf[2];
        int redShift = getShift(red);
        int redMax = red >>> redShift;
        int greenShift = getShift(green);
        int greenMax = green >>> greenShift;
        int blueShift = getShift(blue);
        int blueMax = blue >>> blueShift;
        // Also calculate the alpha shift and maximum so we know how to treat
        // the alpha component when the framebuffer update comes through
        mAlphaShift = getShift(alpha);
        mAlphaMax = alpha >>> mAlphaShift;

        // Build the pixel format object that we'll tell the viewer SDK about
        return new VNCPixelFormat()
            .setDepth(depth)
            .setBitsPerPixel(bpp)
            .setBigEndianFlag(bigEndian)
            .setTrueColorFlag(true)
            .setRedShift(redShift)
            .setGreenShift(greenShift)
            .setBlueShift(blueShift)
            .setRedMax(redMax)
            .setGreenMax(greenMax)
            .setBlueMax(blueMax);
    }

    /**
     * Returns the index of the lowest set bit. x & -x keeps only that bit, and each mask test adds
     * one bit of the index. Example: green in RGB_565 is 0x07E0, which isolates to 0x0020; it hits
     * 0xF0F0F0F0 (+4) and 0xAAAAAAAA (+1), giving 5. An empty mask returns 0.
     */
    private int getShift(int colourMask) {
        // Returns the bit index of the lowest set bit in the mask
        int isSet = colourMask & -colourMask;
        int shift = 0;
        if ((isSet & 0xFFFF0000) > 0) { shift |= 16; }
        if ((isSet & 0xFF00FF00) > 0) { shift |= 8; }
        if ((isSet & 0xF0F0F0F0) > 0) { shift |= 4; }
        if ((isSet & 0xCCCCCCCC) > 0) { shift |= 2; }
        if ((isSet & 0xAAAAAAAA) > 0) { shift |= 1; }
        return shift;
    }

    /**
     * Polls the local clipboard every 2 seconds and sends changes to the server.
     */
    private class ClipboardMonitor extends Thread {
        private static final int MAX_CUT_TEXT_CHARS = 16384;

        /**
         * Field initialisers run in order, so mClipMgr must be declared before mClipboard, whose
         * initialiser uses it.
         */
        ClipboardManager mClipMgr = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        /**
         * Starts from the current clipboard, so text that was already there is not sent when
         * monitoring begins.
         */
        private String mClipboard = getClipboard();
        public boolean mRunning = true;

        public ClipboardMonitor() {}

        public void stopRunning() {
            mRunning = false;
            // The interrupt ends a sleep in progress, and the flag ends the loop if the interrupt
            // arrives during checkClipboard.
            interrupt();
        }

        @Override
        public void run() {
            while (mRunning) {
                checkClipboard();
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    // an interrupt stops the monitor
                    break;
                } catch (Exception e) {
                    Log.println(Log.ERROR, TAG, "Exception in ClipboardMonitor");
                    e.printStackTrace();
                }
            }
        }

        String getClipboard() {
            CharSequence cs = mClipMgr.getText();
            // A clipboard with no text is treated as "", so comparisons never see null.
            return (cs != null) ? cs.toString() : "";
        }

        void checkClipboard() {
            // Read the current value of the local clipboard
            String curClip = getClipboard();
            // If the clipboard has changed..
            if (!curClip.equals(mClipboard)) {
                // The full text is remembered, not the truncated one, so an oversized clip is not
                // resent on every poll.
                mClipboard = curClip;
                // ..chop off excess text...
                if (mClipboard.length() > MAX_CUT_TEXT_CHARS) {
                    sendClipboard(mClipboard.substring(0, MAX_CUT_TEXT_CHARS));
                } else {
                    sendClipboard(mClipboard);
                }
            }
        }

        void sendClipboard(String clipData) {
            VNCViewer viewer = mViewer;
            if (viewer != null) { // null once destroy has begun
                viewer.sendClientCutText(clipData);
            }
        }

        void setClipboard(String clipData) {
            // Recorded before setting the system clipboard, so the next poll does not send the
            // server's own text back to it.
            mClipboard = clipData;
            mClipMgr.setText(clipData);
        }
    }
}
