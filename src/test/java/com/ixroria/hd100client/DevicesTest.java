/*
 * Drives the devices screen against the shadowed Wi-Fi radio: listing saved profiles by range,
 * adding, editing and deleting them, and connecting to an HD 100. Profiles are seeded and read
 * back through TestSupport's saved-device file. The app rewrites that file on a thread of its own,
 * so checks of the file poll through assertSaved instead of reading it once. Scans and connection
 * changes are injected through TestSupport. Dialogs are found by a view id unique to their layout
 * rather than by order, because several can be open or recently closed at once.
 */
package com.ixroria.hd100client;

import static com.ixroria.hd100client.TestSupport.click;
import static com.ixroria.hd100client.TestSupport.clickAlertButton;
import static com.ixroria.hd100client.TestSupport.device;
import static com.ixroria.hd100client.TestSupport.idleUntil;
import static com.ixroria.hd100client.TestSupport.latestAlert;
import static com.ixroria.hd100client.TestSupport.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 2 to 8: the devices screen on the shadowed Wi-Fi radio. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = TestSupport.prefs(app);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * Builds a fresh row through the adapter with no recycled view, so it reflects the adapter's
     * current data even when the ListView has not laid out again.
     */
    private static View row(DevicesActivity devices, int position, int id) {
        ListView list = devices.findViewById(R.id.DevicesList);
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static List<Dialog> showingDialogs() {
        // Idling first lets posted show and dismiss calls run; ShadowDialog keeps dismissed
        // dialogs in its list, hence the isShowing filter.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> showing = new ArrayList<Dialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /**
     * Returns the first showing dialog whose layout contains the id, or null when none does, which
     * the tests use to prove that a dialog has closed.
     */
    private static Dialog showingWith(int id) {
        for (Dialog dialog : showingDialogs()) {
            if (dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String field(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for the list, saved on a thread of its own, to hold these profiles. */
    private void assertSaved(String expected) throws InterruptedException {
        // A one-element array, since a lambda cannot assign a local variable; it holds the list
        // read most recently.
        String[] saved = {""};
        try {
            idleUntil("the saved list " + expected, () -> expected.equals(saved[0] = savedProfiles()));
        } catch (AssertionError e) {
            // Reached only on timeout: comparing against the last list read turns the failure into
            // an expected-versus-actual message.
            assertEquals(expected, saved[0]);
        }
    }

    /**
     * Renders each saved profile as name|ssid|password, for example [Truck
     * B|HD100-000B|secret-HD100-000B], matching the password TestSupport.device derives from the
     * SSID.
     */
    private String savedProfiles() {
        List<String> names = new ArrayList<String>();
        try {
            for (DeviceDetails device : TestSupport.savedDevices(app)) {
                names.add(device.getProfileName() + "|" + device.getSsid() + "|" + device.getPassword());
            }
        } catch (Exception stillBeingWritten) {
            // A file caught mid-write fails to deserialize; returning a marker keeps the poll
            // going instead of ending the test.
            return "unreadable";
        }
        return names.toString();
    }

    @After
    public void leaveTheScreens() {
        TestSupport.pauseLaunched();
    }

    @Test
    public void listShowsSavedProfilesWithTheirStatesAndInRangeOnesMoveUp() throws Exception {
        // With an empty profile name the row shows the SSID, here HD100-000A, and as a fleet
        // profile it shows the FleetName preference.
        DeviceDetails fleet = device("", "HD100-000A", "");
        fleet.setFleet(true);
        prefs.edit().putString("FleetName", "Acme North").commit();
        TestSupport.saveDevices(app, fleet, device("Truck B", "HD100-000B", ""), device("Truck C", "HD100-000C", "Dec 1, 2026"));
        DevicesActivity devices = TestSupport.launch(DevicesActivity.class);
        assertEquals("Out of Range", rowText(devices, 2, R.id.deviceStatus));
        // Scanning B and C puts them in range, and they move above the fleet profile, with Truck
        // C, the one with a last-used text, first.
        TestSupport.scan(app, "HomeNet", "HD100-000B", "HD100-000C");

        assertEquals("Truck C", rowText(devices, 0, R.id.ssid));
        assertEquals("Dec 1, 2026", rowText(devices, 0, R.id.last_used));
        assertEquals(View.VISIBLE, row(devices, 0, R.id.last_used_label).getVisibility());
        assertEquals("In Range", rowText(devices, 0, R.id.deviceStatus));
        assertEquals("Truck B", rowText(devices, 1, R.id.ssid));
        // Without a last-used text the label is INVISIBLE rather than GONE, so it still takes its
        // space in the row.
        assertEquals(View.INVISIBLE, row(devices, 1, R.id.last_used_label).getVisibility());
        assertEquals("HD100-000A", rowText(devices, 2, R.id.ssid));
        assertEquals("Acme North", rowText(devices, 2, R.id.fleet_name));
        assertEquals("Out of Range", rowText(devices, 2, R.id.deviceStatus));
    }

    @Test
    public void addADeviceFromTheNearbyListOrByHand() throws Exception {
        TestSupport.saveDevices(app, device("Truck B", "HD100-000B", ""));
        DevicesActivity devices = TestSupport.launch(DevicesActivity.class);
        click(devices.findViewById(R.id.addDeviceButton));
        ListView nearby = showingWith(R.id.wifiListView).findViewById(R.id.wifiListView);
        // Until a scan arrives, the nearby list holds one placeholder entry.
        assertEquals("Searching ...", nearby.getItemAtPosition(0));
        TestSupport.scan(app, "HD100-0042", "HomeNet");
        assertEquals("HD100-0042", nearby.getItemAtPosition(0));
        // Picking a network closes the list and opens the entry dialog, with the SSID filled into
        // both the SSID and the profile name.
        shadowOf(nearby).performItemClick(0);
        Dialog entry = showingWith(R.id.ssid_edit);
        assertNull(showingWith(R.id.wifiListView));
        assertEquals("HD100-0042", field(entry, R.id.ssid_edit));
        assertEquals("HD100-0042", field(entry, R.id.profile_name_edit));
        type(entry, R.id.password_edit, "pw42");
        click(((AlertDialog) entry).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(entry.isShowing());
        // The new profile is saved ahead of the existing one.
        assertSaved("[HD100-0042|HD100-0042|pw42, Truck B|HD100-000B|secret-HD100-000B]");

        click(devices.findViewById(R.id.addDeviceButton));
        // The list's positive button skips the scan and opens an empty entry form.
        click(((AlertDialog) showingWith(R.id.wifiListView)).getButton(DialogInterface.BUTTON_POSITIVE));
        entry = showingWith(R.id.ssid_edit);
        // The title is the first child of the SSID field's parent, so this check depends on that
        // layout order.
        assertEquals("Enter New HD 100 Info", ((TextView) ((android.view.ViewGroup) entry.findViewById(R.id.ssid_edit).getParent()).getChildAt(0)).getText().toString());
        type(entry, R.id.ssid_edit, "HD100-0077");
        type(entry, R.id.password_edit, "pw77");
        type(entry, R.id.profile_name_edit, "Van 77");
        click(((AlertDialog) entry).getButton(DialogInterface.BUTTON_POSITIVE));
        assertSaved("[Van 77|HD100-0077|pw77, HD100-0042|HD100-0042|pw42, Truck B|HD100-000B|secret-HD100-000B]");
    }

    @Test
    public void addRefusesAnEmptySsidAnEmptyPasswordAndAnExistingName() throws Exception {
        TestSupport.saveDevices(app, device("Truck B", "HD100-000B", ""));
        DevicesActivity devices = TestSupport.launch(DevicesActivity.class);
        click(devices.findViewById(R.id.addDeviceButton));
        click(((AlertDialog) showingWith(R.id.wifiListView)).getButton(DialogInterface.BUTTON_POSITIVE));
        AlertDialog entry = (AlertDialog) showingWith(R.id.ssid_edit);
        // Each row is SSID, password, name and the expected alert; the third reuses the existing
        // name Truck B with a new SSID, so a taken name is refused even with a different SSID.
        String[][] cases = {
            {"", "pw", "New", "Alert: Please enter a WiFi SSID!"},
            {"HD100-0001", "", "New", "Alert: Please enter a WiFi Password!"},
            {"HD100-0001", "pw", "Truck B", "Alert: This HD 100 profile already exists!"},
        };
        for (String[] refused : cases) {
            type(entry, R.id.ssid_edit, refused[0]);
            type(entry, R.id.password_edit, refused[1]);
            type(entry, R.id.profile_name_edit, refused[2]);
            click(entry.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals(refused[3], latestAlert());
            // Dismissing the alert leaves the entry dialog open, so the same dialog takes the next
            // case, and at the end the file still holds only Truck B.
            clickAlertButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(entry.isShowing());
        }
        assertEquals(1, TestSupport.savedDevices(app).length);
    }

    @Test
    public void editSavesTheChangedProfile() throws Exception {
        TestSupport.saveDevices(app, device("Truck B", "HD100-000B", ""));
        DevicesActivity devices = TestSupport.launch(DevicesActivity.class);
        click(row(devices, 0, R.id.editButton));
        AlertDialog edit = (AlertDialog) showingWith(R.id.ssid_edit);
        // The edit form is filled from the saved profile, password included.
        assertEquals("secret-HD100-000B", field(edit, R.id.password_edit));
        type(edit, R.id.ssid_edit, "HD100-000E");
        type(edit, R.id.password_edit, "newpw");
        type(edit, R.id.profile_name_edit, "Truck E");
        click(edit.getButton(DialogInterface.BUTTON_POSITIVE));
        // The edited profile replaces the original rather than adding a second one.
        assertSaved("[Truck E|HD100-000E|newpw]");
        assertEquals("Truck E", rowText(devices, 0, R.id.ssid));
    }

    @Test
    public void deleteRemovesTheProfileAndClearsTheCurrentDevice() throws Exception {
        TestSupport.saveDevices(app, device("Truck B", "HD100-000B", ""), device("Truck C", "HD100-000C", ""));
        // Truck C is the current device in preferences, so deleting Truck B must leave those keys
        // and deleting Truck C must clear them.
        prefs.edit().putString("Profile", "Truck C").putString("SSID", "HD100-000C").putString("Password", "x").commit();
        DevicesActivity devices = TestSupport.launch(DevicesActivity.class);
        click(row(devices, 0, R.id.deleteButton));
        assertEquals("Are you sure you want to delete this device?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertSaved("[Truck C|HD100-000C|secret-HD100-000C]");
        assertEquals("HD100-000C", prefs.getString("SSID", ""));

        click(row(devices, 0, R.id.deleteButton));
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertSaved("[]");
        assertEquals("", prefs.getString("SSID", ""));
        assertEquals("", prefs.getString("Profile", ""));
        assertEquals(-1, prefs.getInt("NetID", -1));
    }

    @Test
    public void connectInRangeJoinsTheWifiAndStartsTheViewer() throws Exception {
        TestSupport.saveDevices(app, device("Truck B", "HD100-000B", ""), device("Truck C", "HD100-000C", ""));
        TestSupport.connectWifi(app, "HomeNet");
        DevicesActivity devices = TestSupport.launch(DevicesActivity.class);
        TestSupport.scan(app, "HD100-000C");
        assertEquals("Truck C", rowText(devices, 0, R.id.ssid));
        // Truck B was not in the scan, so its connect is refused with an alert that names it.
        click(row(devices, 1, R.id.connectButton));
        assertEquals("Alert: Truck B is not within wifi range", latestAlert());

        click(row(devices, 0, R.id.connectButton));
        Dialog connecting = showingWith(R.id.connecting_status);
        assertEquals("Truck C", ((TextView) connecting.findViewById(R.id.device_name)).getText().toString());
        assertEquals("Connecting", ((TextView) connecting.findViewById(R.id.connecting_status)).getText().toString());
        // The app stores the id of the network it added; the shadow shows that this configuration
        // carries the quoted SSID and was enabled.
        int netId = prefs.getInt("NetID", -1);
        assertEquals("\"HD100-000C\"", shadowOf(wifi).getWifiConfiguration(netId).SSID);
        assertTrue(shadowOf(wifi).isNetworkEnabled(netId));

        // Reporting the association completes the attempt: the viewer starts, the dialog closes,
        // and Truck C gets a last-used text and the Connected status.
        TestSupport.connected(app, "HD100-000C");
        Intent viewer = shadowOf(devices).getNextStartedActivity();
        assertEquals(ClientViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertFalse(connecting.isShowing());
        assertSaved("[Truck C|HD100-000C|secret-HD100-000C, Truck B|HD100-000B|secret-HD100-000B]");
        assertFalse(TestSupport.savedDevices(app)[0].getLastUsed().isEmpty());
        assertEquals("Connected", rowText(devices, 0, R.id.deviceStatus));
        // Each tap's connection receiver went, the one of Truck B's tap too
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
    }

    @Test
    public void cancelOrNoAssociationStopsTheConnection() throws Exception {
        TestSupport.saveDevices(app, device("Truck C", "HD100-000C", ""));
        DevicesActivity devices = TestSupport.launch(DevicesActivity.class);
        TestSupport.scan(app, "HD100-000C");
        click(row(devices, 0, R.id.connectButton));
        // Cancelling clears the SSID preference; the default x proves an empty string was written,
        // and the later association starts nothing.
        click(((AlertDialog) showingWith(R.id.connecting_status)).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("", prefs.getString("SSID", "x"));
        TestSupport.connected(app, "HD100-000C");
        assertNull(shadowOf(devices).getNextStartedActivity());

        // The radio left the old network and never associates with the HD 100
        WifiInfo scanning = ShadowWifiInfo.newInstance();
        // A supplicant held in SCANNING never reaches the HD 100, so the attempt can only end by
        // running out of time.
        shadowOf(scanning).setSupplicantState(SupplicantState.SCANNING);
        shadowOf(wifi).setConnectionInfo(scanning);
        click(row(devices, 0, R.id.connectButton));
        // Sleeps in real time so that the attempt's time limit runs out before idleUntil looks for
        // the failure alert.
        Thread.sleep(15500);
        idleUntil("the failure", () -> TestSupport.alertShowing("Alert: Could not connect to Truck C. \nPlease check your settings and try again."));
        // The failure closes the connecting dialog and clears the SSID preference, as a cancel
        // does.
        assertNull(showingWith(R.id.connecting_status));
        assertEquals("", prefs.getString("SSID", "x"));

        // Leaving the screen stops every scan that the cancel and the failure restarted
        TestSupport.pauseLaunched();
        // Waiting 5.5 s after the pause gives any scan restart already under way time to happen
        // before the receiver check.
        Thread.sleep(5500);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    @Test
    public void aScanReconnectsToTheLastUsedDevice() throws Exception {
        TestSupport.saveDevices(app, device("Truck C", "HD100-000C", "Dec 1, 2026"));
        // The preferences name Truck C as the last device with password pwC, which differs from
        // the saved profile's password.
        prefs.edit().putString("Profile", "Truck C").putString("SSID", "HD100-000C").putString("Password", "pwC").commit();
        TestSupport.connectWifi(app, "HomeNet");
        TestSupport.launch(DevicesActivity.class);
        TestSupport.scan(app, "HD100-000C");
        // Finding the last device in a scan rejoins it without a tap, announced by a toast.
        assertEquals("Reconnecting to Truck C", ShadowToast.getTextOfLatestToast());
        int netId = prefs.getInt("NetID", -1);
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(netId);
        assertEquals("\"HD100-000C\"", joined.SSID);
        // The key comes from the Password preference, pwC, not from the saved profile, and is
        // quoted as WifiConfiguration expects for a passphrase.
        assertEquals("\"pwC\"", joined.preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(netId));
    }

    @Test
    public void anAlertsButtonMayOpenTheNextAlertOfTheSameDialogs() throws Exception {
        Dialogs dialogs = new Dialogs(TestSupport.launch(DevicesActivity.class));
        // The first alert's button action opens a second alert through the same Dialogs object.
        dialogs.displayAlertDialog("Saved", "Profile saved", "Next", () -> dialogs.displayAlertDialog("Connect", "Connect now?", "OK", null));
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the second alert is the one showing; alertShowing matches the title and
        // message joined by a colon.
        assertTrue(TestSupport.alertShowing("Connect: Connect now?"));
    }

    @Test
    public void optionsMenuOpensFleetSyncAboutHelpAndExits() throws Exception {
        DevicesActivity devices = TestSupport.launch(DevicesActivity.class);
        int[] items = {R.id.fleet_sync, R.id.about, R.id.help};
        Class<?>[] screens = {FleetSyncActivity.class, AboutActivity.class, HelpActivity.class};
        // Each of the first three items must report itself handled and start its screen, checked
        // pairwise through the two arrays.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(devices).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(devices).getNextStartedActivity().getComponent().getClassName());
        }
        // Exit finishes the devices screen.
        assertTrue(shadowOf(devices).clickMenuItem(R.id.exit));
        assertTrue(devices.isFinishing());
    }
}
