package com.ixroria.hd100client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows app name and version and opens the EULA or privacy page in a browser, first moving off the
 * HD 100 WiFi when no other route to the internet is available.
 */
public class AboutActivity extends Activity {

    // Set up the fields and views for the Activity
    private static String TAG = AboutActivity.class.getName();

    private View switchingWifiStatusDialogView;

    private BroadcastReceiver wifiConnectionStatusReceiver = null;

    private AlertDialog switchingWifiStatusDialog = null;
    /**
     * Set by the dialog's Cancel button so the connected callback won't open the browser after the
     * user gave up; reset each time the dialog is shown.
     */
    private Boolean cancelSwitchingWifi = false;

    /**
     * Holds the URL to open once internet is reached; cleared in onPause and after a failed scan,
     * so a late callback with an empty URL does nothing.
     */
    private String urlString = "";

    private InternetAccessUtilities internetAccess = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up the click actions for the EULA and privacy policy links
        setContentView(R.layout.activity_about);

        findViewById(R.id.eulaTextView).setOnClickListener(eulaTextViewClickListener);
        findViewById(R.id.privacyPolicyTextView).setOnClickListener(privacyPolicyTextViewClickListener);

        // Inflated once and reused by every switching dialog, which is why each dismiss or cancel
        // must detach it from its old parent.
        switchingWifiStatusDialogView = getLayoutInflater().inflate(R.layout.switching_wifi_status_dialog, null);

        // Get App Name and Version dynamically and add to display
        Log.d(TAG, "PackageName: "+getPackageName());

        internetAccess = new InternetAccessUtilities(this);

        // Versioning information retrieval
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Could not get PackageInfo in order to retrieve versionName");
        }
        TextView appNameVersion = (TextView)findViewById(R.id.appNameTextView);
        // info stays null if the package lookup fails, and this line would then throw a
        // NullPointerException.
        appNameVersion.setText(appNameVersion.getText() + getString(R.string.app_name) + " v" + info.versionName);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Save this activity as the last activity.
        // Used to determine if the app is on the currently displayed activity
        // Specifically used in onPause and onStop lifecycle events
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastActivity", getClass().getName());
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Scan and connection receivers run only while the activity is in the foreground; onPause
        // turns them off again.
        internetAccess.enableWifiScan();
        internetAccess.enableWifiConnectionStatusReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        internetAccess.disableWifiScan();
        internetAccess.disableWifiConnectionStatusReceiver();
        urlString = "";
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Disconnect from the HD 100 Wifi if this activity is still the last one shown,
        // meaning the app is no longer being displayed
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        Log.d(TAG, "LastActivity: "+prefs.getString("LastActivity", "")+"  Current Activity: "+getClass().getName());
        // Only the activity that last ran onStart matches here, so moving between app screens
        // never triggers a WiFi switch; the switch happens only when the app leaves the screen.
        if(prefs.getString("LastActivity", "").equals(getClass().getName())){
            InternetAccessUtilities util = new InternetAccessUtilities(this);
            util.switchAwayFromHD100Wifi();
        }
    }


    // Click listener
    View.OnClickListener eulaTextViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            urlString = "http://www.example-maps.example/legal/doc/hd-100-client-ios-eula";
            showBrowser();
        }
    };


    // Click listener
    View.OnClickListener privacyPolicyTextViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            urlString = "http://www.example-maps.example/privacy";
            showBrowser();
        }
    };


    /**
     * Opens urlString right away when it is reachable; otherwise shows the switching dialog and
     * defers the browser to the connected callback.
     */
    private void showBrowser() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() "+wifiManager.getConnectionInfo().getSSID());

        internetAccess.setRunWhenInternetConnected(new Runnable() {
            @Override
            public void run() {
                // Skips the launch if the URL was cleared or the user cancelled while the switch
                // was in progress.
                if(!urlString.isEmpty() && !cancelSwitchingWifi){
                    dismissSwitchingWifiStatusDialog();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    startActivity(browserIntent);
                }
            }
        });

        internetAccess.setRunWhenScanComplete(new Runnable() {
            @Override
            public void run() {
                // This will cover system switching over from cellular to wifi
                // and back to cellular based on the previous network with least priority
                // if scanning is attempted when not connected to wifi and the mobile network
                // cannot be used
                if (switchingWifiStatusDialog != null) {
                    // A finished scan while the dialog is up with no known WiFi in range means the
                    // switch cannot succeed, so the dialog is closed and the pending URL dropped.
                    if(switchingWifiStatusDialog.isShowing() && !internetAccess.isKnownWiFiAvailable()){
                        dismissSwitchingWifiStatusDialog();
                        urlString = "";
                        Dialogs dialog = new Dialogs(AboutActivity.this);
                        dialog.displayAlertDialog("Alert", "Please enable Mobile Data or move into the vicinity of known WiFi Access Point.", "OK", null);
                    }
                }
            }
        });

        Log.d(TAG, "WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState()) "+ WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState()));
        Log.d(TAG, "wifiManager.getConnectionInfo().getSupplicantState() "+ wifiManager.getConnectionInfo().getSupplicantState());

        // With mobile data off, an empty or missing SSID, an SSID containing "HD100", or an
        // incomplete supplicant handshake all mean there is no usable internet, so a WiFi switch
        // is needed first.
        if(!internetAccess.checkMobileDataEnabled() && (
            wifiManager.getConnectionInfo().getSSID() == null
            || wifiManager.getConnectionInfo().getSSID().isEmpty()
            || wifiManager.getConnectionInfo().getSSID().indexOf("HD100") != -1
            || wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED)
        ){
            showSwitchingWifiStatusDialog();
            InternetAccessUtilities util = new InternetAccessUtilities(this);
            util.switchAwayFromHD100Wifi();
        }else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(browserIntent);
        }
    }


    /**
     * Each call builds a new dialog around the shared view and clears any earlier cancel flag.
     */
    private void showSwitchingWifiStatusDialog(){
        cancelSwitchingWifi = false;

        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelSwitchingWifiStatusDialog();
            }
        };

        switchingWifiStatusDialog = new AlertDialog.Builder(this)
                .setView(switchingWifiStatusDialogView)
                .setNegativeButton("Cancel", cancelButtonListener)
                .create();

        switchingWifiStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Required to prevent exception: "The specified child already has a parent. You must call removeView() on the child's parent first."
                if(switchingWifiStatusDialogView.getParent() != null){
                    ((ViewGroup)switchingWifiStatusDialogView.getParent()).removeView(switchingWifiStatusDialogView);
                }
            }
        });

        // The back key cancels the switch as the Cancel button does; a touch outside does nothing.
        switchingWifiStatusDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelSwitchingWifi = true;
            }
        });
        switchingWifiStatusDialog.setCanceledOnTouchOutside(false);
        switchingWifiStatusDialog.show();
    }


    private void cancelSwitchingWifiStatusDialog() {
        Log.d(TAG, "Canceled!");
        cancelSwitchingWifi = true;

        // Required to prevent exception: "The specified child already has a parent. You must call removeView() on the child's parent first."
        ((ViewGroup)switchingWifiStatusDialogView.getParent()).removeView(switchingWifiStatusDialogView);
    }


    private void dismissSwitchingWifiStatusDialog(){
        if(switchingWifiStatusDialog != null) {
            switchingWifiStatusDialog.dismiss();
        }
    }


}
