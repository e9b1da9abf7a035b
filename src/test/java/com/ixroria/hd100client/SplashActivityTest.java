/*
 * Tests SplashActivity under Robolectric by feeding it scan results through the shadow WifiManager
 * and checking the Intent it starts. One test checks that only SSIDs starting with HD100- reach
 * DevicesActivity in "wifiArray", and that the devices screen then marks a matching saved profile
 * "In Range". The other tests check that a destroyed splash starts nothing, and that without a
 * scan the devices screen still opens, with an empty array.
 */
package com.ixroria.hd100client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

/** Job 1: the launcher's first scan opens the devices screen with the HD100- SSIDs it found. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Pauses only the activities started through TestSupport.launch, so the splash built directly
     * in aSplashThatIsGoneOpensNothing is not included.
     */
    @After
    public void leaveTheScreens() {
        TestSupport.pauseLaunched();
    }

    @Test
    public void firstScanOpensDevicesWithTheHd100Ssids() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // "HomeNet" does not match and has to be filtered out, so the expected array holds only
        // "HD100-0042".
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("HD100-0042", "00:11:22:33:44:56", "", -50, 2412)));
        SplashActivity splash = TestSupport.launch(SplashActivity.class);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Runs the splash's scan receiver, which was posted to the main looper by the broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = TestSupport.awaitStarted(splash, 3000);
        assertEquals(DevicesActivity.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new String[] {"HD100-0042"}, started.getStringArrayExtra("wifiArray"));

        // Before a scan of its own, the devices screen shows a saved profile of that SSID in range.
        shadowOf(wifi).setScanResults(new java.util.ArrayList<android.net.wifi.ScanResult>());
        // The profile's SSID matches the one passed in the intent, while the scan results were
        // just emptied, so "In Range" can only come from the intent's list.
        TestSupport.saveDevices(context, TestSupport.device("Truck 7", "HD100-0042", ""));
        DevicesActivity devices = TestSupport.launch(DevicesActivity.class, started);
        assertEquals("In Range", TestSupport.rowText(devices, 0, R.id.deviceStatus));
    }

    @Test
    public void aSplashThatIsGoneOpensNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(new java.util.ArrayList<android.net.wifi.ScanResult>());
        // Taken through the whole lifecycle to destroy before the broadcast, so any scan receiver
        // it registered should already be gone.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy().get();
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves time for any delayed work to start an activity before checking that nothing was
        // started.
        Thread.sleep(1500);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutAScanTheDevicesScreenOpensAfterTheTimeout() throws Exception {
        SplashActivity splash = TestSupport.launch(SplashActivity.class);
        Thread.sleep(8000);
        // The main looper has not been idled during the sleep, so this shows that nothing was
        // started before the looper ran; awaitStarted then runs it.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        Intent started = TestSupport.awaitStarted(splash, 4000);
        // Checks that the extra is an empty array rather than missing, since calling length on
        // null would fail.
        assertEquals(0, started.getStringArrayExtra("wifiArray").length);
    }
}
