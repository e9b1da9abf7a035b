package com.ixroria.hd100client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric as the system would, and is not part of the test run
 * (see the README). Robolectric creates the manifest's Application; this starts the launcher
 * activity (or, with -Dstart.activity=NAME, an exported activity by name), delivers the Wi-Fi
 * scan that the launcher asks for (this host has no radio, so it holds no networks), launches
 * each activity that the app starts, prints the app's log and each screen's visible texts, and
 * ends once the devices screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final long WAIT_MS = 15000;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String first = System.getProperty("start.activity", SplashActivity.class.getSimpleName());
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                SplashActivity.class.getPackage().getName() + "." + first));
        Activity activity = show(intent);
        if (activity instanceof SplashActivity) {
            WifiManager wifi = (WifiManager) activity.getSystemService(Activity.WIFI_SERVICE);
            shadowOf(wifi).setScanResults(new ArrayList<android.net.wifi.ScanResult>());
            activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        while (!(activity instanceof DevicesActivity)) {
            Intent next = awaitNextStarted();
            if (next == null) {
                System.out.println("== nothing more was started");
                return;
            }
            activity = show(next);
        }
    }

    private static Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== screen " + type.getSimpleName() + ": " + visibleTexts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + visibleTexts(dialog.getWindow().getDecorView()));
        }
        return activity;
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
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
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
