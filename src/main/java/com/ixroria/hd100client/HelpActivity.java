/*
 * Runs a help screen offering a bundled PDF user manual and a support web link. onCreate copies
 * the manual from assets to external storage on a background thread, and the manual button opens
 * that copy through a file URI in any installed PDF viewer. The support link stores a URL and
 * opens it at once if mobile data is on or Wi-Fi is connected to a network whose SSID lacks
 * "HD100". Otherwise it shows a cancellable status dialog and asks InternetAccessUtilities to
 * leave HD100 Wi-Fi, and the callback set in onResume opens the URL once internet is reached.
 * onStart records this class as the last activity, and onStop leaves HD100 Wi-Fi only if no other
 * activity has since overwritten that record.
 */
package com.ixroria.hd100client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HelpActivity extends Activity {

    // Debug TAG
    private String TAG = HelpActivity.class.getName();

    /**
     * Null whenever no receiver is registered; disableWifiConnectionStatusReceiver relies on this.
     */
    private BroadcastReceiver wifiConnectionStatusReceiver = null;

    /**
     * Inflated once in onCreate and given to every status dialog. It is detached on dismiss so the
     * next dialog can take it.
     */
    private View switchingWifiStatusDialogView;
    /**
     * Stays null until the first Wi-Fi switch, so dismissSwitchingWifiStatusDialog checks it.
     */
    private AlertDialog switchingWifiStatusDialog = null;
    /**
     * Reset to false each time the status dialog opens and set by Cancel. Both connection
     * callbacks skip opening the browser while it is true.
     */
    private Boolean cancelSwitchingWifi = false;
    /**
     * An empty string means no page is waiting to open. It is set by the support link, and cleared
     * in onPause and when no known Wi-Fi is found.
     */
    private String urlString = "";
    private InternetAccessUtilities internetAccess = null;

    private String pdfSourcePath = "HD_100_User_Manual.pdf";
    /**
     * Destination at the root of external storage. The manual button builds its file URI from this
     * same path.
     */
    private String pdfPublicPath = Environment.getExternalStorageDirectory().getPath() + "/" + "HD_100_User_Manual.pdf";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The click listeners below are fields initialised before onCreate runs, so they can be
        // attached here.
        setContentView(R.layout.activity_help);

        Log.d(TAG, "onCreate()");

        findViewById(R.id.userManualButton).setOnClickListener(userManualButtonClickListener);
        findViewById(R.id.supportLinkTextView).setOnClickListener(supportLinkClickListener);

        switchingWifiStatusDialogView = getLayoutInflater().inflate(R.layout.switching_wifi_status_dialog, null);

        // Copy user manual PDF to public directory to be found when launching PDF viewer
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Copying PDF to public location");
                copyPDFToPublicLocation();
            }
        })).start();

        // Created here and used in onResume, onPause and showBrowser, so those calls need onCreate
        // to have run.
        internetAccess = new InternetAccessUtilities(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart()");

        // Stores this class name under "LastActivity" in preferences named after the app. onStop
        // compares against it.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastActivity", this.getClass().getName());
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        // Scanning and the connection receiver run only between onResume and onPause, so their
        // callbacks fire only while the screen is in front.
        internetAccess.enableWifiScan();
        // Fires on internet connection and opens the pending URL unless it is empty or the user
        // cancelled.
        internetAccess.setRunWhenInternetConnected(new Runnable() {
            @Override
            public void run() {
                // Auto-open which ever URL is in the url string variable
                if (!urlString.isEmpty() && !cancelSwitchingWifi)
                {
                    dismissSwitchingWifiStatusDialog();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    startActivity(browserIntent);
                }
            }
        });

        // Watch the Wifi connection status
        internetAccess.enableWifiConnectionStatusReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause()");

        // Stops the work started in onResume.
        internetAccess.disableWifiScan();
        internetAccess.disableWifiConnectionStatusReceiver();

        // Reset the URL string so that a later connection doesn't open the
        // web page while this activity isn't running
        urlString = "";
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "onStop()");

        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

        // Logs the stored and current names that the check below compares.
        Log.d(TAG, "LastActivity: " + prefs.getString("LastActivity", "") + "  Current Activity: " + this.getClass().getName());

        // Switch away from HD100 wifi only if this activity was the last one started
        if (prefs.getString("LastActivity", "").equals(this.getClass().getName())) {
            // A separate instance from the internetAccess field is used for the switch.
            InternetAccessUtilities util = new InternetAccessUtilities(this);
            util.switchAwayFromHD100Wifi();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");
    }


    /**
     * Registers a receiver for Wi-Fi network ID and state changes. On CONNECTED it opens the
     * pending URL under the same conditions as the onResume callback.
     */
    private void enableWifiConnectionStatusReceiver() {
        IntentFilter wifiConnectionIntentFilter = new IntentFilter();
        wifiConnectionIntentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
        wifiConnectionIntentFilter.addAction("android.net.wifi.STATE_CHANGE");

        wifiConnectionStatusReceiver = new BroadcastReceiver() {

            private static final String TAG = "wifiConnectionStatusReceiver";

            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d(TAG, "Intent action: " + intent.getAction());

                if(intent.getAction().equals("android.net.wifi.supplicant.CONNECTION_CHANGE"))
                {
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf((SupplicantState)
                            intent.getParcelableExtra("connected"));

                    Log.d(TAG, "State: " + state.name());
                }

                if(intent.getAction().equals("android.net.wifi.STATE_CHANGE") || intent.getAction().equals("android.net.wifi.NETWORK_IDS_CHANGED")) {

                    Log.d(TAG, "Network state / id changed");

                    // Reads the network state that comes with the STATE_CHANGE broadcast.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    // The network info may be missing; check before reading its state
                    if (networkInfo != null) {

                        // Only a connected state acts. Connecting and disconnecting are ignored,
                        // and a disconnected state is only logged.
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {

                            // Auto-open which ever URL is in the url string variable
                            if (!urlString.isEmpty() && !cancelSwitchingWifi)
                            {
                                dismissSwitchingWifiStatusDialog();
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                                startActivity(browserIntent);
                            }
                        }
                        else if( networkInfo.getState().equals(NetworkInfo.State.CONNECTING)) {

                        }
                        else if( networkInfo.getState().equals(NetworkInfo.State.DISCONNECTING)) {

                        }
                        else if( networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                            Log.d(TAG, "Network Info Detailed State: " + networkInfo.getDetailedState().name());
                        }
                    }
                }
            }
        } ;

        // The receiver is kept in a field so it can be unregistered later.
        registerReceiver(wifiConnectionStatusReceiver, wifiConnectionIntentFilter);

        Log.d(TAG, "hd100ConnectionStatusReceiver registered");
    }

    private void disableWifiConnectionStatusReceiver() {
        // Once unregistered the field is null, so a repeated call does nothing.
        if (wifiConnectionStatusReceiver != null) {
            Log.d(TAG, "unregisterReceiver hd100ConnectionStatusReceiver");
            unregisterReceiver(wifiConnectionStatusReceiver);
            wifiConnectionStatusReceiver = null;
            Log.d(TAG, "unregisterReceiver hd100ConnectionStatusReceiver - DONE");
        }
    }

    /**
     * Opens urlString in a browser if an internet route looks ready, and otherwise starts moving
     * off HD100 Wi-Fi.
     */
    private void showBrowser() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        // Runs after a Wi-Fi scan but acts only while the status dialog is showing. If no known
        // network is in range it closes the dialog and drops the URL, so a later connection will
        // not open it.
        internetAccess.setRunWhenScanComplete(new Runnable() {
            public void run() {
                if (switchingWifiStatusDialog != null && switchingWifiStatusDialog.isShowing()) {
                    if (!internetAccess.isKnownWiFiAvailable()) {
                        dismissSwitchingWifiStatusDialog();
                        urlString = "";
                        new Dialogs(HelpActivity.this).displayAlertDialog("Alert",
                                "Please enable Mobile Data or move into the vicinity of known WiFi Access Point.",
                                "OK",
                                null);
                    }
                }
            }
        });

        // Goes direct if mobile data is on, or if Wi-Fi is fully associated to a non-empty SSID
        // without "HD100". For example, an SSID of "HD100_1" contains it and takes the switching
        // path.
        if (internetAccess.checkMobileDataEnabled()
                || (wifiManager.getConnectionInfo().getSSID() != null
                && !wifiManager.getConnectionInfo().getSSID().isEmpty()
                && wifiManager.getConnectionInfo().getSSID().indexOf("HD100") == -1
                && wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(browserIntent);
        } else {
            // The dialog opens before the switch begins, so Cancel is available while it runs.
            showSwitchingWifiStatusDialog();
            InternetAccessUtilities util = new InternetAccessUtilities(this);
            util.switchAwayFromHD100Wifi();
        }
    }

    private void showSwitchingWifiStatusDialog() {
        // Clears any earlier cancel so this attempt can open the URL.
        cancelSwitchingWifi = false;
        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                HelpActivity.this.cancelSwitchingWifiStatusDialog();
            }
        };

        switchingWifiStatusDialog = new AlertDialog.Builder(this)
                .setView(switchingWifiStatusDialogView)
                .setNegativeButton("Cancel", cancelButtonListener)
                .create();
        switchingWifiStatusDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Frees the shared view so the next showSwitchingWifiStatusDialog can attach it
                // again.
                if (switchingWifiStatusDialogView.getParent() != null) {
                    ((ViewGroup) switchingWifiStatusDialogView.getParent())
                            .removeView(switchingWifiStatusDialogView);
                }
            }
        });
        // Do not allow touches outside of the dialog to cancel it
        switchingWifiStatusDialog.setCanceledOnTouchOutside(false);
        switchingWifiStatusDialog.show();
    }

    private void cancelSwitchingWifiStatusDialog() {
        // Runs from the Cancel button, whose click also closes the dialog.
        Log.d(TAG, "Canceled!");
        // Both connection callbacks check this flag and will not open the browser after Cancel.
        cancelSwitchingWifi = true;
        ((ViewGroup)switchingWifiStatusDialogView.getParent()).removeView(switchingWifiStatusDialogView);
    }

    private void dismissSwitchingWifiStatusDialog() {
        // Null before the first switch attempt.
        if (switchingWifiStatusDialog != null)
        {
            switchingWifiStatusDialog.dismiss();
        }
    }

    private void copyPDFToPublicLocation() {
        AssetManager assetManager = getAssets();

        // List assets in folder
        try {
            // Lists the root asset folder only to log how many files it holds.
            String[] files = assetManager.list("");
            Log.d(TAG, "Number of asset files: "+files.length);
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }

        // Copy asset file to the root of external storage
        // Any exception during the copy is only logged
        try (InputStream in = assetManager.open(pdfSourcePath);
             OutputStream out = new FileOutputStream(pdfPublicPath)) {

            // Once the copy succeeds the PDF sits at pdfPublicPath, which the manual button reads.
            Log.d(TAG, "Copying....");
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            Log.d(TAG, "Closed in and out");

        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }


    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Only the bytes actually read are written,
     * so a final 300-byte chunk writes 300 bytes. The caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    /**
     * Opens the copied manual in an external PDF viewer.
     */
    View.OnClickListener userManualButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.d(TAG, "userManualButtonClickListener");

            Uri uri; // declare Uri object to link to the PDF file

            // declare intent for triggering another app's activity
            Intent target = new Intent(Intent.ACTION_VIEW);

            // set up the intent with the local file
            uri = Uri.parse( "file://" + pdfPublicPath );
            // The PDF MIME type lets the system choose a viewer. If none is installed,
            // startActivity throws ActivityNotFoundException and an alert is shown instead.
            target.setDataAndType(uri, "application/pdf");

            try {

                // initiate the transfer of control to the PDF reader
                startActivity(target);

            }
            catch(ActivityNotFoundException e) {
                (new Dialogs(HelpActivity.this)).displayAlertDialog("Error", "Please install a PDF viewer in order to view this manual.", "Dismiss", null);
            }
        }
    };

    /**
     * Stores the support URL and hands it to showBrowser, which opens it now or after the Wi-Fi
     * switch.
     */
    View.OnClickListener supportLinkClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            urlString = "http://www.vendor.example/support";
            showBrowser();
        }
    };
}
