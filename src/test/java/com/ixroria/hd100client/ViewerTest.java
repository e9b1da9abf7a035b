/*
 * Drives the viewer, error and connect activities under Robolectric against an RfbPeer on
 * loopback. The peer's expect calls return the client's next message of a given kind as text, and
 * its send methods push server messages. Each test stores the command string in the app's shared
 * preferences before the activity is set up; some also store the password and pixel format there.
 * That is where both startViewer and the connect screen put the settings. Background work is
 * awaited with idleUntil polling a condition, and each test ends the session with onBackPressed or
 * by closing the peer.
 */
package com.ixroria.hd100client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixroria.hd100client.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.lantarex.viewer.android.VNCCanvas;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 14 to 17: the viewer against a scripted RFB server on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    /**
     * Cast to ClientViewerApp so a test can ask it for the current session through getViewer.
     */
    private final ClientViewerApp app = (ClientViewerApp) RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app uses, named by the app_name string. Writes use commit
     * rather than apply, so they are stored before the activity is created.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);

    /**
     * Returns the controller rather than the activity, so errorShownFor can still pause it. setup
     * runs create, start and resume, after which the peer sees the client connect with the stored
     * command string.
     */
    private ActivityController<ClientViewerActivity> startViewer(String commandString) {
        prefs.edit().putString("CommandString", commandString).commit();
        return Robolectric.buildActivity(ClientViewerActivity.class).setup();
    }

    private static int pixel(ClientViewerActivity viewer, int x, int y) {
        BitmapDrawable drawable = (BitmapDrawable) viewer.getCanvas().getDrawable();
        // Before the first frame there is no drawable, and this returns 0 instead of throwing, so
        // idleUntil keeps polling.
        return drawable == null ? 0 : drawable.getBitmap().getPixel(x, y);
    }

    private static void touch(VNCCanvas canvas, int action, float x, float y) {
        // Down time and event time are the same moment and meta state is 0, which makes one tap on
        // the canvas.
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void showsTheRemoteScreenAndSendsTouchesKeysAndClipboard() throws Exception {
        // The peer asks for no password and offers a 100x50 desktop.
        try (RfbPeer peer = new RfbPeer(null, 100, 50)) {
            ClientViewerActivity viewer = startViewer(peer.commandString()).get();
            // The handshake arrives in this order: client-init with the shared flag 1, the
            // encodings list, then a non-incremental request covering the whole 100x50 desktop.
            assertEquals("client-init 1", peer.expect("client-init"));
            assertEquals("set-encodings 0 -223", peer.expect("set-encodings"));
            assertEquals("update-request incremental=0 0,0 100x50", peer.expect("update-request"));

            // Red then blue, 32 bpp little-endian with red at shift 16
            peer.sendRaw(10, 20, 2, 1, new byte[] {0, 0, (byte) 255, 0, (byte) 255, 0, 0, 0});
            // The bytes 0,0,255,0 read little-endian give 0x00FF0000, so with red at shift 16 the
            // first pixel is pure red, 0xFFFF0000 with full alpha. The next four bytes give
            // 0x000000FF, which is blue at 11,20.
            idleUntil("the pixels", () -> pixel(viewer, 10, 20) == 0xFFFF0000);
            assertEquals(0xFF0000FF, pixel(viewer, 11, 20));
            // Once a frame is handled, the viewer asks again, now incrementally, for the same full
            // area.
            assertEquals("update-request incremental=1 0,0 100x50", peer.expect("update-request"));

            // A 100x50 desktop in a 200x200 view: scale 2, centred 50 down
            VNCCanvas canvas = viewer.getCanvas();
            // The canvas is laid out and drawn once at 200x200 before it is touched. With scale 2
            // and the offset of 50, the tap at 60,90 maps to 60/2=30 and (90-50)/2=20. It is sent
            // as a button-1 press, then a release at the same point.
            canvas.layout(0, 0, 200, 200);
            canvas.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
            touch(canvas, MotionEvent.ACTION_DOWN, 60, 90);
            touch(canvas, MotionEvent.ACTION_UP, 60, 90);
            assertEquals("pointer 1 30,20", peer.expect("pointer"));
            assertEquals("pointer 0 30,20", peer.expect("pointer"));
            // An A key press goes out as keysym 61 and a left-arrow release as ff51, both hex.
            // Each event keeps its own down or up action.
            canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
            assertEquals("key down 61", peer.expect("key"));
            assertEquals("key up ff51", peer.expect("key"));

            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            // Setting the phone's clipboard is forwarded as cut text, and cut text from the server
            // is written back into the same clipboard.
            clipboard.setText("from the phone");
            assertEquals("cut-text from the phone", peer.expect("cut-text"));
            peer.sendCutText("from the HD 100");
            idleUntil("the server's text", () -> "from the HD 100".equals(String.valueOf(clipboard.getText())));

            // After a desktop resize the viewer swaps in a bitmap 60 pixels wide. Its next
            // incremental request covers the new 60x40 size.
            peer.sendDesktopSize(60, 40);
            idleUntil("the resized screen", () -> ((BitmapDrawable) viewer.getCanvas().getDrawable()).getBitmap().getWidth() == 60);
            assertEquals("update-request incremental=1 0,0 60x40", peer.expect("update-request"));
            // Ends the session from the viewer's side while the peer is still open.
            viewer.onBackPressed();
        }
    }

    @Test
    public void usesThePasswordAndPixelFormatSettings() throws Exception {
        try (RfbPeer peer = new RfbPeer("hd100pw", 4, 4)) {
            // Both settings must be stored before the viewer starts. RGB565 shows up as a 16-bit
            // set-pixel-format with red, green and blue shifts of 11, 5 and 0.
            prefs.edit().putString("Password", "hd100pw").putString("PixelFormat", "RGB565").commit();
            ClientViewerActivity viewer = startViewer(peer.commandString()).get();
            assertEquals("set-pixel-format bpp=16 depth=16 shifts=11,5,0", peer.expect("set-pixel-format"));
            // Only waits for the first update request; its content is not checked here.
            peer.expect("update-request");
            // RGB565 0xF810: red 31 of 31, green 0, blue 16 of 31 -> 255, 0, 132
            peer.sendRaw(1, 1, 1, 1, new byte[] {0x10, (byte) 0xF8});
            // The two bytes are little-endian 0xF810. Blue 16 scales to 16*255/31=131.6, which
            // rounds to 132, or 0x84, so the pixel is 0xFFFF0084.
            idleUntil("the converted pixel", () -> pixel(viewer, 1, 1) == 0xFFFF0084);
            viewer.onBackPressed();
        }
    }

    @Test
    public void backOrAUdpXEndsTheSessionOnceAndClosesTheScreen() throws Exception {
        try (RfbPeer peer = new RfbPeer(null, 8, 8)) {
            ClientViewerActivity viewer = startViewer(peer.commandString()).get();
            peer.expect("update-request");
            // Back makes the peer see the connection closed, finishes the activity and clears the
            // app's current viewer.
            viewer.onBackPressed();
            assertEquals("closed", peer.expect("closed"));
            assertTrue(viewer.isFinishing());
            assertNull(app.getViewer());
        }
        try (RfbPeer peer = new RfbPeer(null, 8, 8)) {
            ClientViewerActivity viewer = startViewer(peer.commandString()).get();
            peer.expect("update-request");
            try (DatagramSocket udp = new DatagramSocket()) {
                // A one-byte datagram "X" sent to loopback port 22050 ends the session the same
                // way. The finish is posted to the main looper, so the test polls for it.
                udp.send(new DatagramPacket("X".getBytes(), 1, InetAddress.getLoopbackAddress(), 22050));
            }
            idleUntil("the screen to close", viewer::isFinishing);
            assertEquals("closed", peer.expect("closed"));
        }
        // The pause gives background threads time to post any error screen. Idling the main looper
        // then runs what they posted, before the check that no activity was started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The session ended by the viewer itself (11) shows no error
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sdkErrorsShowTheirMessageUntilOk() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port from the system. Closing it at once leaves nothing
        // listening there, so the viewer's connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        assertEquals("Connection refused. Please make sure you are within range of the HD 100 and no other devices are currently connected.",
                errorShownFor("vnccmd:v=1;t=C;a=127.0.0.1;p=" + closedPort, null));
        try (RfbPeer peer = new RfbPeer("right", 8, 8)) {
            // The peer expects the password right but the viewer is given wrong, so authentication
            // fails.
            prefs.edit().putString("Password", "wrong").commit();
            assertEquals("Connection failure. Please make sure you are using the proper wifi password and try again.",
                    errorShownFor(peer.commandString(), null));
        }
        // Passing the peer makes errorShownFor close it after the first update request, so the
        // session is lost after it was set up.
        try (RfbPeer peer = new RfbPeer(null, 8, 8)) {
            assertEquals("Connection was lost. Please try reconnecting to your HD 100.",
                    errorShownFor(peer.commandString(), peer));
        }
    }

    /** Starts the viewer, lets the peer drop the session if given, and shows the error screen. */
    private String errorShownFor(String commandString, RfbPeer dropAfterInit) throws Exception {
        // Returns the dialog's message after checking that the title reads Error and that the
        // negative button finishes the error activity.
        ActivityController<ClientViewerActivity> viewer = startViewer(commandString);
        if (dropAfterInit != null) {
            dropAfterInit.expect("update-request");
            dropAfterInit.close();
        }
        // A one-element array holds the intent because the lambda can only capture effectively
        // final locals.
        Intent[] started = new Intent[1];
        idleUntil("the error screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        viewer.pause(); // the system pauses the finishing viewer
        // Robolectric records startActivity calls instead of launching them, so the error activity
        // is built here from the captured intent.
        ActivityController<ClientErrorActivity> error = Robolectric.buildActivity(ClientErrorActivity.class, started[0]).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
        String message = ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
        // The negative button dismisses the dialog. After idling, the error activity must be
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(error.get().isFinishing());
        return message;
    }

    @Test
    public void connectScreenSavesTheCommandStringAndStartsTheViewerWithIt() throws Exception {
        try (RfbPeer peer = new RfbPeer(null, 8, 8)) {
            ClientConnectActivity connect = Robolectric.setupActivity(ClientConnectActivity.class);
            EditText field = connect.findViewById(R.id.command_string);
            // The command field starts out holding the prefix vnccmd:v=1;.
            assertEquals("vnccmd:v=1;", field.getText().toString());
            field.setText(peer.commandString());
            // The click saves the field's text under CommandString and starts the viewer with an
            // intent. Because that start is only recorded, the test sets up the viewer itself from
            // the intent.
            connect.findViewById(R.id.connect_button).performClick();
            Intent started = shadowOf(connect).getNextStartedActivity();
            assertEquals(ClientViewerActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(peer.commandString(), prefs.getString("CommandString", ""));
            ClientViewerActivity viewer = Robolectric.buildActivity(ClientViewerActivity.class, started).setup().get();
            // Reaching client-init shows the viewer built from that intent connected to the peer
            // named in the saved command string.
            assertEquals("client-init 1", peer.expect("client-init"));
            viewer.onBackPressed();
        }
    }
}
