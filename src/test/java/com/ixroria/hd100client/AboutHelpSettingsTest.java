/*
 * Drives the About, Help and Settings screens and the Wi-Fi cleanup under Robolectric, with Wi-Fi,
 * the package manager and dialogs all shadowed. Each test first sets the radio state through
 * TestSupport, because the screens act differently on an HD100 network than on an ordinary one:
 * there, a link is held until the radio reports another connection. The WifiManager shadow is also
 * driven directly, adding configurations and reading them back, to check which networks the app
 * keeps, removes or re-enables. The NetID preference records the app's own HD 100 network. Every
 * test ends by pausing the screens it launched.
 */
package com.ixroria.hd100client;

import static com.ixroria.hd100client.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 18 to 21: About, Help, the hotspot setting and leaving the HD 100 Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpSettingsTest {

    /**
     * Text the alert is expected to carry when the app cannot leave the HD 100 network because a
     * scan turns up no known access point.
     */
    private static final String SWITCH_OR_MOBILE =
            "Alert: Please enable Mobile Data or move into the vicinity of known WiFi Access Point.";

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app reads, so keys written here, such as NetID, are what the code
     * under test sees.
     */
    private final SharedPreferences prefs = TestSupport.prefs(app);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * Registers a network with the shadowed WifiManager and returns the id it assigns. The SSID is
     * wrapped in double quotes, as WifiConfiguration expects for plain-text names, so HomeNet is
     * stored as "HomeNet".
     */
    private int addNetwork(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifi.addNetwork(config);
    }

    /**
     * Lists the SSIDs still configured, with their quotes, which is why the assertions compare
     * against strings like ["HomeNet"].
     */
    private List<String> configuredSsids() {
        List<String> ssids = new ArrayList<String>();
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            ssids.add(config.SSID);
        }
        return ssids;
    }

    @After
    public void leaveTheScreens() {
        // Pausing every launched screen here keeps their receivers and pause-time work from
        // running into the next test.
        TestSupport.pauseLaunched();
    }

    @Test
    public void aboutShowsNameAndVersionAndOpensItsLinks() throws Exception {
        // On an ordinary network the EULA link opens at once, so its view intent is already queued
        // when the click returns.
        TestSupport.connectWifi(app, "HomeNet");
        AboutActivity about = TestSupport.launch(AboutActivity.class);
        assertEquals("HD 100 Client v", ((TextView) about.findViewById(R.id.appNameTextView)).getText().toString());
        TestSupport.click(about.findViewById(R.id.eulaTextView));
        assertEquals("http://www.example-maps.example/legal/doc/hd-100-client-ios-eula",
                shadowOf(about).getNextStartedActivity().getDataString());

        // On the HD 100's Wi-Fi the app first switches away, then opens the page once connected
        TestSupport.connectWifi(app, "HD100-0007");
        TestSupport.click(about.findViewById(R.id.privacyPolicyTextView));
        assertNull(shadowOf(about).getNextStartedActivity());
        // Reporting the new connection releases the held link; awaitStarted waits up to 5000 ms
        // for it.
        TestSupport.connected(app, "HomeNet");
        assertEquals("http://www.example-maps.example/privacy", TestSupport.awaitStarted(about, 5000).getDataString());
    }

    @Test
    public void aboutAsksForMobileDataWhenNoKnownWifiIsNear() throws Exception {
        TestSupport.connectWifi(app, "HD100-0007");
        AboutActivity about = TestSupport.launch(AboutActivity.class);
        TestSupport.click(about.findViewById(R.id.eulaTextView));
        // A scan with no results means no known network is nearby, which leads to the mobile-data
        // alert instead of a link.
        TestSupport.scan(app);
        idleUntil("the alert", () -> TestSupport.alertShowing(SWITCH_OR_MOBILE));
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void helpOpensTheBundledManualInAPdfViewerOrAsksForOne() throws Exception {
        TestSupport.connectWifi(app, "HomeNet");
        HelpActivity help = TestSupport.launch(HelpActivity.class);
        File copy = new File(Environment.getExternalStorageDirectory(), "HD_100_User_Manual.pdf");
        byte[] bundled;
        try (InputStream asset = app.getAssets().open("HD_100_User_Manual.pdf")) {
            bundled = asset.readAllBytes();
        }
        // The copy may still be growing, so the wait ends once its length equals the asset's; the
        // byte comparison then proves the content matches.
        idleUntil("the copied manual", () -> copy.length() == bundled.length);
        assertArrayEquals(bundled, Files.readAllBytes(copy.toPath()));

        // With activity checking on, starting an intent that nothing resolves throws, and that is
        // what makes the app show the missing-viewer alert.
        shadowOf(app).checkActivities(true);
        TestSupport.click(help.findViewById(R.id.userManualButton));
        assertEquals("Error: Please install a PDF viewer in order to view this manual.", TestSupport.latestAlert());

        // Registers a viewer for exactly the intent the app builds, a file URI of the copy with
        // the PDF type, so the next click resolves and starts it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("file://" + copy.getPath()), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        TestSupport.click(help.findViewById(R.id.userManualButton));
        Intent opened = shadowOf(help).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());
        assertEquals("file://" + copy.getPath(), opened.getDataString());

        // Checking goes back off so the support link starts without a registered browser.
        shadowOf(app).checkActivities(false);
        TestSupport.click(help.findViewById(R.id.supportLinkTextView));
        assertEquals("http://www.vendor.example/support", shadowOf(help).getNextStartedActivity().getDataString());
    }

    @Test
    public void hotspotSettingIsSavedAndKeepsTheHd100Networks() throws Exception {
        // Resolving the preferences action inside the app's own package shows that the manifest
        // routes system settings to SettingsActivity.
        ResolveInfo settings = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName()), 0);
        assertEquals(SettingsActivity.class.getName(), settings.activityInfo.name);
        SettingsActivity screen = TestSupport.launch(SettingsActivity.class);
        CheckBox hotspot = screen.findViewById(R.id.hotspotCheckBox);
        assertFalse(hotspot.isChecked());
        hotspot.performClick();
        // The key is read as spelled, hostspotCheckBox, since that is the key the screen writes; a
        // new launch then shows the box checked from the same value.
        assertTrue(prefs.getBoolean("hostspotCheckBox", false));
        assertTrue(((CheckBox) TestSupport.launch(SettingsActivity.class).findViewById(R.id.hotspotCheckBox)).isChecked());

        // With the hotspot setting on, leaving the HD 100 network keeps its configuration and the
        // stored NetID, unlike the default cleanup in the next test.
        int netId = addNetwork("HD100-0001");
        prefs.edit().putInt("NetID", netId).commit();
        TestSupport.connectWifi(app, "HD100-0001");
        new InternetAccessUtilities(app).switchAwayFromHD100Wifi();
        assertEquals("[\"HD100-0001\"]", configuredSsids().toString());
        assertEquals(netId, prefs.getInt("NetID", -1));
    }

    @Test
    public void leavingTheScreenRemovesEveryHd100NetworkAndEnablesTheOthers() throws Exception {
        // Two HD100 networks and a disabled home network: closing the devices screen must drop
        // both HD100 ones, not only the one NetID names, and re-enable the home one.
        addNetwork("HD100-0001");
        int netId = addNetwork("HD100-0002");
        int home = addNetwork("HomeNet");
        wifi.disableNetwork(home);
        prefs.edit().putInt("NetID", netId).commit();
        TestSupport.connectWifi(app, "HD100-0002");
        ActivityController<DevicesActivity> devices = Robolectric.buildActivity(DevicesActivity.class).setup();
        devices.pause().stop();
        assertEquals("[\"HomeNet\"]", configuredSsids().toString());
        assertTrue(shadowOf(wifi).isNetworkEnabled(home));
        // The default here is 0, so reading -1 shows that NetID was written as -1, not just
        // removed.
        assertEquals(-1, prefs.getInt("NetID", 0));
    }
}
