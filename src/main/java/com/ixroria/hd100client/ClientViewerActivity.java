/*
 * Full-screen viewer screen built on the library's ViewerActivity; the application object holds
 * the viewer and its connection. onCreate hides the system bars and keeps the screen on. It
 * creates and connects a viewer only if the application has none, then starts a background thread
 * that waits for UDP datagrams on a fixed port. Back, pausing and a received "X" datagram all lead
 * to onBackPressed, which tears the session down once: it resets and destroys the application's
 * viewer, clears its activity link and closes the socket, and closing the socket ends the
 * listening thread.
 */
package com.ixroria.hd100client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lantarex.viewer.android.VNCCanvas;
import com.lantarex.viewer.android.ViewerActivity;
import com.lantarex.viewer.android.ViewerApp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class ClientViewerActivity extends ViewerActivity {

    private static final String TAG = ClientViewerActivity.class.getName();

    private ClientViewerApp mApp;

    private BroadcastReceiver screenReceiver;

    private Boolean backPressed = false;


    private static final int SERVER_PORT = 22050;
    private DatagramSocket socket;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate:");

        Log.d(TAG, "getApplication(): " + getApplication().getClass());
        mApp = (ClientViewerApp) getApplication();

        // The application keeps a reference to this screen; onBackPressed clears it with
        // setActivity(null).
        mApp.setActivity(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Always keep the screen on while this activity is running
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sticky immersive mode exists from KitKat on; it hides the navigation bar, and a swipe
        // shows it only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }

        setContentView(R.layout.main);

        VNCCanvas canvas = getCanvas();
        canvas.setFocusable(true);
        canvas.requestFocus();

        InputMethodManager iM =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        iM.hideSoftInputFromWindow(canvas.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // A viewer is created and connected only when the application has none, so a recreated
        // screen reuses the live one; the fallback command string applies when none is saved, and
        // a failed connect is only logged.
        if (mApp.getViewer() == null) {
            SharedPreferences prefs =
                    getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            String commandString = prefs.getString(ViewerApp.COMMAND_STRING, "vnccmd:v=1;t=C;a=192.168.1.1;p=5900");
            mApp.createViewer(prefs);
            Log.d(TAG, "Command String: " + commandString);
            try {
                mApp.connect(commandString);
            } catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex);
            }
        }

        // Listen for UDP messages telling the viewer to close
        try {
            Log.i(TAG, "Opening listening to port " + SERVER_PORT + "...");
            // If the port cannot be bound, the SocketException is only printed and socket stays
            // null, so no listener thread runs and onBackPressed skips the close.
            socket = new DatagramSocket(SERVER_PORT);

            new Thread(new MonitorSocket()).start();

        } catch (SocketException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Save this activity as the last activity.
        // Used to determine if the app is on the currently displayed activity
        // Specifically used in onPause and onStop lifecycle events
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastActivity", getClass().getName());
        editor.apply();
    }


    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        // Calling onBackPressed before super.onPause ends the viewer session whenever this screen
        // loses the foreground, not only when Back is pressed.
        onBackPressed();

        super.onPause();

        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // Disconnect from the HD 100 Wifi if this activity is still the last one shown,
        // meaning the app is no longer being displayed
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        Log.d(TAG, "LastActivity: "+prefs.getString("LastActivity", "")+"  Current Activity: "+getClass().getName());
        if(prefs.getString("LastActivity", "").equals(getClass().getName())){
            InternetAccessUtilities util = new InternetAccessUtilities(this);
            util.switchAwayFromHD100Wifi();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onBackPressed() {
        // backPressed lets the teardown run once; later calls from onPause, the socket thread or
        // the Back key do nothing, including the super call.
        if (!backPressed) {
            backPressed = true;
            mApp.reset();
            mApp.setActivity(null);
            mApp.destroy();
            if(socket != null) {
                socket.close();
            }
            super.onBackPressed();
        }
    }

    @Override
    public VNCCanvas getCanvas() {
        return (VNCCanvas) findViewById(R.id.main_canvas);
    }


    private class MonitorSocket implements Runnable {
        private int bufferSize = 1024;

        @Override
        public void run() {
            try {
                // Closing the socket in onBackPressed makes a blocked receive throw, and this loop
                // test then ends the thread.
                while (!socket.isClosed()) {
                    byte[] buf = new byte[bufferSize];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketException se) {
                        if(!se.getMessage().equals("Socket closed")) {
                            se.printStackTrace();
                        }
                    }

                    // getData returns the whole 1024-byte buffer, so trim strips the unused zero
                    // bytes after the payload along with whitespace; a payload of "X" or "X\n"
                    // matches, and any other text is ignored.
                    if (new String(packet.getData()).trim().equals("X")) {
                        // The teardown touches the viewer and the activity, so it is posted to the
                        // main thread rather than run on this one.
                        ClientViewerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Receiver error", e);
            }
        }
    }

}
