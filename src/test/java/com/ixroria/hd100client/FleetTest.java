/*
 * Exercises fleet sync against a local FleetService that serves a pipe-separated data file, so
 * tests change the fleet's content by rewriting that file. Each test starts the service on a free
 * port, points the FleetWebLink preference at it and logs in through the fleet screen. Results
 * arrive later, hence the polls for the resulting alert. Saved profiles and preferences such as
 * DataStoreCode are then read back to check which profiles were replaced, merged or removed. The
 * start-up path goes through an environments properties file on external storage, where a choice
 * sets the link before the fleet update.
 */
package com.ixroria.hd100client;

import static com.ixroria.hd100client.TestSupport.alertShowing;
import static com.ixroria.hd100client.TestSupport.clickAlertButton;
import static com.ixroria.hd100client.TestSupport.idleUntil;
import static com.ixroria.hd100client.TestSupport.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fleetservice.FleetService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs 9 to 13: the fleet screens and the start-up update against the fleet service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FleetTest {

    /**
     * Account lines give a login, a password and data store codes; data store lines give a code, a
     * name and a fleet name; profile lines give a data store code, a name, an SSID and a password.
     * The manager's password holds / and ?, so that login only works if they reach the service
     * unchanged.
     */
    private static final String DATA = "account|driver@example.com|drive123|DS1\n"
            + "account|manager@example.com|manage/4?56|DS1|DS2\n"
            + "datastore|DS1|North Depot|Acme North\n"
            + "datastore|DS2|South Depot|Acme South\n"
            + "profile|DS1|Truck 7|HD100-0007|pw7\n"
            + "profile|DS1|Truck 9|HD100-0009|pw9\n"
            + "profile|DS2|Van 3|HD100-0303|pw3\n";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = TestSupport.prefs(app);
    /**
     * Rewritten by tests to change what the service returns.
     */
    private File data;
    private FleetService service;
    private String link;

    @Before
    public void startService() throws Exception {
        data = File.createTempFile("fleet", ".txt");
        Files.write(data.toPath(), DATA.getBytes());
        // Port 0 lets the system pick a free port, read back through getPort to build the link.
        service = new FleetService(0, data);
        link = "http://127.0.0.1:" + service.getPort() + "/CSPRestService/CSPRestService.svc";
        // Starts on an ordinary network so the fleet screens reach the service directly instead of
        // first leaving an HD 100 network.
        TestSupport.connectWifi(app, "HomeNet");
    }

    @After
    public void stopService() {
        service.stop();
    }

    @After
    public void leaveTheScreens() {
        TestSupport.pauseLaunched();
    }

    private FleetSyncActivity openFleetSync() {
        // The link must be in preferences before launch for the screen to reach the local service.
        prefs.edit().putString("FleetWebLink", link).commit();
        return TestSupport.launch(FleetSyncActivity.class);
    }

    /**
     * Fills both fields and taps connect; the outcome arrives later, so callers poll for it.
     */
    private static void login(Activity fleet, String login, String password) {
        ((EditText) fleet.findViewById(R.id.loginField)).setText(login);
        ((EditText) fleet.findViewById(R.id.passwordField)).setText(password);
        fleet.findViewById(R.id.connectFleetButton).performClick();
    }

    /** The Wi-Fi passwords of the fleet's profiles stay out of the system log. */
    private static void assertNoPasswordLogged() {
        // Checks every log line for one fleet password, pw7, which each syncing test loads.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("pw7"));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectWithOneDataStoreReplacesTheOldFleetProfiles() throws Exception {
        // An old fleet profile and a personal one: syncing must drop the first and keep the
        // second.
        DeviceDetails oldFleet = TestSupport.device("Old truck", "HD100-0001", "");
        oldFleet.setFleet(true);
        TestSupport.saveDevices(app, TestSupport.device("My own", "HD100-0100", ""), oldFleet);
        FleetSyncActivity fleet = openFleetSync();
        login(fleet, "driver@example.com", "drive123");
        idleUntil("the sync", () -> alertShowing("Updated: You have successfully synced 2 profiles from Acme North"));

        // The driver's only data store, DS1, is taken without a chooser and stored.
        assertEquals("DS1", prefs.getString("DataStoreCode", ""));
        List<String> saved = new ArrayList<String>();
        for (DeviceDetails device : TestSupport.savedDevices(app)) {
            saved.add(device.getProfileName() + "|" + device.getSsid() + "|" + device.getPassword() + "|" + device.isFleet());
        }
        // The personal profile first, then DS1's two profiles marked as fleet; Old truck is gone.
        assertEquals("[My own|HD100-0100|secret-HD100-0100|false, Truck 7|HD100-0007|pw7|true, Truck 9|HD100-0009|pw9|true]",
                saved.toString());
        assertEquals("Acme North", text(fleet, R.id.fleetName));
        assertEquals("2 profiles in sync", text(fleet, R.id.fleetProfilesSyncCount));
        assertNoPasswordLogged();
    }

    @Test
    public void severalDataStoresAreChosenFromSelectDataStore() throws Exception {
        FleetSyncActivity fleet = openFleetSync();
        // Two data stores, DS1 and DS2, so a chooser appears instead of an immediate sync.
        login(fleet, "manager@example.com", "manage/4?56");
        idleUntil("the data store list", () -> ShadowDialog.getLatestDialog().findViewById(R.id.fleetListView) != null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(R.id.fleetListView);
        // The title is read as the first child of the list's parent, so this check depends on the
        // dialog's layout.
        assertEquals("Select Data Store", ((TextView) ((android.view.ViewGroup) list.getParent()).getChildAt(0)).getText().toString());
        assertEquals("South Depot", list.getAdapter().getItem(1));
        // Item 1 is South Depot, DS2, which has one profile, hence the singular in the alert.
        shadowOf(list).performItemClick(1);
        idleUntil("the sync", () -> alertShowing("Updated: You have successfully synced 1 profile from Acme South"));
        assertEquals("Data store: South Depot", text(fleet, R.id.dataStoreName));
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        FleetSyncActivity fleet = openFleetSync();
        // An empty password is refused on the device before any request.
        login(fleet, "driver@example.com", "");
        assertEquals("Error: Please enter a Login and Password!", latestAlert());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);

        login(fleet, "driver@example.com", "wrong");
        idleUntil("the refusal", () -> alertShowing("Error: Unable to authenticate. Please check your email and password"));
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);

        // With the service stopped the request fails, the communication alert shows, and no data
        // store is stored.
        service.stop();
        login(fleet, "driver@example.com", "drive123");
        idleUntil("the service down alert", () -> alertShowing("Error: Unable to communicate with the Acme Fleet web portal. "
                + "Please check your internet connection or try again in a few minutes."));
        assertEquals("", prefs.getString("DataStoreCode", ""));
    }

    @Test
    public void fleetStatusCheckForUpdatesAndDisconnect() throws Exception {
        FleetSyncActivity first = openFleetSync();
        login(first, "driver@example.com", "drive123");
        idleUntil("the sync", () -> alertShowing("Updated: You have successfully synced 2 profiles from Acme North"));

        // A second launch rebuilds the status from what the first sync stored.
        FleetSyncActivity fleet = TestSupport.launch(FleetSyncActivity.class);
        assertEquals("Acme North", text(fleet, R.id.fleetName));
        assertEquals("Data store: North Depot", text(fleet, R.id.dataStoreName));
        assertEquals("2 profiles in sync", text(fleet, R.id.fleetProfilesSyncCount));
        // The timestamp is matched by shape only: month/day/four-digit year, then
        // hour:minutes:seconds and am or pm.
        assertTrue(text(fleet, R.id.fleetUpdatedTimestamp).matches("Last Updated: \\d+/\\d+/\\d{4} \\d+:\\d\\d:\\d\\d[ap]m"));

        // Appending Truck 11 to DS1 raises its profiles from two to three for the update.
        Files.write(data.toPath(), (DATA + "profile|DS1|Truck 11|HD100-0011|pw11\n").getBytes());
        fleet.findViewById(R.id.checkForUpdatesButton).performClick();
        idleUntil("the update", () -> alertShowing("Updated: You have successfully synced 3 profiles from Acme North"));
        assertEquals("3 profiles in sync", text(fleet, R.id.fleetProfilesSyncCount));
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);

        fleet.findViewById(R.id.disconnectFleet).performClick();
        assertEquals("Are you sure?: Disconnecting this fleet will remove all sync'd profiles from this device.", latestAlert());
        // Confirming removes every saved profile, here all fleet ones, and clears DataStoreCode.
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Disconnected: You have successfully disconnected profiles for Acme North.", latestAlert());
        assertEquals(0, TestSupport.savedDevices(app).length);
        assertEquals("", prefs.getString("DataStoreCode", ""));
    }

    @Test
    public void forgotPasswordOpensTheResetPageAfterLeavingTheHd100Wifi() throws Exception {
        FleetSyncActivity fleet = openFleetSync();
        // On an ordinary network the reset page opens at once.
        fleet.findViewById(R.id.forgotPasswordLink).performClick();
        assertEquals("http://fleetportal.example/Account/ResetPasswordRequest",
                shadowOf(fleet).getNextStartedActivity().getDataString());

        TestSupport.connectWifi(app, "HD100-0007");
        fleet.findViewById(R.id.forgotPasswordLink).performClick();
        // On the HD 100 network nothing starts until another connection is reported.
        assertEquals(null, shadowOf(fleet).getNextStartedActivity());
        // The system joins another network and says so
        TestSupport.connected(app, "HomeNet");
        // Waits up to 5000 ms for the held browser intent.
        Intent browser = TestSupport.awaitStarted(fleet, 5000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://fleetportal.example/Account/ResetPasswordRequest", browser.getDataString());
    }

    /** The environments file lists local and broken settings; the app start offers them. */
    private DevicesActivity startWithEnvironments() throws Exception {
        // Two environments: Local points at this test's service, and Broken is not a URL.
        Files.write(new File(Environment.getExternalStorageDirectory(), "HD100CSPEnvironments.properties").toPath(),
                ("Local=" + link + "\nBroken=not a url\n").getBytes());
        // AppJustStarted makes the devices screen offer the environments as it opens.
        prefs.edit().putBoolean("AppJustStarted", true).commit();
        return TestSupport.launch(DevicesActivity.class);
    }

    private static ListView environmentList() {
        // Idles so that the environment dialog is shown before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.syncEnvListView);
    }

    @Test
    public void syncEnvironmentChoiceSetsTheFleetWebLink() throws Exception {
        startWithEnvironments();
        ListView environments = environmentList();
        assertEquals("Sync Environments", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.list_title)).getText().toString());
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < environments.getCount(); i++) {
            keys.add((String) environments.getItemAtPosition(i));
        }
        // The test does not rely on list order, so Local's position is looked up; with two entries
        // the other one sits at 1 - local.
        int local = keys.indexOf("Local");
        assertTrue(keys.contains("Broken"));
        shadowOf(environments).performItemClick(local);
        assertEquals(link, prefs.getString("FleetWebLink", ""));

        startWithEnvironments();
        environments = environmentList();
        shadowOf(environments).performItemClick(1 - local);
        // Choosing Broken leaves an invalid-URL alert.
        assertEquals("Error: The URL is invalid!", latestAlert());
    }

    @Test
    public void startUpUpdateMergesTheFleetProfilesIntoTheSavedOnes() throws Exception {
        // Removing pw9 leaves Truck 9 with an empty password.
        Files.write(data.toPath(), DATA.replace("pw9", "").getBytes()); // a profile with no password
        // A personal profile on Truck 7's SSID, which the merge replaces with the fleet profile
        // rather than keeping both.
        TestSupport.saveDevices(app, TestSupport.device("Old name", "HD100-0007", ""));
        // The stored data store and fleet name let the start-up update run without a login.
        prefs.edit().putString("DataStoreCode", "DS1").putString("FleetName", "Acme North").commit();
        DevicesActivity devices = startWithEnvironments();
        ListView environments = environmentList();
        for (int i = 0; i < environments.getCount(); i++) {
            // Local is found by name rather than by position.
            if ("Local".equals(environments.getItemAtPosition(i))) {
                shadowOf(environments).performItemClick(i);
            }
        }
        // The update runs in the background; the sync count reaching 2 signals that it is done.
        idleUntil("the merge", () -> prefs.getInt("FleetProfilesSyncCount", -1) == 2);
        // Two rows: Old name merged into Truck 7, plus Truck 9.
        assertEquals(2, TestSupport.rowCount(devices));
        assertEquals("Truck 7", TestSupport.rowText(devices, 0, R.id.ssid));
        assertEquals("Truck 9", TestSupport.rowText(devices, 1, R.id.ssid));
        assertEquals("Acme North", TestSupport.rowText(devices, 1, R.id.fleet_name));
        assertEquals("pw7", TestSupport.savedDevices(app)[0].getPassword());
        // The empty password is kept as an empty string.
        assertEquals("", TestSupport.savedDevices(app)[1].getPassword());
        assertNoPasswordLogged();
    }
}
