/*
 * Shows the saved HD100 device profiles as a list, keeps that list ranked by what a periodic WiFi
 * scan finds nearby, and joins a chosen device's WiFi network before opening ClientViewerActivity.
 * A Timer asks for a scan every few seconds, and a one-shot scan receiver turns the results into
 * wifiArray. The receiver then reorders the list and may silently rejoin the last device stored in
 * SharedPreferences. A row tap registers the connection status receiver, shows the connecting
 * dialog and calls connectToWiFi. Once the network reports connected, connectToHD100 stamps,
 * reorders and saves the list and starts the viewer. The list lives in the private file
 * deviceDetailsList.bin, and the current device in the Profile, SSID, Password and NetID
 * preferences.
 */
package com.ixroria.hd100client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

/**
 * Most callbacks here run on the main thread. The exceptions are the two TimerTasks, the fleet
 * download's doInBackground and the file-writing thread in saveDeviceDetailsList.
 */
public class DevicesActivity extends Activity {
    final String TAG = DevicesActivity.class.getName();

    /**
     * Inflated once in onCreate and reused. connectingStatusDialogView is handed to a new
     * AlertDialog on every showConnectingStatusDialog call, so that dialog's dismiss and cancel
     * listeners detach it from the old dialog first.
     */
    private View connectingStatusDialogView;
    private View alertTitleMessageDialogView;
    private View alertMessageDialogView;

    /**
     * Period in milliseconds of the scan timer in enableWifiScan. The first request fires at once
     * (delay 0), then one follows every 5 s.
     */
    private final long WIFI_SCAN_TIME_INTERVAL = 5000;
    /**
     * Matched with indexOf, so any SSID containing this text anywhere counts as a device network.
     * updateProfiles drops the last character and looks for the shorter stem instead.
     */
    private final String HD100_DEFAULT_PREFIX = "HD100-";
    /**
     * Message codes for manageDialogsFromTimerHandler, sent from the connection-status Timer
     * thread so the dialog work runs on the main thread. The two values only need to differ from
     * each other.
     */
    private final int DISMISS_CONNECTION_STATUS_DIALOG = 0;
    private final int SHOW_CONNECTION_ERROR_DIALOG = 1;
    /**
     * Placeholder row for the nearby-WiFi dialog while no device SSID is known. A click on it is
     * ignored by comparing the row against this exact text.
     */
    private final String HD100_DEVICE_LIST_SEARCHING = "Searching ...";
    /**
     * Optional properties file on external storage that maps environment names to service URLs. It
     * is only consulted in the onResume pass that finds AppJustStarted set.
     */
    private final String HD100CSPEnvironmentsFile = Environment.getExternalStorageDirectory().getPath() + "/HD100CSPEnvironments.properties";

    private ListView deviceList;
    /**
     * DeviceListAdapter reads deviceDetailsList through the field every time, so reassigning the
     * field in onResume swaps the shown data. Row positions, selectedHD100 and the reorder indices
     * all index into this list.
     */
    private ArrayList<DeviceDetails> deviceDetailsList, allDeviceDetails;
    /**
     * Holds only device SSIDs from the latest scan, plus the Searching placeholder when the nearby
     * dialog needs it. Each scan replaces it with a new list instead of clearing it.
     */
    private ArrayList<String> wifiList = new ArrayList<String>();
    /**
     * One String[] per downloaded fleet profile. updateProfilesList reads each as [0] profile
     * name, [1] SSID, [2] password.
     */
    private ArrayList<String[]> fleetProfileDetailsList = new ArrayList<String[]>();
    /**
     * Device SSIDs seen most recently, seeded from the launching Intent's wifiArray extra and then
     * replaced through setWifiArray after each scan. isDeviceAvailable and reorderDeviceList test
     * against it, so an empty array marks every device out of range.
     */
    private String[] wifiArray = new String[0];
    /**
     * Reflection cache for the pre-Honeycomb menu restyle. Being static, the class lookup and
     * constructor search are kept across activity instances instead of being repeated for each
     * one.
     */
    static Class IconMenuItemView_class    = null;
    static Constructor IconMenuItemView_constructor = null;
    private static final Class[] standard_inflater_constructor_signature = new Class[] {
            Context.class, AttributeSet.class
    };
    private DeviceListAdapter deviceListAdapter = null;
    SharedPreferences sharedPreferences = null;
    private Handler manageDialogsFromTimerHandler;
    /**
     * Kept so onPause can cancel a reconnect notice that is still on screen.
     */
    private Toast reconnectToast;
    /**
     * Connection flags read across callbacks. connectToHD100UserSelection marks a user tap in
     * progress and blocks silent reconnects. connectToHD100Status is set once the viewer is
     * started. reconnectFailed stops automatic rejoining after a failure until the next tap.
     * allowWiFiReconnect gates reconnects from scan results. cancelConnectingToHD100 keeps the
     * status receiver from starting the viewer after Cancel.
     */
    private Boolean isReconnecting = false, connectToHD100UserSelection = false,
                    connectToHD100Status = false, allowWiFiReconnect = false,
                    reconnectFailed = false, receivedWifiConnectionStatus = false,
                    cancelConnectingToHD100 = false;
    /**
     * Set by the nearby-WiFi dialog's Manual Configuration button and by the Nearby button.
     * Together with wifiSelected, these decide whether closing that list dialog also closes the
     * Add Device form.
     */
    private boolean wifiManualConfig = true, nearbyButtonPressed = false;
    /**
     * Keeps the Add Device button from stacking a second dialog. The dialog's buttons and its
     * dismiss listener clear it.
     */
    private Boolean newDeviceDialogShown = false;
    private String reconnectingTo = "";
    /**
     * selectedHD100 is an index into deviceDetailsList, with -1 meaning no device is chosen.
     * wifiSelected is the tapped row of the nearby-WiFi dialog and stays -1 until a row is tapped.
     */
    private int selectedHD100 = -1, wifiSelected = -1;
    private WifiManager wifiManager = null;
    private Timer wifiScanTimer = null;
    /**
     * Text of the last reconnect toast. reconnectWifi skips a toast whose text equals this one, so
     * repeated scans do not repeat it; onStop clears it.
     */
    private String reconnectToastMessage = "";
    /**
     * Polls the supplicant state once a second during a user-initiated connection. It is cancelled
     * on success, on timeout, on Cancel and when the connecting dialog is dismissed.
     */
    private Timer wifiStatusTimer = null;
    private List<ScanResult> results;
    private AlertDialog wifiListDialog = null, syncEnvListDialog = null, connectingStatusDialog = null;
    private ArrayAdapter<String> wifiListAdapter = null;
    /**
     * The register and disable methods treat a null receiver field as unregistered and null the
     * field whenever they unregister. They keep no separate registration state.
     */
    private BroadcastReceiver hd100ConnectionStatusReceiver = null,
                              wifiScanReceiver = null,
                              wifiStateReceiver = null;
    private InternetAccessUtilities internetAccessUtilities;
    private Intent startVNC_intent = null;

    /**
     * The adapter is bound to an empty list here. onResume loads the saved devices from file each
     * time the screen comes back.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_devices);
        sharedPreferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        Fabric.with(this, new Crashlytics());

        deviceList = (ListView)findViewById(R.id.DevicesList);
        // Disable the over-scroll effect on the device list
        deviceList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        deviceDetailsList = new ArrayList<DeviceDetails>();
        deviceListAdapter = new DeviceListAdapter(this);
        deviceList.setAdapter(deviceListAdapter);

        setupAddDeviceButton();

        // The launching Intent may pass the SSIDs from an earlier scan, which lets enableWifiScan
        // rank and reconnect before this screen's first scan completes. Without the extra,
        // wifiArray stays empty.
        if (getIntent().getStringArrayExtra("wifiArray") != null) {
            Log.d(TAG, "wifiList.length() " + getIntent().getStringArrayExtra("wifiArray").length);
            wifiArray = getIntent().getStringArrayExtra("wifiArray");
        }

        else {
            Log.d(TAG, "getIntent().getStringArrayExtra(\"wifiArray\") is NULL");
        }

        if (sharedPreferences.getBoolean("firstTime", true)) {
            Log.d(TAG, "firstTime is true");

            // The class is resolved by name at runtime, so when it cannot be loaded or invoked the
            // exception lands in the empty catch and start-up goes on.
            try {
                Class eLogsDialogs = Class.forName("com.ixroria.hd100client.ELogsDialogs");
                Method showELogsNoticeDialog = eLogsDialogs.getMethod("showELogsNoticeDialog", new Class[]{ Context.class });
                showELogsNoticeDialog.invoke(eLogsDialogs.newInstance(), new Object[]{ this } );
            } // The eLogs notice is optional; ignore any failure to load or show it
            catch (Exception e) {
            }
        }

        connectingStatusDialogView = getLayoutInflater().inflate(R.layout.connecting_status_dialog, null);
        alertTitleMessageDialogView = getLayoutInflater().inflate(R.layout.alert_title_message_dialog, null);
        alertMessageDialogView = getLayoutInflater().inflate(R.layout.alert_message_dialog, null);

        internetAccessUtilities = new InternetAccessUtilities(this);

        // The Handler receives dialog messages from a Timer thread in the HD100 connection method!
        manageDialogsFromTimerHandler =  new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg)
            {
                // handleMessage runs on the main thread because the Handler was built there in
                // onCreate. That lets it touch dialogs even though the messages come from the
                // Timer thread.
                switch (msg.what) {
                    case DISMISS_CONNECTION_STATUS_DIALOG:
                        dismissConnectingStatusDialog();
                        break;

                    case SHOW_CONNECTION_ERROR_DIALOG:
                        // Names the profile that setCurrentHD100WithNetID stored for the attempt.
                        // It then clears the selection and the stored current device, so
                        // reconnectWifi has no SSID to rejoin. NetID -1 stops disconnectWifi from
                        // removing a network later.
                        String title = "Alert";
                        String message = "Could not connect to " + sharedPreferences.getString("Profile", "") + ". \nPlease check your settings and try again.";
                        String b2Text = "OK";
                        Dialogs alertDialog = new Dialogs(DevicesActivity.this);
                        alertDialog.displayAlertDialog(title,
                                message,
                                b2Text,
                                null);

                        deselectDevice();
                        setCurrentHD100WithNetID("", "", "", -1);
                        break;
                }
                return true;
            }
        } );
    }

    /*******************************************************************
     * Overflow Menu Support                                           *
     *******************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The restyling factory is installed only on API levels below Honeycomb; on newer levels
        // the menu keeps its default look.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            addOptionsMenuHackInflaterFactory();
        }
        return true;
    }

    /**
     * Intercepts inflation of the internal IconMenuItemView class, creates that view reflectively
     * with the (Context, AttributeSet) constructor and restyles it one event later. For any other
     * name, or after any reflection failure, it returns null, which leaves inflation to the
     * LayoutInflater's normal path.
     */
    protected void addOptionsMenuHackInflaterFactory()
    {
        LayoutInflater infl = getLayoutInflater();
        infl.setFactory(new Factory() {
            @Override
            public View onCreateView(String name, final Context context, AttributeSet attrs) {
                // Restyle the options menu items with the app's menu colors
                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
                    View v = null;
                    // The class and its constructor are looked up once and cached in the static
                    // fields. Every failure returns null so the item is still inflated the default
                    // way.
                    if (IconMenuItemView_class == null) {
                        try {
                            IconMenuItemView_class = getClassLoader().loadClass(name);
                        } catch (ClassNotFoundException e) {
                            return v;
                        }
                    }
                    if (IconMenuItemView_class == null)
                        return v;
                    if (IconMenuItemView_constructor == null) {
                        try {
                            IconMenuItemView_constructor = IconMenuItemView_class.getConstructor(standard_inflater_constructor_signature);
                        } catch (SecurityException e) {
                            return v;
                        } catch (NoSuchMethodException e) {
                            return v;
                        }
                    }
                    if (IconMenuItemView_constructor == null)
                        return v;
                    try {
                        Object[] constructorArgs = new Object[2];
                        constructorArgs[0] = context;
                        constructorArgs[1] = attrs;
                        v = (View) IconMenuItemView_constructor.newInstance(constructorArgs);
                    } catch (IllegalArgumentException e) {
                        return v;
                    } catch (InstantiationException e) {
                        return v;
                    } catch (IllegalAccessException e) {
                        return v;
                    } catch (InvocationTargetException e) {
                        return v;
                    }
                    if (v == null)
                        return null;
                    // we must do this in a separate event later on or we'll cause an infinite layout loop
                    // because setTextColor triggers a request layout
                    final View fv = v;
                    new Handler().post(new Runnable() {
                        public void run() {
                            fv.setBackgroundColor(getResources().getColor(R.color.menu_background));
                            try {
                                // If the created view is not a TextView the cast fails, and only
                                // the background colour is applied.
                                final TextView tv = (TextView) fv;
                                tv.setTextColor(Color.WHITE);

                                tv.setOnTouchListener(new OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View touched, MotionEvent event) {
                                        // Only DOWN and UP are consumed. Returning true on DOWN is
                                        // what lets the UP of the same gesture reach this
                                        // listener. Other actions return false and fall through to
                                        // the view's own handling.
                                        boolean pressEventHandled = false;

                                        // Show the pressed background
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            tv.setBackgroundColor(getResources().getColor(R.color.pressed_orange));
                                            pressEventHandled = true;
                                        }

                                        // Clear the pressed background and select the menu item matching the item text
                                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                                            fv.playSoundEffect(SoundEffectConstants.CLICK);
                                            tv.setBackgroundColor(getResources().getColor(R.color.menu_background));
                                            Log.d(TAG, "tv.getText().toString().toLowerCase(Locale.US) " + tv.getText().toString().toLowerCase(Locale.US));
                                            // Maps the visible title to a resource id. For
                                            // example, a title "Fleet Sync" becomes fleet_sync and
                                            // resolves to R.id.fleet_sync. getIdentifier returns 0
                                            // for a title with no such id, and 0 falls to the
                                            // default case in optionsMenuItemSelected.
                                            String idName = tv.getText().toString().toLowerCase(Locale.US).replaceAll(" ", "_");
                                            optionsMenuItemSelected(getResources().getIdentifier(idName, "id", getPackageName()));
                                            pressEventHandled = true;
                                        }

                                        return pressEventHandled;
                                    }
                                });
                            } catch (ClassCastException e) {
                            }

                        }
                    });

                    return v;
                } else {
                    return null;
                }
            }
        });
    }

    /*******************************************************************
     * Options Menu Item Selector                                      *
     * Handles back / options menu selections                          *
     *******************************************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Tries this class's own ids first and passes only the items it does not handle to the
        // superclass.
        boolean consumed = optionsMenuItemSelected(menuItem.getItemId());
        if (!consumed) {
            consumed = super.onOptionsItemSelected(menuItem);
        }

        return consumed;
    }

    /**
     * Shared by the normal menu callback and the pre-Honeycomb touch listener. Returns false for
     * any id it does not handle, including 0.
     */
    private boolean optionsMenuItemSelected(int menuItem) {
        boolean consumed = true;

        switch (menuItem) {
            case R.id.fleet_sync:
                // Switch from devices activity to fleet sync activity
                Intent fleet_sync_intent = new Intent(this, FleetSyncActivity.class);
                startActivity(fleet_sync_intent);
                break;

            case R.id.about:
                // Switch from devices activity to about activity
                Intent about_intent = new Intent(this, AboutActivity.class);
                startActivity(about_intent);
                break;

            case R.id.help:
                // Switch from devices activity to help activity
                Intent help_intent = new Intent(this, HelpActivity.class);
                startActivity(help_intent);
                break;

            case R.id.exit:
                // Shutdown the app
                onBackPressed();
                break;

            default:
                consumed = false;
        }

        return consumed;
    }

    /*******************************************************************
     * OnStart Override                                                *
     *******************************************************************/

    protected void onStart()
    {
        super.onStart();
        Log.d(TAG, "onStart()");

        // Records this class as the latest started activity. onStop reads the same key, and it
        // switches away from the HD100 network only while the key still names this class. apply()
        // updates the in-memory value at once and writes to disk later.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastActivity", this.getClass().getName());
        editor.apply();
    }

    /*******************************************************************
     * OnResume Override                                               *
     *******************************************************************/

    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Retrieve the HD 100 device list each time the HD 100 layout page is redisplayed in case there are changes from another
        // activity /  method.
        deviceDetailsList = retrieveDeviceDetailsList();

        // If an HD 100 device is selected and the deviceDetailsList is 0 (all delete icons were pressed)
        // set selectedHD100 = -1 to prevent a connection to a deleted HD 100.
        if (deviceDetailsList.size() == 0 && selectedHD100 != -1) {
            selectedHD100 = -1;
        }

        // Clears connection state left from an earlier visit, such as a return from the viewer,
        // and restarts scanning. enableWifiScan may rank the list and reconnect at once from the
        // current wifiArray.
        isReconnecting = false;
        setConnectToHD100UserSelection(false);
        setConnectToHD100Status(false);
        enableWifiScan();
        startVNC_intent = null;

        // This block runs only while AppJustStarted is true and sets it false at the end, so the
        // fleet refresh runs once per start. Each such start resets FleetWebLink to the default
        // service before the environment choice can replace it.
        if (sharedPreferences.getBoolean("AppJustStarted", false)) {
            Log.d(TAG, "JUST Started");

            SharedPreferences.Editor appPrefsEditor = sharedPreferences.edit();
            appPrefsEditor.putString("FleetWebLink", "http://profiles.example/CSPRestService/CSPRestService.svc");
            appPrefsEditor.apply();

            // When the environments file is present, the user picks a service URL first. That
            // dialog's dismissal or Cancel starts updateProfiles, so the download uses the chosen
            // link.
            File file = new File(HD100CSPEnvironmentsFile);

            // Process HD100CSPEnvironments file
            if (file.exists()) {
                Log.d(TAG, "HD100CSPEnvironmentsFile FOUND");
                showSyncEnvironment();
            }

            // Execute updateProfiles search
            else {
                Log.d(TAG, "HD100CSPEnvironmentsFile NOT found");
                updateProfiles();
            }

            appPrefsEditor = sharedPreferences.edit();
            appPrefsEditor.putBoolean("AppJustStarted", false);
            appPrefsEditor.apply();
        }

        else {
            Log.d(TAG, "NOT Just Started");
        }
    }

    /*******************************************************************
     * OnPause Override                                                *
     *******************************************************************/

    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");

        // dismissConnectingStatusDialog can restart scanning when no viewer was started.
        // disableWifiScan must therefore come after it, so no timer or scan receiver keeps running
        // while paused.
        dismissConnectingStatusDialog();
        disableHD100ConnectionStatusReceiver();
        disableWifiScan();

        if (reconnectToast != null) {
            reconnectToast.cancel();
        }
    }


    /*******************************************************************
     * OnBackPressed Override                                          *
     *******************************************************************/

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /*******************************************************************
     * OnStop Override                                                 *
     *******************************************************************/

    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop()");
        // Cleared so the next visit shows the reconnect toast again, even for the same profile.
        reconnectToastMessage = "";

        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        Log.d(TAG, "LastActivity: " + prefs.getString("LastActivity", "") + "  Current Activity: " + this.getClass().getName());

        // If not returning from another activity
        // turn off HD100-xxxx and reconnect to other wifi
        if (prefs.getString("LastActivity","").equals(this.getClass().getName())) {
            // Skipped when LastActivity changed after this activity's onStart. Otherwise
            // InternetAccessUtilities moves the phone off the HD100 network.
            internetAccessUtilities.switchAwayFromHD100Wifi();
        }
    }

    /*******************************************************************
     * OnDestroy Override                                                 *
     ******************************************************************/

    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestory()");
    }

    /**
     * Reads the DeviceDetails[] that saveDeviceDetailsList serialized to the private file. A
     * missing file, a corrupt stream, an unknown class or any other I/O error each yield an empty
     * list. Arrays.asList is fixed-size, hence the copy into an ArrayList that can be reordered,
     * added to and removed from.
     */
    private ArrayList<DeviceDetails> retrieveDeviceDetailsList() {
        DeviceDetails[] deviceDetailsArray = null;
        try (FileInputStream fis = openFileInput("deviceDetailsList.bin")) {
            ObjectInputStream is = new ObjectInputStream(fis);
            deviceDetailsArray = (DeviceDetails []) is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
            return new ArrayList<DeviceDetails>();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
            return new ArrayList<DeviceDetails>();
        } catch (OptionalDataException e) {
            e.printStackTrace();
            return new ArrayList<DeviceDetails>();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return new ArrayList<DeviceDetails>();
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<DeviceDetails>();
        }
        return new ArrayList<DeviceDetails>(Arrays.asList(deviceDetailsArray));
    }

    /**
     * Public accessors for the two connection flags. onResume resets both to false before scanning
     * restarts.
     */
    public Boolean getConnectToHD100UserSelection() {
        return connectToHD100UserSelection;
    }

    public void setConnectToHD100UserSelection(Boolean selection) {
        connectToHD100UserSelection = selection;
    }

    public Boolean getConnectToHD100Status() {
        return connectToHD100Status;
    }

    public void setConnectToHD100Status(Boolean status) {
        connectToHD100Status = status;
    }

    /**
     * Restarts automatic scanning: it allows reconnects from scan results and replaces any earlier
     * timer. When wifiArray already holds SSIDs, it ranks the list and tries reconnectWifi at once
     * instead of waiting for the first scan.
     */
    public void enableWifiScan() {
        Log.d(TAG, "enableWifiScan()");
        allowWiFiReconnect = true;
        isReconnecting = false;
        Log.d(TAG, "isReconnecting = false");
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Cancelling the previous timer keeps a single scan loop running. This method is called
        // from onResume, from dismissing the connecting dialog and from its Cancel button.
        if (wifiScanTimer != null) wifiScanTimer.cancel();
        wifiScanTimer = new Timer();

        if (getWifiArray().length > 0) {
            // Keeps only device SSIDs from wifiArray; given {"HD100-A", "Home"}, only "HD100-A"
            // ends up in wifiList.
            wifiList = new ArrayList<String>();
            Log.d(TAG, "WifiScan list:");

            for (String wifiSSID : getWifiArray()) {
                if (wifiSSID.indexOf(HD100_DEFAULT_PREFIX) != -1) {
                    wifiList.add(wifiSSID);
                }
            }

            reorderDeviceList();
            reconnectWifi();
        }

        // Perform a device scan every WIFI_SCAN_TIME_INTERVAL milliseconds
        wifiScanTimer.schedule(new TimerTask()
        {
            // Runs on the Timer thread. Both receivers are registered on every tick, but each
            // register method does nothing while its receiver is still registered. The scan
            // receiver unregisters itself after every result, so this tick is what arms it for the
            // next scan.
            public void run() {
                // A tick that disableWifiScan overtook registers nothing
                synchronized (DevicesActivity.this) {
                    if (wifiScanTimer == null) {
                        return;
                    }
                    Log.d(TAG, "Requesting WiFi scan");
                    registerWifiStateReceiver();
                    registerWifiScanReceiver();

                    // Turn WiFi on if needed
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }

                    // Request the scan
                    wifiManager.startScan();
                }
            }
        }, 0, WIFI_SCAN_TIME_INTERVAL);
    }

    public String[] getWifiArray() {
        return wifiArray;
    }

    /**
     * Stable three-way reorder of deviceDetailsList against wifiArray. In-range devices with a
     * LastUsed text come first, then in-range devices never used, then all others, each group
     * keeping its previous order. "In range" here means some scanned SSID contains the saved SSID,
     * unlike the exact match in isDeviceAvailable.
     */
    private void reorderDeviceList() {
        Log.d(TAG, "reorderDeviceList");

        AsyncTask<Void, Void, String> updateProfilesListAsyncTask = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... unused) {
                Log.d(TAG, "doInBackground");

                // lastInRangeUsed is the index of the last item in the first group (-1 while that
                // group is empty). lastInRangeNotUsed counts the second group, which ends at
                // lastInRangeUsed + lastInRangeNotUsed. A move only shifts already-visited items
                // down, so each item is visited once. Example: [A out, B in unused, C in used]
                // becomes [B, A, C] at position 1 and [C, B, A] at position 2.
                int position = 0;
                int lastInRangeUsed = -1;
                int lastInRangeNotUsed = 0;

                for (position = 0; position < deviceDetailsList.size(); position++) {
                    for (String wifiSSID : getWifiArray()) {
                        // The inner loop stops at the first scanned SSID that matches, so a device
                        // is moved at most once per pass.
                        if (wifiSSID.indexOf(deviceDetailsList.get(position).getSsid()) != -1  && !deviceDetailsList.get(position).getLastUsed().equals("")) {
                            if (position == (lastInRangeUsed + 1)) {
                                lastInRangeUsed = position;
                            }

                            else {
                                Log.d(TAG, "Moved in range HD100 below last in range HD100");
                                DeviceDetails tmpDeviceDetails = deviceDetailsList.get(position);
                                deviceDetailsList.remove(position);
                                lastInRangeUsed = lastInRangeUsed + 1;
                                deviceDetailsList.add(lastInRangeUsed, tmpDeviceDetails);
                            }
                            break;
                        } else if (wifiSSID.indexOf(deviceDetailsList.get(position).getSsid()) != -1) {
                            // An item sitting right after the second group just extends it.
                            // Otherwise the item is moved to that group's end, which leaves the
                            // first group in place.
                            if (position == (lastInRangeNotUsed + 1 + lastInRangeUsed)) {
                                lastInRangeNotUsed = position - lastInRangeUsed;
                            }

                            else {
                                Log.d(TAG, "Moved in range HD100 below last in range HD100");
                                DeviceDetails tmpDeviceDetails = deviceDetailsList.get(position);
                                deviceDetailsList.remove(position);
                                lastInRangeNotUsed = lastInRangeNotUsed + 1;
                                deviceDetailsList.add(lastInRangeUsed + lastInRangeNotUsed, tmpDeviceDetails);
                            }
                            break;
                        }
                    }
                }

                return("");
            }

            @Override
            protected void onPostExecute( String complete)
            {
                Log.d(TAG, "updateProfilesListAsyncTask.onPostExecute()");
                deviceListAdapter.notifyDataSetChanged();
            }
        };

        // The UI thread, which calls this, owns deviceDetailsList, so the reorder runs there too
        updateProfilesListAsyncTask.executeOnExecutor(new Executor() {
            // doInBackground runs synchronously inside this call. onPostExecute still comes back
            // through AsyncTask's main-thread handler, so the adapter refresh follows after
            // reorderDeviceList returns.
            public void execute(Runnable reorder) {
                reorder.run();
            }
        });
    }

    /**
     * Silently rejoins the device saved in the SSID preference when that SSID appears in wifiArray
     * and the phone is on another network or none. It acts only when no user connection is in
     * progress, no attempt has failed since the last tap and no rejoin is under way. The logging
     * above does not change the outcome.
     */
    private void reconnectWifi() {
        Log.d(TAG, "prefs.getString(\"SSID\", \"\") " + sharedPreferences.getString("SSID", ""));

        if (wifiManager.getConnectionInfo().getSSID() != null) {
            Log.d(TAG, "wifiManager.getConnectionInfo().getSSID()  " + wifiManager.getConnectionInfo().getSSID());
            Log.d(TAG, "wifiManager.getConnectionInfo().getSSID().isEmpty()  " + wifiManager.getConnectionInfo().getSSID().isEmpty());
            Log.d(TAG, "wifiManager.getConnectionInfo().getSupplicantState()  " + wifiManager.getConnectionInfo().getSupplicantState().name());
        }

        else {
            Log.d(TAG, "wifiManager.getConnectionInfo().getSSID()  null");
        }

        Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&");
        Log.d(TAG, "(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)  " + (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED));
        Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() != null  " + (wifiManager.getConnectionInfo().getSSID() != null) );
        Log.d(TAG, "prefs.getString(\"SSID\", \"\")  >" + sharedPreferences.getString("SSID", "") + "<");

        if (wifiManager.getConnectionInfo().getSSID() != null) {
            Log.d(TAG, "wifiManager.getConnectionInfo().getSSID().indexOf(prefs.getString(\"SSID\", \"\")) == -1  " + (wifiManager.getConnectionInfo().getSSID().indexOf(sharedPreferences.getString("SSID", "")) == -1));
        }

        Log.d(TAG, "(wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED)" + (wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED));
        Log.d(TAG, "!isReconnecting  " + !isReconnecting);
        Log.d(TAG, "&&&&&&&&&&&&&&&&&&&&");

        // && binds tighter than ||, so the bracket reads: (an SSID is known, a saved SSID is set
        // and it is not contained in the current one) or (no SSID and a saved SSID is set). The
        // indexOf containment test allows for the double quotes WifiInfo.getSSID puts around the
        // name.
        if (connectToHD100UserSelection == false && reconnectFailed == false &&
            (wifiManager.getConnectionInfo().getSSID() != null &&
             !sharedPreferences.getString("SSID", "").equals("") &&
            (wifiManager.getConnectionInfo().getSSID().indexOf(sharedPreferences.getString("SSID", "")) == -1) ||
            (wifiManager.getConnectionInfo().getSSID() == null && !sharedPreferences.getString("SSID", "").equals("")))) {

            if (!isReconnecting) {
                Log.d(TAG, "isDeviceAvailable(prefs.getString(\"SSID\", \"\")  " + sharedPreferences.getString("SSID", "") + "  " +
                        isDeviceAvailable(sharedPreferences.getString("SSID", "")));

                // Exact match against the latest scan. isReconnecting is set before connecting, so
                // later scan results skip this block until the status receiver or enableWifiScan
                // clears the flag.
                if (isDeviceAvailable(sharedPreferences.getString("SSID", ""))) {
                    isReconnecting = true;
                    Log.d(TAG, "isReconnecting = true");
                    Log.d(TAG, "Trying to reconnect to last HD100: " + sharedPreferences.getString("SSID", ""));

                    // A toast whose text equals the last one shown is skipped, so a rejoin
                    // repeated on each scan shows its notice only once until onStop resets it.
                    if (reconnectToastMessage.equals("Reconnecting to " + sharedPreferences.getString("Profile", ""))) {
                        // Do nothing
                    } else {
                        reconnectToastMessage = "Reconnecting to " + sharedPreferences.getString("Profile", "");
                        reconnectToast = Toast.makeText(this, reconnectToastMessage, Toast.LENGTH_LONG);
                        reconnectToast.show();
                    }

                    // silent=true means no connectivity check, no status timer and no failure
                    // dialog.
                    connectToWiFi(sharedPreferences.getString("Profile", ""), sharedPreferences.getString("SSID", ""), sharedPreferences.getString("Password", ""), true);
                }
            }
        }
    }

    /**
     * Exact, case-sensitive comparison against wifiArray; an empty array gives false for every
     * name.
     */
    private Boolean isDeviceAvailable(String deviceName) {
        for (String wifiSSID : getWifiArray()) {
            if (deviceName.equals(wifiSSID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins the network ssID with password. Silent mode just replaces the configuration,
     * reconnects and records the device as current. Otherwise, if the user-selected network is
     * already fully connected, it goes straight to connectToHD100; if not, it configures the
     * network and polls its state. After a switch, the status receiver registered by the row click
     * starts the viewer.
     */
    private void connectToWiFi(String profile, String ssID, String password, Boolean silent) {
        receivedWifiConnectionStatus = false;
        int netID;
        Log.d(TAG, "getSSID(): " + wifiManager.getConnectionInfo().getSSID());
        Log.d(TAG, "ssID: " + ssID);

        // Switch wifi without connectivity check
        if (silent) {
            disconnectWifi();
            // disconnectWifi runs first so the configuration stored as NetID for the previous
            // device is removed before this one is added and stored in its place.
            netID = configWifiNetwork(ssID, password);

            // addNetwork returns -1 on failure, and a silent attempt then ends without storing
            // anything.
            if (netID > -1) {
                Log.d(TAG, "netId: " + netID);
                wifiManager.enableNetwork(netID, true);
                wifiManager.reconnect();
                setCurrentHD100WithNetID(profile, ssID, password, netID);
            }
        }

        // Switch wifi with connectivity check
        else {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            Log.d(TAG, "networkInfo.isConnected() " + networkInfo.isConnected());

            // If already connected to the requested SSID, connect to the HD100 directly; otherwise reconfigure the WiFi
            if (networkInfo.isConnected() &&
                    wifiManager.getConnectionInfo().getSSID() != null &&
                    wifiManager.getConnectionInfo().getSSID().indexOf(ssID) != -1 &&
                    wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED) &&
                    connectToHD100UserSelection == true)
            {
                Log.d(TAG, "wifiManager.getWifiState() " + wifiManager.getWifiState());
                Log.d(TAG, "wifiManager.getConnectionInfo() " + wifiManager.getConnectionInfo());
                Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() " + wifiManager.getConnectionInfo().getSSID());

                connectToHD100();
            }

            else {
                disconnectWifi();
                netID = configWifiNetwork(ssID, password);
                Log.d(TAG, "netId: " + netID);

                if (netID > -1) {
                    wifiManager.enableNetwork(netID, true);
                    setCurrentHD100WithNetID(profile, ssID, password, netID);

                    wifiStatusTimer = new Timer();

                    // Check the Wifi connection status every second for up to CONNECTION_TIMEOUT seconds
                    wifiStatusTimer.schedule(new TimerTask()
                    {
                        // The first run is immediate, and count reaches 15 on the run at about 14
                        // s, so failure is reported roughly 14 seconds after the attempt starts.
                        // Cancelling on COMPLETED only stops future runs; the rest of the current
                        // run still executes, but its failure check also requires a state other
                        // than COMPLETED.
                        int count = 0;

                        public void run() {
                            Log.d(TAG, "wifiManager.getConnectionInfo().getSupplicantState() " + wifiManager.getConnectionInfo().getSupplicantState().name());

                            if (wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED)) {
                                this.cancel();
                            }

                            Log.d(TAG, "Timer count: " + String.valueOf(count));
                            count++;
                            final int CONNECTION_TIMEOUT = 15;

                            if (count >= CONNECTION_TIMEOUT && !wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED)) {
                                // Runs on the Timer thread. reconnectFailed blocks automatic
                                // rejoining. Both dialog steps go through the handler in order:
                                // the dismissal first, which may restart scanning, then the error
                                // alert.
                                reconnectFailed = true;
                                manageDialogsFromTimerHandler.sendEmptyMessage(DISMISS_CONNECTION_STATUS_DIALOG);
                                Log.d(TAG, "cancelConnectingToHD100 " + String.valueOf(cancelConnectingToHD100));
                                Log.d(TAG, "WiFi network is not connected");
                                manageDialogsFromTimerHandler.sendEmptyMessage(SHOW_CONNECTION_ERROR_DIALOG);
                                this.cancel();
                            }
                        }
                    }, 0, 1000);

                    Log.d(TAG, "Trying to connect to HD100");
                }

                // Error configuring Wifi
                else {
                    // Reached only from a user tap, so selectedHD100 still points at the tapped
                    // row the alert names. The alert appears at once because this path runs on the
                    // main thread.
                    reconnectFailed = true;
                    dismissConnectingStatusDialog();

                    Dialogs alertDialog = new Dialogs(this);
                    alertDialog.displayAlertDialog("Alert",
                            "Could not connect to " + deviceDetailsList.get(selectedHD100).getProfileName() + ". \nPlease check your settings and try again.",
                            "OK",
                            null);

                    deselectDevice();
                    setCurrentHD100WithNetID("", "", "", -1);
                }
            }
        }
    }

    /**
     * Drops the current WiFi connection and removes the network configuration stored as NetID, so
     * configurations added by this class are replaced rather than piling up. Nothing happens while
     * WiFi is not enabled, and a NetID of -1 means there is nothing to remove.
     */
    private void disconnectWifi() {
        Log.d(TAG, "disconnectWifi()");

        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            wifiManager.disconnect();

            // Remove the previously added network configuration
            if (sharedPreferences.getInt("NetID", -1) != -1) {
                Log.d(TAG, "NetID removed: " + sharedPreferences.getInt("NetID", -1));
                wifiManager.removeNetwork(sharedPreferences.getInt("NetID", -1));
            }
        }
    }

    /**
     * WifiConfiguration expects a plain-text SSID and pre-shared key wrapped in double quotes, so
     * MyNet becomes "MyNet". Returns the new network id, or -1 if the platform rejects the
     * configuration.
     */
    private int configWifiNetwork(String ssID, String password) {
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\""+ ssID + "\""; // ssid is the name of the wifi where you want to connect.
        wc.preSharedKey = "\"" + password + "\""; // key is the password of the wifi
        wc.status = WifiConfiguration.Status.ENABLED;
        Log.d(TAG, "wc.SSID: " + wc.SSID);

        return wifiManager.addNetwork(wc);
    }

    /**
     * Stores the device being joined as the current one. Passing empty strings and -1 clears it,
     * so reconnectWifi has no SSID to rejoin and disconnectWifi has no network to remove.
     */
    private void setCurrentHD100WithNetID(String profile, String ssid, String password, int netID) {
        // Update current HD 100
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Profile", profile);
        editor.putString("SSID", ssid);
        editor.putString("Password", password);
        editor.putInt("NetID", netID);
        editor.apply();
    }

    /**
     * Finishes a user connection. Scanning stops so no reorder or silent rejoin moves rows during
     * the hand-off. The device gets a LastUsed stamp, and it and any entries with the same SSID
     * move to the top. The saved list and the status flag are updated before the viewer starts.
     */
    private void connectToHD100() {
        Log.d(TAG, "connectToHD100");
        disableWifiScan();

        // Add the date and time to the list
        DateFormat df = DateFormat.getDateTimeInstance();
        // Any non-empty LastUsed text puts the device in the first group of reorderDeviceList and
        // shows the Last used label in its row.
        deviceDetailsList.get(selectedHD100).setLastUsed(df.format(new Date()));
        Log.d(TAG, "Last Used: " + deviceDetailsList.get(selectedHD100).getLastUsed());

        // Move the selected HD100 to the top of the list
        if (selectedHD100 > 0) {
            DeviceDetails tempDeviceDetails = deviceDetailsList.get(selectedHD100);
            deviceDetailsList.remove(selectedHD100);
            selectedHD100 = 0;
            deviceDetailsList.add(selectedHD100, tempDeviceDetails);
        }

        // Gathers the other entries with the same SSID right after the top one, keeping their
        // order. Example: [X s1, Y s2, Z s1] with X selected: idx 0 sets lastConnectedIdx to 0, Y
        // is skipped and Z moves to index 1, giving [X, Z, Y]. Index 0 always matches, because its
        // SSID is the one searched for.
        String selectedHD100SSID = deviceDetailsList.get(selectedHD100).getSsid();
        int lastConnectedIdx = -1;

        for (int idx = 0; idx < deviceDetailsList.size(); idx++) {
            if (deviceDetailsList.get(idx).getSsid().equals(selectedHD100SSID) && idx == 0) {
                lastConnectedIdx = 0;
            }

            else if (deviceDetailsList.get(idx).getSsid().equals(selectedHD100SSID)) {
                DeviceDetails tempDeviceDetails = deviceDetailsList.get(idx);
                deviceDetailsList.remove(idx);
                lastConnectedIdx++;
                deviceDetailsList.add(lastConnectedIdx, tempDeviceDetails);
            }
        }

        saveDeviceDetailsList();
        // Set before dismissing, so dismissConnectingStatusDialog does not restart scanning while
        // the viewer opens.
        connectToHD100Status = true;
        dismissConnectingStatusDialog();

        // *** Start into VNC Activity
        Log.d(TAG, "About to start VNC");
        startVNC_intent = new Intent(this, ClientViewerActivity.class);
        startActivity(startVNC_intent);
    }

    /**
     * Does nothing until a connecting dialog has been created, so onPause can call it at any time.
     * Once one exists, it closes the dialog, stops the status poll and, unless the viewer was
     * started, restarts scanning.
     */
    private void dismissConnectingStatusDialog() {
        if (connectingStatusDialog != null) {
            connectingStatusDialog.dismiss();

            if (wifiStatusTimer != null) {
                wifiStatusTimer.cancel();
            }

            // Restart WiFi scan if user has not successfully connected to a server
            // For example, (s)he has returned to the scan list from the start phase of viewer
            if (connectToHD100Status == false) {
                enableWifiScan();
            }
        }
    }

    /**
     * Clears the chosen row and the user-selection flag, and redraws the rows so none keeps
     * showing Connected.
     */
    private void deselectDevice() {
        selectedHD100 = -1;
        connectToHD100UserSelection = false;
        deviceListAdapter.notifyDataSetChanged();
    }

    /**
     * One-shot listener for network state changes. Once WiFi reports enabled, it unregisters
     * itself and asks for a scan, which covers ticks where WiFi had just been turned on. It is
     * created and registered only while the field is null, so repeated timer ticks add no
     * duplicates.
     */
    private void registerWifiStateReceiver() {
        Log.d(TAG, "registerWifiStateReceiver()");

        if (wifiStateReceiver == null) {
            Log.d(TAG, "registered wiFiStateReceiver");

            wifiStateReceiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent intent) {
                    Log.d(TAG, "*");
                    Log.d(TAG, "* wifiStateReceiver");

                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED &&
                            wifiStateReceiver != null) {
                        unregisterReceiver(wifiStateReceiver);
                        wifiStateReceiver = null;
                        wifiManager.startScan();
                    }
                }
            };

            registerReceiver(wifiStateReceiver,
                    new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    /**
     * One-shot listener for scan results, re-armed by each timer tick. On the first result it
     * unregisters itself, keeps only device SSIDs and publishes them through setWifiArray. It then
     * refreshes the nearby dialog if visible, reorders the device list and, while scanning is
     * enabled, tries reconnectWifi.
     */
    private void registerWifiScanReceiver() {
        Log.d(TAG, "registerWifiScanReceiver()");

        if (wifiScanReceiver == null) {
            Log.d(TAG, "registered wiFiScanReceiver");
            wifiScanReceiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent intent) {
                    Log.d(TAG, "*");
                    Log.d(TAG, "* wifiScanReceiver");

                    if (wifiScanReceiver != null && wifiManager.getScanResults() != null) {
                        disableWifiScanReceiver();
                        results = wifiManager.getScanResults();
                        wifiList = new ArrayList<String>();

                        Log.d(TAG, "WifiScan list:");

                        for (ScanResult scanResult : results) {
                            Log.d(TAG, "ScanResult: " + scanResult);

                            if (scanResult.SSID.indexOf(HD100_DEFAULT_PREFIX) != -1) {
                                Log.d(TAG, scanResult.SSID);
                                wifiList.add(scanResult.SSID);
                            }
                        }

                        // toArray fills the presized array, so tempWifiArray holds exactly the
                        // filtered SSIDs, for example 2 out of 12 scan results.
                        String[] tempWifiArray = new String[wifiList.size()];
                        wifiList.toArray(tempWifiArray);
                        setWifiArray(tempWifiArray);

                        Log.d(TAG, "Received scan results! " + String.valueOf(results.size()) + " devices.");
                        Log.d(TAG, "WiFiArray.length " + getWifiArray().length);

                        if (wifiListDialog != null && wifiListDialog.isShowing()) {
                            // The placeholder goes into wifiList only after wifiArray was set, so
                            // it never reaches isDeviceAvailable or reorderDeviceList.
                            if (wifiList.size() == 0) {
                                wifiList.add(HD100_DEVICE_LIST_SEARCHING);
                            }

                            // Refresh the nearby WiFi list dialog on the UI thread
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "wifiListAdapter.notifyDataSetChanged()");
                                    // Receivers registered without a Handler run on the main
                                    // thread, where runOnUiThread runs this at once. Each scan
                                    // replaces wifiList, so the adapter may still hold an older
                                    // list object; its content is therefore rebuilt item by item.
                                    wifiListAdapter.clear();

                                    for (String wifiName : wifiList) {
                                        wifiListAdapter.add(wifiName);
                                    }

                                    wifiListAdapter.notifyDataSetChanged();
                                }
                            });

                            Log.d(TAG, "Updated WiFi List Dialog");
                        }

                        else {
                            Log.d(TAG, "NOT updating WiFi List Dialog");
                        }

                        // Ranking runs on every result, but reconnecting happens only while
                        // enableWifiScan has allowed it.
                        reorderDeviceList();

                        if (allowWiFiReconnect == true) {
                            Log.d(TAG, "registerWifiScanReceiver()  reconnectWifi()");
                            reconnectWifi();
                        }
                    }
                }
            };

            registerReceiver(wifiScanReceiver,
                    new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * Synchronized on the activity, the same monitor the scan tick takes, so no tick registers
     * receivers after this returns, until enableWifiScan sets a new timer. The nulled
     * wifiScanTimer is what the tick checks. allowWiFiReconnect is cleared so scan results stop
     * causing reconnects.
     */
    public synchronized void disableWifiScan() {
        Log.d(TAG, "disableWifiScan()");
        allowWiFiReconnect = false;

        if (wifiScanTimer != null) {
            wifiScanTimer.cancel();
            wifiScanTimer.purge();
            wifiScanTimer = null;
        }

        disableWifiStateReceiver();
        disableWifiScanReceiver();
    }

    /**
     * Accepts a receiver that has already unregistered itself; the field is cleared either way.
     */
    private void disableWifiStateReceiver() {
        if (wifiStateReceiver != null) {
            try {
                unregisterReceiver(wifiStateReceiver);
            } catch (Exception e) {
                // The receiver may already have unregistered itself
            }

            wifiStateReceiver = null;
        }
    }

    /**
     * Called from the scan receiver's own onReceive and from disableWifiScan. Nulling the field
     * makes a second call do nothing.
     */
    private void disableWifiScanReceiver() {
        if (wifiScanReceiver != null) {
            unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
        }
    }

    /**
     * Redraws the rows, then snapshots deviceDetailsList into an array on the calling thread. A
     * new thread writes that array in the serialized form retrieveDeviceDetailsList reads back.
     * Write failures are only printed.
     */
    private void saveDeviceDetailsList() {
        deviceListAdapter.notifyDataSetChanged();
        // Copied here, on the UI thread that changes the list, and written in the background
        final DeviceDetails[] deviceDetailsArray = deviceDetailsList.toArray(new DeviceDetails[deviceDetailsList.size()]);

        new Thread(new Runnable() {
            public void run() {
                // File write
                try (FileOutputStream fos = openFileOutput("deviceDetailsList.bin", MODE_PRIVATE)) {
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    os.writeObject(deviceDetailsArray);
                    os.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Also records the time of this scan, in milliseconds, as LastScanTime.
     */
    public void setWifiArray(String [] wa) {
        wifiArray = wa;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("LastScanTime", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Lets the user pick a fleet service from the environments file. Keys become list rows and
     * values the URLs, held in two lists filled in the same order so a row position finds its URL.
     * Properties is a Hashtable, so the rows follow hash order, not file order. Any read error is
     * only printed, and no dialog or fleet update follows.
     */
    private void showSyncEnvironment() {
        Properties prop = new Properties();
        InputStream input = null;
        final ArrayList<String> syncEnvKeyList = new ArrayList<String>();
        final ArrayList<String> syncEnvValueList = new ArrayList<String>();
        String dialogTitle = "Sync Environments";

        try {
            input = new FileInputStream(HD100CSPEnvironmentsFile);
            prop.load(input);

            // Collect each environment name and its URL
            Enumeration<Object> envs = prop.keys();

            while (envs.hasMoreElements()) {
                String key = (String) envs.nextElement();
                syncEnvKeyList.add(key);
                syncEnvValueList.add((String)prop.get(key));
            }

            ArrayAdapter<String> syncEnvListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, syncEnvKeyList);
            View syncEnvListLayout = null;

            // From Ice Cream Sandwich on, the layout carries its own title view, filled in below;
            // older versions use the builder's title instead. The Add and Edit dialogs follow the
            // same split.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                syncEnvListLayout = getLayoutInflater().inflate(R.layout.sync_env_list_with_title, null);
            }

            else {
                syncEnvListLayout = getLayoutInflater().inflate(R.layout.sync_env_list, null);
            }

            ListView syncEnvListView = (ListView) syncEnvListLayout.findViewById(R.id.syncEnvListView);
            syncEnvListView.setAdapter(syncEnvListAdapter);

            syncEnvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "Key: " + syncEnvKeyList.get(position) + "  Value: " + syncEnvValueList.get(position));

                    // URLUtil.isValidUrl checks the scheme prefix. An invalid value leaves
                    // FleetWebLink at the default written in onResume and shows an error.
                    if (URLUtil.isValidUrl(syncEnvValueList.get(position))) {
                        SharedPreferences.Editor appPrefsEditor = sharedPreferences.edit();
                        appPrefsEditor.putString("FleetWebLink", syncEnvValueList.get(position));
                        appPrefsEditor.apply();
                        syncEnvListDialog.dismiss();
                    }

                    else {
                        syncEnvListDialog.dismiss();
                        Dialogs alertDialog = new Dialogs(DevicesActivity.this);
                        alertDialog.displayAlertDialog("Error",
                                "The URL is invalid!",
                                "Dismiss",
                                null);
                    }
                }
            });

            AlertDialog.Builder syncEnvListADB = new AlertDialog.Builder(this);

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                syncEnvListADB.setTitle(dialogTitle);
            }

            else {
                TextView alertTitle = (TextView) syncEnvListLayout.findViewById(R.id.list_title);
                alertTitle.setText(dialogTitle);
            }

            syncEnvListADB.setView(syncEnvListLayout);

            syncEnvListADB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked Cancel */
                    updateProfiles();
                }
            });
            syncEnvListDialog = syncEnvListADB.create();
            syncEnvListDialog.setCanceledOnTouchOutside(false);
            syncEnvListDialog.show();

            // Dismissal after a choice, after an error or after Cancel starts the fleet download,
            // so it runs with whichever link is stored by then.
            syncEnvListDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogI)
                {
                    updateProfiles();
                }

            });

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Registers a fresh receiver for network state changes, removing any previous one first. When
     * a connection completes, it clears isReconnecting and shows Connected to WiFi. For a user tap
     * that has neither started the viewer nor been cancelled, it unregisters itself and calls
     * connectToHD100, so a later broadcast cannot start a second viewer.
     */
    public void enableHD100ConnectionStatusReceiver() {
        disableHD100ConnectionStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        hd100ConnectionStatusReceiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                Log.d(TAG, "*");
                Log.d(TAG, "* hd100ConnectionStatusReceiver");
                Log.d(TAG, "Intent action: " + intent.getAction());

                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    Log.d(TAG, "Network state / id changed");
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    SupplicantState currentWiFiSupplicantState = wifiManager.getConnectionInfo().getSupplicantState();

                    // Both the broadcast's NetworkInfo and the supplicant state must report a
                    // finished connection; intermediate broadcasts during association are ignored.
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED) && currentWiFiSupplicantState.equals(SupplicantState.COMPLETED)) {
                        isReconnecting = false;
                        Log.d(TAG, "hd100ConnectionStatusReceiver  isReconnecting = false");

                        if (selectedHD100 > -1) {
                            updateConnectingStatusDialogMessage("Connected to WiFi");

                            Log.d(TAG, "Successfully connected to " + deviceDetailsList.get(selectedHD100).getSsid());
                            Log.d(TAG, "" + connectToHD100UserSelection + " " + !connectToHD100Status + " " + !cancelConnectingToHD100);

                            // Start the viewer only for a user selected, not yet started and not canceled connection
                            if (connectToHD100UserSelection == true && connectToHD100Status == false &&
                                cancelConnectingToHD100 == false)
                            {
                                disableHD100ConnectionStatusReceiver();
                                connectToHD100();
                            }
                        }
                    }
                }
            }
        };

        registerReceiver(hd100ConnectionStatusReceiver,
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        Log.d(TAG, "hd100ConnectionStatusReceiver registered");
    }

    /**
     * A null field means there is nothing to unregister, so onPause and
     * enableHD100ConnectionStatusReceiver can call this whether or not a receiver exists.
     */
    public void disableHD100ConnectionStatusReceiver() {
        if (hd100ConnectionStatusReceiver != null) {
            Log.d(TAG, "unregisterReceiver hd100ConnectionStatusReceiver");
            unregisterReceiver(hd100ConnectionStatusReceiver);
            hd100ConnectionStatusReceiver = null;
            Log.d(TAG, "unregisterReceiver hd100ConnectionStatusReceiver - DONE");
        }
    }

    /**
     * Builds the Add Device form and, on top of it, a nearby-WiFi list dialog shown at once.
     * Picking an SSID fills the SSID and profile fields and returns to the form. Manual
     * Configuration returns to the empty form, and Cancel closes both. The Nearby button reopens
     * the same list without Cancel closing the form.
     */
    private void setupAddDeviceButton() {
        Button addDeviceButton = (Button) findViewById(R.id.addDeviceButton);

        addDeviceButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Reset on each opening; the list dialog's handlers read these three flags to
                // decide whether the form stays open.
                wifiSelected = -1;
                wifiManualConfig = false;
                nearbyButtonPressed = false;
                Log.d(TAG, "Add Device button tapped!");

                if (!newDeviceDialogShown) {
                    LayoutInflater factory = LayoutInflater.from(DevicesActivity.this);

                    View newDeviceEntryView = null;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        newDeviceEntryView = factory.inflate(R.layout.add_new_device_dialog_with_title, null);
                    }

                    else {
                        newDeviceEntryView = factory.inflate(R.layout.add_new_device_dialog, null);
                    }

                    final EditText ssidEditText = (EditText) newDeviceEntryView.findViewById(R.id.ssid_edit);
                    final EditText passwordEditText = (EditText) newDeviceEntryView.findViewById(R.id.password_edit);
                    final EditText profileNameEditText = (EditText) newDeviceEntryView.findViewById(R.id.profile_name_edit);

                    ssidEditText.setOnFocusChangeListener(new OnFocusChangeListener()
                    {
                        @Override
                        public void onFocusChange(View foreground, boolean hasFocus)
                        {
                            if (hasFocus == false)
                            {
                                // Default an empty profile name to the SSID
                                if (profileNameEditText.getText().toString().length() == 0)
                                {
                                    profileNameEditText.setText(ssidEditText.getText());
                                }
                            }
                        }
                    });

                    final AlertDialog.Builder newDeviceADB = new AlertDialog.Builder(DevicesActivity.this);

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        newDeviceADB.setTitle("Enter New HD 100 Info");
                    }

                    newDeviceADB.setView(newDeviceEntryView);

                    // Placeholder listener. AlertDialog buttons dismiss the dialog after their
                    // listener runs, so validation is attached to the button view below, which
                    // getButton only returns once the dialog is shown.
                    newDeviceADB.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            newDeviceDialogShown = false;
                        }
                    });

                    newDeviceADB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked Cancel */
                            newDeviceDialogShown = false;
                        }
                    });

                    final AlertDialog newDeviceDialog = newDeviceADB.create();
                    newDeviceDialog.setCanceledOnTouchOutside(false);
                    newDeviceDialog.show();

                    newDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogI)
                        {
                            newDeviceDialogShown = false;
                        }

                    });

                    // Set after show(); every way the dialog closes clears it again through the
                    // listeners.
                    newDeviceDialogShown = true;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        newDeviceDialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.pressed_orange));
                    }

                    // Override the Save button so the dialog stays open when the input is invalid
                    Button positiveButton = newDeviceDialog.getButton(Dialog.BUTTON_POSITIVE);

                    positiveButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks run in this order, and the first failure shows an alert while
                            // the form stays open. First, a non-empty profile name that equals a
                            // saved one (case-sensitive); then an empty SSID; then an empty
                            // password. Duplicate SSIDs are accepted.
                            boolean profileExists = false;

                            for (DeviceDetails deviceDetails : deviceDetailsList) {
                                Log.d(TAG, "deviceDetails.getSsid() >" + deviceDetails.getSsid() + "<  " + "ssidEditText.getText() >" + ssidEditText.getText() + "<");

                                if (profileNameEditText.getText().toString().length() > 0 && deviceDetails.getProfileName().equals(profileNameEditText.getText().toString())) {
                                    profileExists = true;
                                    break;
                                }
                            }

                            // If the profile already exists disallow saving
                            if (profileExists) {
                                Dialogs alertDialog = new Dialogs(DevicesActivity.this);
                                alertDialog.displayAlertDialog("Alert",
                                        "This HD 100 profile already exists!",
                                        "OK",
                                        null);
                            }

                            // If the SSID is empty disallow saving
                            else if (ssidEditText.getText().toString().length() == 0) {
                                Dialogs alertDialog = new Dialogs(DevicesActivity.this);
                                alertDialog.displayAlertDialog("Alert",
                                        "Please enter a WiFi SSID!",
                                        "OK",
                                        null);
                            }

                            // If the Password is empty disallow saving
                            else if (passwordEditText.getText().toString().length() == 0) {
                                Dialogs alertDialog = new Dialogs(DevicesActivity.this);
                                alertDialog.displayAlertDialog("Alert",
                                        "Please enter a WiFi Password!",
                                        "OK",
                                        null);
                            }

                            else {
                                // The new device is inserted at index 0 as a non-fleet entry with
                                // no LastUsed, so the next reorderDeviceList treats it as never
                                // used.
                                DeviceDetails deviceDetails = new DeviceDetails();
                                deviceDetails.setSsid(ssidEditText.getText().toString());
                                deviceDetails.setPassword(passwordEditText.getText().toString());
                                deviceDetails.setProfileName(profileNameEditText.getText().toString());
                                deviceDetails.setLastUsed("");
                                deviceDetails.setFleet(false);
                                deviceDetailsList.add(0, deviceDetails);
                                saveDeviceDetailsList();
                                newDeviceDialog.dismiss();
                            }
                        }
                    });

                    // The adapter is built over the current wifiList object, so the placeholder
                    // added below shows up in it. Later scans refill the adapter through clear and
                    // add.
                    wifiListAdapter = new ArrayAdapter<String>(DevicesActivity.this, android.R.layout.simple_list_item_1, wifiList);

                    View wifiListLayout = null;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        wifiListLayout = LayoutInflater.from(DevicesActivity.this).inflate(R.layout.wifi_list_with_title, null);
                    }

                    else {
                        wifiListLayout = LayoutInflater.from(DevicesActivity.this).inflate(R.layout.wifi_list, null);
                    }

                    ListView wifiListView = (ListView) wifiListLayout.findViewById(R.id.wifiListView);
                    wifiListView.setAdapter(wifiListAdapter);

                    wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // wifiSelected records any tap, including one on the placeholder,
                            // which is otherwise ignored so the list stays open.
                            wifiSelected = position;

                            // If Searching ... is selected, do nothing
                            if (!wifiList.get(position).equals(HD100_DEVICE_LIST_SEARCHING)) {
                                Log.d(TAG, "Selected: " + String.valueOf(position));
                                ssidEditText.setText(wifiList.get(position));

                                if (profileNameEditText.getText().toString().length() == 0) {
                                    profileNameEditText.setText(wifiList.get(position));
                                }

                                passwordEditText.requestFocus();
                                // cancel triggers the dismiss listener below; wifiSelected is no
                                // longer -1 there, so the Add Device form stays open.
                                wifiListDialog.cancel();
                            }
                        }
                    });

                    AlertDialog.Builder wifiListADB = new AlertDialog.Builder(DevicesActivity.this);

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        wifiListADB.setTitle("Nearby WiFi devices");
                    }

                    wifiListADB.setView(wifiListLayout);

                    wifiListADB.setPositiveButton("Manual Configuration", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            wifiManualConfig = true;
                        }
                    });

                    wifiListADB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Close the New Device Dialog unless the list was opened with the Nearby button
                            if (!nearbyButtonPressed) {
                                newDeviceDialog.cancel();
                            }
                        }
                    });
                    wifiListDialog = wifiListADB.create();
                    wifiListDialog.setCanceledOnTouchOutside(false);
                    wifiListDialog.show();

                    wifiListDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogI)
                        {
                            Log.i(TAG, "ssidEditText.getText().toString().isEmpty() " + ssidEditText.getText().toString().isEmpty());
                            Log.i(TAG, "wifiManualConfig " + wifiManualConfig);

                            // Closes the form only when the list closed with no row tapped,
                            // without Manual Configuration and not after the Nearby button.
                            if (wifiSelected == -1 && !wifiManualConfig && !nearbyButtonPressed)
                            {
                                newDeviceDialog.dismiss();
                            }
                        }

                    });

                    if (wifiList.size() == 0) {
                        wifiList.add(HD100_DEVICE_LIST_SEARCHING);
                    }

                    final Button nearby = (Button) newDeviceEntryView.findViewById(R.id.nearbyButton);

                    // Reopens the same list dialog instance. nearbyButtonPressed keeps both its
                    // Cancel handler and its dismiss listener from closing the form.
                    nearby.setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            wifiSelected = -1;
                            nearbyButtonPressed = true;
                            wifiListDialog.setCanceledOnTouchOutside(false);
                            wifiListDialog.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads fleet profiles for the stored DataStoreCode and merges them into the device list.
     * It runs only when that code is set and there is mobile data, or a WiFi SSID lacking the
     * prefix stem ("HD100-" minus its last character, "HD100").
     */
    private void updateProfiles() {
        Log.d(TAG, "appPrefs.getString(\"DataStoreCode\", \"\") " + sharedPreferences.getString("DataStoreCode", ""));

        // Only search for fleet profiles when a data store code exists and either mobile data
        // or a WiFi network other than an HD100 is available.
        if      (!sharedPreferences.getString("DataStoreCode", "").equals("") &&
                (internetAccessUtilities.checkMobileDataEnabled() ||
                 (wifiManager.getConnectionInfo().getSSID() != null &&
                 !wifiManager.getConnectionInfo().getSSID().isEmpty() &&
                 wifiManager.getConnectionInfo().getSSID().indexOf(HD100_DEFAULT_PREFIX.substring(0, HD100_DEFAULT_PREFIX.length() - 1)) == -1)))
        {
            Log.d(TAG, "UPDATING: Internet WiFi is available!");

		    // doInBackground runs off the main thread and returns null unless a full response body
		    // was read.
		    AsyncTask<Void, Void, String> downloadProfilesForFleetAsyncTask = new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String  doInBackground(Void...params)
                {
                    Log.d(TAG, "doInBackground");

                    // Set timeout
                    HttpParams myHttpParams = new BasicHttpParams();
                    // The connect and the read timeout are both 5 s, bounding each attempt.
                    HttpConnectionParams.setConnectionTimeout(myHttpParams, 5000);
                    HttpConnectionParams.setSoTimeout(myHttpParams, 5000);

                    DefaultHttpClient defaultHttpclient = new DefaultHttpClient(myHttpParams);
                    InputStream inputStream = null;
                    String result = null;
                    int count = 0;

                    // An empty FleetWebLink leaves result null, so onPostExecute does nothing.
                    if (!sharedPreferences.getString("FleetWebLink", "").equals("")) {
                        StringBuilder scheme = new StringBuilder(), uri = new StringBuilder();
                        InternetAccessUtilities.extractSchemeURIFromURL(sharedPreferences.getString("FleetWebLink", ""), scheme, uri);
                        Log.d(TAG, scheme + "://" + uri + "/GetAllProfiles/" + sharedPreferences.getString("DataStoreCode", ""));

                        // Up to four attempts, count 1 to 4, stopping at the first full read. A
                        // failed attempt waits 5 s only while count < 3, so waits follow attempts
                        // 1 and 2, and attempt 4 comes straight after attempt 3.
                        do {
                            count++;

                            try
                            {
                                // The multi-argument URI constructor quotes characters that are
                                // illegal in a URI, so the data store code is not escaped
                                // separately.
                                URI myURI = new URI(scheme.toString(), "//" + uri.toString() + "/GetAllProfiles/" + sharedPreferences.getString("DataStoreCode", ""), null);

                                Log.d(TAG, "URL: " + myURI.toURL());
                                HttpGet httpGet = new HttpGet(myURI);
                                httpGet.setHeader("Content-type", "application/json");
                                HttpResponse response = defaultHttpclient.execute(httpGet);
                                HttpEntity entity = response.getEntity();
                                inputStream = entity.getContent();

                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                                StringBuilder sb = new StringBuilder();
                                String line = null;

                                while ((line = reader.readLine()) != null) {
                                    sb.append(line + "\n");
                                }

                                result = sb.toString();
                                Log.d(TAG, "Result: " + result.length() + " characters");
                                break;
                            }

                            catch (Exception e) {
                                e.printStackTrace();

                                if (count < 3) {
                                    // Wait five seconds before retrying
                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException ex) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                        Log.e(TAG, "Exception: " + e);
                                    }
                                }
                            }
                        } while (count < 4 && result == null);
                    }

                    return(result);
                }

                @Override
                protected void onPostExecute( String response)
                {
                    Log.d(TAG, "onPostExecute");
                    Log.d(TAG, "Response: " + (response != null ? response.length() + " characters" : null));

                    if (response != null) {
                        try
                        {
                            JSONArray jsonArray = new JSONArray(response);
                            fleetProfileDetailsList = new ArrayList<String[]>();
                            Log.d(TAG, "JSONArray: " + jsonArray.length() + " entries");

                            // First entry holds the fleet info, the rest are profiles
                            for (int i = 1; i < jsonArray.length(); i++) {
                                Log.d(TAG, "[" + i + "]");
                                // Split on '|' with limit -1 so trailing empty fields survive,
                                // e.g. "Truck|NET1|" gives ["Truck", "NET1", ""]. An element with
                                // fewer than three fields throws on the next line, and the catch
                                // then skips the whole merge.
                                String [] splitString = jsonArray.getString(i).split("[|]", -1);
                                // Only the first two fields are logged in clear; a password
                                // appears as asterisks.
                                Log.d(TAG, splitString[0] + "  " + splitString[1] + "  " + (splitString[2].length() > 0 ? "********" : ""));
                                fleetProfileDetailsList.add(splitString);
                            }

                            updateProfilesList();
                        }

                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            };

            downloadProfilesForFleetAsyncTask.execute();
        }

        else {
            Log.d(TAG, "UPDATING: Internet WiFi is NOT available OR no DataStoreCode! NOT Updating!");
        }
    }

    /**
     * Writes into the shared dialog view, so it works whether or not the connecting dialog is
     * showing.
     */
    private void updateConnectingStatusDialogMessage(String message) {
        TextView connectingStatusEditText = (TextView) connectingStatusDialogView.findViewById(R.id.connecting_status);
        connectingStatusEditText.setText(message);
    }

    private String getCurrentHD100SSID() {
        return sharedPreferences.getString("SSID", "");
    }

    /**
     * Merges downloaded profiles by exact SSID. Every saved device with that SSID takes the fleet
     * name and password but keeps its fleet flag and LastUsed. A profile with no match is appended
     * as a fleet device never used. Saving redraws the rows, and the profile count and a timestamp
     * go into preferences.
     */
    private void updateProfilesList() {
        for (String [] fleetProfile : fleetProfileDetailsList) {
            Boolean deviceMatch = false;

            for (DeviceDetails currentDevice : deviceDetailsList) {
                if (currentDevice.getSsid().equals(fleetProfile[1])) {
                    deviceMatch = true;
                    currentDevice.setProfileName(fleetProfile[0]);
                    currentDevice.setPassword(fleetProfile[2]);
                }
            }

            if (deviceMatch == false) {
                DeviceDetails deviceDetails = new DeviceDetails();
                deviceDetails.setFleet(true);
                deviceDetails.setProfileName(fleetProfile[0]);
                deviceDetails.setSsid(fleetProfile[1]);
                deviceDetails.setPassword(fleetProfile[2]);
                deviceDetails.setLastUsed("");
                deviceDetailsList.add(deviceDetails);
            }
        }

        saveDeviceDetailsList();

        // Update the shared preferences sync details
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putInt("FleetProfilesSyncCount", fleetProfileDetailsList.size());
        sharedPreferencesEditor.putString("FleetUpdatedTimestamp", new Date().toString());
        sharedPreferencesEditor.apply();

        Log.d(TAG, "UPDATING: Complete");
    }

    /**
     * Shows the connecting dialog for the row at selectedHD100, which must already be set, unless
     * one is already showing. Each call builds a new AlertDialog around the one shared view. That
     * is why the dismiss and cancel listeners remove the view from its old parent: a view that
     * still has a parent cannot be added to another dialog.
     */
    private void showConnectingStatusDialog() {
        if (connectingStatusDialog == null ||
           (connectingStatusDialog != null && !connectingStatusDialog.isShowing())) {
            // Reset for each new attempt so the status receiver may start the viewer again.
            cancelConnectingToHD100 = false;
            TextView deviceNameEditText = (TextView) connectingStatusDialogView.findViewById(R.id.device_name);
            // Shows the profile name, or the SSID when the name is empty.
            deviceNameEditText.setText(deviceDetailsList.get(selectedHD100).getProfileName().length() > 0
                                        ? deviceDetailsList.get(selectedHD100).getProfileName() :
                                          deviceDetailsList.get(selectedHD100).getSsid());

            updateConnectingStatusDialogMessage("Connecting");

            DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    cancelConnectingStatusDialog();
                }
            };

            connectingStatusDialog = new AlertDialog.Builder(this).
                                             setView(connectingStatusDialogView).
                                             setNegativeButton("Cancel", cancelButtonListener).
                                             create();

            connectingStatusDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (connectingStatusDialogView.getParent() != null) {
                        ((ViewGroup)connectingStatusDialogView.getParent()).removeView(connectingStatusDialogView);
                    }
                }
            });

            connectingStatusDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (connectingStatusDialogView.getParent() != null) {
                        ((ViewGroup)connectingStatusDialogView.getParent()).removeView(connectingStatusDialogView);
                    }
                }
            });

            connectingStatusDialog.setCanceledOnTouchOutside(false);
            connectingStatusDialog.show();
        }
    }

    /**
     * Cancel button of the connecting dialog. The flag keeps the status receiver from starting the
     * viewer, and the poll stops. disconnectWifi must run before the stored device is cleared,
     * because it reads NetID to remove the added network. Selection is then cleared and scanning
     * resumes.
     */
    private void cancelConnectingStatusDialog() {
        Log.d(TAG, "Canceled!");
        cancelConnectingToHD100 = true;
        if (wifiStatusTimer != null) wifiStatusTimer.cancel();
        disconnectWifi();
        setCurrentHD100WithNetID("", "", "", -1);
        deselectDevice();
        enableWifiScan();
    }

    /*******************************************************************
    * DeviceListAdapter Class                                          *
    ********************************************************************/

    class DeviceListAdapter extends BaseAdapter {
        /**
         * The adapter keeps no copy of the devices: every method reads the activity's
         * deviceDetailsList, and an item's id is its position. The three flags keep repeated taps
         * from stacking alert, edit or delete dialogs.
         */
        private Activity activity;
        private Context context;
        private String TAG = "DeviceListAdapter";
        private Boolean alertDialogShown = false, editDialogShown = false, deleteDialogShown = false;

        DeviceListAdapter(Activity parentActivity)
        {
            activity = parentActivity;
            context = parentActivity;
        }

        public int getCount()
        {
            return deviceDetailsList.size();
        }

        public Object getItem(int position)
        {
            return deviceDetailsList.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final View v;

            // Only rows inflated here carry the "device" tag, so only those are reused.
            if (convertView != null && convertView.getTag().equals("device"))
                v = convertView;
            else {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_device, null);
                v.setTag("device");
            }

            // A click anywhere on the list item, or on its Connect button, connects to the device
            final View.OnClickListener clickToConnect = new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Register the connection status receiver before the connection can complete
                    enableHD100ConnectionStatusReceiver();
                    Log.d(TAG, "isDeviceAvailable(deviceDetailsList.get(position).getSsid() " + isDeviceAvailable(deviceDetailsList.get(position).getSsid()));
                    Log.d(TAG, "isReconnecting " + isReconnecting);

                    // If the device is in range
                    if (isDeviceAvailable(deviceDetailsList.get(position).getSsid())) {
                        Log.d(TAG, "***CONNECT 2");
                        // selectedHD100 is set before showConnectingStatusDialog reads the name at
                        // that index. The user-selection flag is set before connectToWiFi, whose
                        // already-connected shortcut requires it. reconnectFailed is cleared so
                        // rejoining is allowed again after this attempt.
                        selectedHD100 = position;
                        reconnectFailed = false;
                        connectToHD100UserSelection = true;
                        showConnectingStatusDialog();
                        connectToWiFi(deviceDetailsList.get(position).getProfileName(), deviceDetailsList.get(position).getSsid(), deviceDetailsList.get(position).getPassword(), false);
                    }

                    // If the device is not in range
                    else {
                        Log.d(TAG, "***CONNECT 3");
                        Log.d(TAG, "WiFi network is not connected");

                        String title = "Alert";
                        String message = deviceDetailsList.get(position).getProfileName() + " is not within wifi range";
                        String b1Text = "OK";

                        Dialogs alertDialog = new Dialogs(context);
                        alertDialog.displayAlertDialog(title,
                                message,
                                b1Text,
                                null);
                    }
                }
            };

            // Listeners are set on every bind and capture this position, so a reused row view acts
            // on its new device, and a tap acts on whatever entry sits at that index.
            v.setOnClickListener(clickToConnect);


            TextView deviceSSID = (TextView) v.findViewById(R.id.ssid);
            if (deviceDetailsList.get(position).getProfileName().length() != 0) deviceSSID.setText(deviceDetailsList.get(position).getProfileName());
            else deviceSSID.setText(deviceDetailsList.get(position).getSsid());

            TextView deviceFleetName = (TextView) v.findViewById(R.id.fleet_name);
            // Fleet rows show the single stored FleetName, not a name per device.
            if (deviceDetailsList.get(position).isFleet()) deviceFleetName.setText(sharedPreferences.getString("FleetName", ""));
            else deviceFleetName.setText("");

            TextView lastUsedLabel = (TextView) v.findViewById(R.id.last_used_label);
            TextView lastUsed = (TextView) v.findViewById(R.id.last_used);

            // INVISIBLE rather than GONE keeps the label's space, so every row keeps the same
            // layout.
            if (deviceDetailsList.get(position).getLastUsed().length() > 0) {
                lastUsedLabel.setVisibility(View.VISIBLE);
                lastUsed.setText(deviceDetailsList.get(position).getLastUsed());
            }

            else {
                lastUsedLabel.setVisibility(View.INVISIBLE);
                lastUsed.setText("");
            }

            TextView deviceStatus = (TextView) v.findViewById(R.id.deviceStatus);
            // Connected requires all of these: the phone's SSID contains this device's SSID, the
            // supplicant state is completed, this SSID is in the latest scan, and this row is
            // selectedHD100. Otherwise an exact scan match gives In Range, and anything else Out
            // of Range.
            if (wifiManager.getConnectionInfo().getSSID() != null &&
                wifiManager.getConnectionInfo().getSSID().indexOf(deviceDetailsList.get(position).getSsid()) != -1 &&
                wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED &&
                isDeviceAvailable(deviceDetailsList.get(position).getSsid())
                && position == selectedHD100) {
                Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() " + wifiManager.getConnectionInfo().getSSID());
                Log.d(TAG, "deviceDetailsList.get(position).getSsid() " + deviceDetailsList.get(position).getSsid());
                deviceStatus.setTextColor(context.getResources().getColor(R.color.hd100_green_indicator));
                deviceStatus.setText("Connected");
            }

            else if (isDeviceAvailable(deviceDetailsList.get(position).getSsid())) {
                deviceStatus.setTextColor(context.getResources().getColor(R.color.hd100_grey_indicator));
                deviceStatus.setText("In Range");
            }

            else {
                deviceStatus.setTextColor(context.getResources().getColor(R.color.hd100_dark_grey_indicator));
                deviceStatus.setText("Out of Range");
            }

            Button connectButton = (Button)v.findViewById(R.id.connectButton);
            connectButton.setOnClickListener(clickToConnect);


            // ************************************************************************
            // SETUP EDIT BUTTON
            // ************************************************************************

            Button editButton = (Button)v.findViewById(R.id.editButton);

            // Opens an editor prefilled from the entry at this position. OK writes the three
            // fields into that entry as typed and saves the list.
            editButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    LayoutInflater factory = LayoutInflater.from(context);

                    View editDeviceView = null;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        editDeviceView = factory.inflate(R.layout.edit_device_dialog_with_title, null);
                    }

                    else {
                        editDeviceView = factory.inflate(R.layout.edit_device_dialog, null);
                    }

                    final EditText ssidEditText = (EditText) editDeviceView.findViewById(R.id.ssid_edit);
                    final EditText passwordEditText = (EditText) editDeviceView.findViewById(R.id.password_edit);
                    final EditText profileNameEditText = (EditText) editDeviceView.findViewById(R.id.profile_name_edit);

                    ssidEditText.setOnFocusChangeListener(new OnFocusChangeListener()
                    {
                        @Override
                        public void onFocusChange(View foreground, boolean hasFocus)
                        {
                            if (hasFocus == false)
                            {
                                // Default an empty profile name to the SSID
                                if (profileNameEditText.getText().toString().length() == 0)
                                {
                                    profileNameEditText.setText(ssidEditText.getText());
                                }
                            }
                        }
                    });

                    ssidEditText.setText(deviceDetailsList.get(position).getSsid());
                    passwordEditText.setText(deviceDetailsList.get(position).getPassword());
                    profileNameEditText.setText(deviceDetailsList.get(position).getProfileName());

                    if (!editDialogShown) {
                        AlertDialog.Builder editDeviceADB = new AlertDialog.Builder(context);

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            editDeviceADB.setTitle("Edit HD100 Info");
                        }

                        editDeviceADB.setView(editDeviceView);

                        editDeviceADB.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                editDialogShown = false;
                                deviceDetailsList.get(position).setSsid(ssidEditText.getText().toString());
                                deviceDetailsList.get(position).setPassword(passwordEditText.getText().toString());
                                deviceDetailsList.get(position).setProfileName(profileNameEditText.getText().toString());
                                saveDeviceDetailsList();
                            }
                        });

                        editDeviceADB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked Cancel */
                                editDialogShown = false;
                            }
                        });

                        final AlertDialog editDeviceDialog = editDeviceADB.create();
                        editDeviceDialog.setCanceledOnTouchOutside(false);
                        editDeviceDialog.show();

                        editDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogI) {
                                editDialogShown = false;
                            }

                        });

                        editDialogShown = true;

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            editDeviceDialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(context.getResources().getColor(R.color.pressed_orange));
                        }
                    }
                }
            });


            // ************************************************************************
            // SETUP DELETE BUTTON
            // ************************************************************************

            Button deleteButton = (Button)v.findViewById(R.id.deleteButton);

            // Asks for confirmation, then removes the entry at this position. If it is the stored
            // current device, its network is dropped first, while NetID still identifies it, and
            // the stored device is cleared.
            deleteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (!deleteDialogShown) {
                        AlertDialog deleteDeviceDialog = new AlertDialog.Builder(context)
                                .setMessage("Are you sure you want to delete this device?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Log.d(TAG, "CurrentHD100SSID: " + getCurrentHD100SSID());
                                        Log.d(TAG, "deviceDetailsList.get(" + position + ").getSsid() " + deviceDetailsList.get(position).getSsid());
                                        deleteDialogShown = false;

                                        if (getCurrentHD100SSID().equals(deviceDetailsList.get(position).getSsid())) {
                                            disconnectWifi();
                                            setCurrentHD100WithNetID("", "", "", -1);
                                        }

                                        deviceDetailsList.remove(position);
                                        saveDeviceDetailsList();

                                        // Once the last device is gone, the stored profile fields
                                        // and the selection are cleared, and
                                        // InternetAccessUtilities re-enables pre-configured
                                        // networks.
                                        if (deviceDetailsList.size() == 0) {
                                            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                                            prefsEditor.putString("Profile", "");
                                            prefsEditor.putString("SSID", "");
                                            prefsEditor.putString("Password", "");
                                            prefsEditor.apply();
                                            selectedHD100 = -1;
                                            internetAccessUtilities.enablePreConfiguredNetworks();
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        deleteDialogShown = false;
                                    }
                                })
                                .create();
                        deleteDeviceDialog.setCanceledOnTouchOutside(false);
                        deleteDeviceDialog.show();

                        deleteDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                deleteDialogShown = false;
                            }
                        });

                        deleteDialogShown =true;

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            // Highlights No, the negative button, on Ice Cream Sandwich and later;
                            // getButton only returns a button once the dialog is shown, hence this
                            // comes after show().
                            deleteDeviceDialog.getButton(Dialog.BUTTON_NEGATIVE).setBackgroundColor(context.getResources().getColor(R.color.pressed_orange));
                        }
                    }
                }
            });

            return v;
        }
    }
}
