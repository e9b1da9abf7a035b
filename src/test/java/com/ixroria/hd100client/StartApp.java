package com.ixroria.hd100client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric as the system would, and is not part of the test run
 * (see the README). Robolectric creates the manifest's Application; this starts the launcher
 * activity (or, with -Dstart.activity=NAME, an exported activity by name), answers the Wi-Fi
 * scans that the app asks for (this host has no radio, so they find no networks), launches
 * each activity that the app starts, prints the app's log and each screen's visible texts, and
 * ends once the devices screen is up. With -Dstart.input=FILE it does instead what the user
 * does, one line of FILE after the other (see act).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The back stack: the screen on top is the one that the user sees. */
    private final Deque<ActivityController<? extends Activity>> screens =
            new ArrayDeque<ActivityController<? extends Activity>>();

    /**
     * This is how long awaitNextStarted waits for the next screen: 15 s.
     */
    private static final long WAIT_MS = 15000;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String storage = System.getProperty("start.storage");
        if (storage != null) {
            // A relative path is resolved against the working directory.
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        }
        // The name is joined to SplashActivity's package, so only activities of that package can
        // be started this way.
        String first = System.getProperty("start.activity", SplashActivity.class.getSimpleName());
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                SplashActivity.class.getPackage().getName() + "." + first));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Activity.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<android.net.wifi.ScanResult>()); // no networks near
        Activity screen = show(intent);
        String input = System.getProperty("start.input");
        if (input != null) {
            for (String line : Files.readAllLines(Paths.get(input))) {
                System.out.println("== user: " + line);
                // Splitting with limit 2 keeps the rest of the line, spaces included, in
                // command[1].
                act(line.trim().split(" ", 2));
                // Half a second of looper time follows each line.
                follow(500);
            }
            // In this mode the run ends after the last line, whichever screen is up.
            return;
        }
        while (!(screen instanceof DevicesActivity)) {
            answerScans();
            // The application's shadow sees starts from any activity, not only from the screen on
            // top.
            Intent next = awaitNextStarted();
            if (next == null) {
                System.out.println("== nothing more was started");
                return;
            }
            screen = show(next);
        }
    }

    /** One thing that the user does: a line of the input file. */
    private void act(String[] command) throws Exception {
        // With limit 3, "touch ID X Y" gets all three arguments. A "key" TEXT stops at its first
        // space.
        String[] args = command.length > 1 ? command[1].split(" ", 3) : new String[0];
        switch (command[0]) {
            case "type": // type ID TEXT
                ((TextView) find(args[0])).setText(command[1].substring(args[0].length() + 1));
                break;
            case "click": // click ID, or click the dialog button with that text
                View button = find(args[0]);
                (button != null ? button : dialogButton(command[1])).performClick();
                break;
            case "pick": // pick ID POSITION: a tap on a list's item
                shadowOf((ListView) find(args[0])).performItemClick(Integer.parseInt(args[1]));
                break;
            case "menu": // menu ID: an options menu item
                shadowOf(screen()).clickMenuItem(screen().getResources().getIdentifier(args[0], "id", screen().getPackageName()));
                break;
            case "touch": // touch ID X Y: a tap at X, Y of the view
                long now = SystemClock.uptimeMillis();
                // Both events share one time, metaState 0, and coordinates relative to the view.
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    find(args[0]).dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                            Float.parseFloat(args[1]), Float.parseFloat(args[2]), 0));
                }
                break;
            case "key": // key ID TEXT: each character pressed and released on the view
                KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
                for (KeyEvent key : keys.getEvents(args[1].toCharArray())) {
                    find(args[0]).dispatchKeyEvent(key);
                }
                break;
            case "copy": // copy TEXT: the phone's clipboard gets TEXT
                clipboard().setText(command[1]);
                break;
            case "wait": // wait SECONDS
                // Fractional seconds are allowed: "wait 2.5" gives 2500 ms.
                follow((long) (Double.parseDouble(args[0]) * 1000));
                break;
            case "back":
                screen().onBackPressed();
                break;
            // Any other first word, an empty line included, prints what the screen and dialog show
            // and the clipboard.
            default:
                System.out.println("== shown: " + visibleTexts(screen().getWindow().getDecorView())
                        + ", clipboard: " + clipboard().getText());
                printDialog();
        }
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) screen().getSystemService(Activity.CLIPBOARD_SERVICE);
    }

    /** The view of that id name in the dialog on top, else in the screen. */
    private View find(String idName) {
        int id = screen().getResources().getIdentifier(idName, "id", screen().getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is no longer showing is passed over, even if it is still the latest.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : screen().findViewById(id);
    }

    private static View dialogButton(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the positive and negative buttons are searched, and the latest dialog must be an
        // AlertDialog.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (text.contentEquals(dialog.getButton(which).getText())) {
                return dialog.getButton(which);
            }
        }
        throw new IllegalArgumentException("no button " + text);
    }

    /** Time passes: the main looper runs and each activity the app starts is launched. */
    private void follow(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        answerScans();
        // do-while runs at least one pass even for zero millis.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no component cannot be resolved to a class, so show is not called for
            // it.
            if (next != null && next.getComponent() != null) {
                show(next);
            }
            closeFinished();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // The system draws the screen that the user sees
        View decor = screen().getWindow().getDecorView();
        // A screen that has not been laid out has no size to draw into.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The radio answers the scans that the app asked for. */
    private static void answerScans() throws InterruptedException {
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The broadcast is sent only while the app has a receiver registered, that is, while it is
        // waiting for a scan.
        if (shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(scanned)) {
            RuntimeEnvironment.getApplication().sendBroadcast(scanned);
            // The 200 ms give background work started by the receiver time before the looper runs.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Activity screen() {
        return screens.peek().get();
    }

    /** Launches an activity as the system does: the screen below is paused, then stopped. */
    private Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) {
            // This is the system's order: the screen below pauses, the new one is created and
            // resumed, and only then is the one below stopped.
            below.pause();
        }
        screens.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== screen " + type.getSimpleName() + ": " + visibleTexts(screen().getWindow().getDecorView()));
        printDialog();
        return screen();
    }

    /** A screen that finished is destroyed, and the one below it comes back. */
    private void closeFinished() {
        // The bottom screen stays even when it is finishing, because screen() needs one to peek
        // at.
        while (screens.size() > 1 && screen().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== back to " + screen().getClass().getSimpleName() + ": "
                    + visibleTexts(screen().getWindow().getDecorView()));
        }
    }

    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + visibleTexts(dialog.getWindow().getDecorView()));
        }
    }

    private static Intent awaitNextStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // An invisible view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            // The centre pixel is printed as ARGB hex, for example opaque black as ff000000.
            texts.add("[image " + image.getWidth() + "x" + image.getHeight() + ", centre #"
                    + Integer.toHexString(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)) + "]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
