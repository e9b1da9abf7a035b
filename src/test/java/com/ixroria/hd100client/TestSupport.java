package com.ixroria.hd100client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.robolectric.Robolectric;

/** Shared steps of the app's tests: the system's part, saved profiles and what a screen shows. */
final class TestSupport {

    private TestSupport() {
    }

    /** Waits for the activity to start another one, running the main looper meanwhile. */
    static Intent awaitStarted(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started by " + activity.getClass().getSimpleName());
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static DeviceDetails device(String profileName, String ssid, String lastUsed) {
        DeviceDetails device = new DeviceDetails();
        device.setProfileName(profileName);
        device.setSsid(ssid);
        device.setPassword("secret-" + ssid);
        device.setLastUsed(lastUsed);
        return device;
    }

    static void saveDevices(Context context, DeviceDetails... devices) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(Constants.deviceDetailsListFileName, Context.MODE_PRIVATE))) {
            out.writeObject(devices);
        }
    }

    /** The text of one view of the list's row at position, as the list draws it. */
    static String rowText(Activity activity, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.DevicesList);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
