package com.ixroria.hd100client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the app's tests: the system's part, saved profiles and what a screen shows. */
final class TestSupport {

    private TestSupport() {
    }

    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition gets 25 s and is checked after each idle, about every 20 ms.
        long end = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** A user's tap: the click, then what it posted to the main looper. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a button (DialogInterface.BUTTON_...) of the latest alert dialog. */
    static void clickAlertButton(int which) {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    /** The title and message of the latest alert that Dialogs showed, as "title: message". */
    static String latestAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.alert_title);
        TextView message = dialog.findViewById(R.id.alert_message);
        // A missing title view drops the "title: " part, leaving only the message.
        return (title == null ? "" : title.getText() + ": ") + (message == null ? "" : message.getText());
    }

    static boolean alertShowing(String alert) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This requires the alert_message view, so a dialog of another layout never matches.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.alert_message) != null
                && latestAlert().equals(alert);
    }

    /** The system's connection info: associated (COMPLETED) with ssid. */
    static void connectWifi(Context context, String ssid) {
        // This sets only the connection info. No broadcast is sent; connected does that.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The system joins ssid and reports it CONNECTED. */
    static void connected(Context context, String ssid) {
        connectWifi(context, ssid);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's part of a scan that the app asked for: these networks are near. The scan is reported
     * while a receiver is up, and Robolectric's radio also reports it on each request while results are
     * set; a receiver unregisters on receipt, so this waits until the app has gone through these results.
     */
    static void scan(Context context, String... ssids) throws InterruptedException {
        boolean[] taken = {false};
        // taken becomes true once the app iterates over the results, which is how it is known that
        // the scan was consumed.
        List<ScanResult> results = new ArrayList<ScanResult>() {
            @Override
            public Iterator<ScanResult> iterator() {
                taken[0] = true;
                return super.iterator();
            }
        };
        for (String ssid : ssids) {
            // The BSSID's last digit is the index, so it stays well formed for up to ten SSIDs.
            results.add(ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0" + results.size(), "", -50, 2412));
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        idleUntil("the app to take the scan", () -> {
            // The broadcast is sent again only while the results are untaken and a receiver is up,
            // so the app gets them once.
            if (!taken[0] && shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(scanned)) {
                context.sendBroadcast(scanned);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return taken[0];
        });
        Thread.sleep(500); // what the scan changes may go on in the background
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    static DeviceDetails[] savedDevices(Context context) throws Exception {
        // The file holds one serialized DeviceDetails array, the format that saveDevices writes.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(Constants.deviceDetailsListFileName))) {
            return (DeviceDetails[]) in.readObject();
        }
    }

    /** Waits for the activity to start another one, running the main looper meanwhile. */
    static Intent awaitStarted(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only starts by this activity count here, unlike the application-wide check in
            // StartApp.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started by " + activity.getClass().getSimpleName());
    }

    /**
     * This is static, so it lives across tests in the JVM. pauseLaunched empties it after each
     * test.
     */
    private static final List<ActivityController<?>> LAUNCHED = new ArrayList<ActivityController<?>>();

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        LAUNCHED.add(controller);
        return controller.get();
    }

    /** The system's part when a test ends: the screens still up leave the foreground. */
    static void pauseLaunched() {
        for (ActivityController<?> controller : LAUNCHED) {
            try {
                controller.pause();
            } catch (RuntimeException alreadyPaused) {
                // finished or paused by the test itself
            }
        }
        LAUNCHED.clear();
    }

    static DeviceDetails device(String profileName, String ssid, String lastUsed) {
        DeviceDetails device = new DeviceDetails();
        device.setProfileName(profileName);
        device.setSsid(ssid);
        // The password comes from the SSID, so tests can predict it, for example
        // "secret-HD100-0042".
        device.setPassword("secret-" + ssid);
        device.setLastUsed(lastUsed);
        return device;
    }

    static void saveDevices(Context context, DeviceDetails... devices) throws Exception {
        // MODE_PRIVATE replaces the whole file, so earlier profiles are dropped.
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(Constants.deviceDetailsListFileName, Context.MODE_PRIVATE))) {
            out.writeObject(devices);
        }
    }

    static int rowCount(Activity activity) {
        // Idling first applies adapter changes that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) activity.findViewById(R.id.DevicesList)).getAdapter().getCount();
    }

    /** The text of one view of the list's row at position, as the list draws it. */
    static String rowText(Activity activity, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.DevicesList);
        // A null convertView makes the adapter build a fresh row, as the list would on first draw.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
