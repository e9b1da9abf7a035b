/*
 * Watches Wi-Fi and connectivity for a Context and reports through two Runnable callbacks.
 * enableWifiScan turns Wi-Fi on and starts a timer that requests a scan every five seconds. Each
 * tick registers a scan receiver that removes itself on the first results, fills knownWiFiList
 * with saved networks that are in range, and runs the scan-complete callback. A separate receiver
 * for network state changes runs the internet-connected callback one second after Wi-Fi reports
 * CONNECTED. The field wifiManager is set only in enableWifiScan, and both receivers read it, so
 * enableWifiScan must run first.
 */
package com.ixroria.hd100client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InternetAccessUtilities {

	private static String TAG = InternetAccessUtilities.class.getName();
	private String urlString;
	private Activity currentActivity;
	final private long WIFI_SCAN_TIME_INTERVAL = 5000;
	/**
	 * Non-null only while scanning is enabled; timer ticks read it under the instance lock to
	 * learn whether disableWifiScan has run.
	 */
	private Timer wifiScanTimer;
	private List<ScanResult> results;
	private View switchingWifiStatusDialogView;
	private AlertDialog switchingWifiStatusDialog = null;
	private Boolean cancelSwitchingWifi = false;
	private WifiManager wifiManager = null;
	private BroadcastReceiver wifiScanReceiver = null;
	private BroadcastReceiver wifiConnectionStatusReceiver = null;
	private BroadcastReceiver wifiStateChangedBroadcastReceiver = null;
	private ArrayList<String> wifiList = new ArrayList<String>();
	/**
	 * Replaced by a new list on each scan result; holds saved SSIDs in their stored, quoted form
	 * and is read by isKnownWiFiAvailable.
	 */
	private ArrayList<String> knownWiFiList = new ArrayList<String>();
	/**
	 * Every receiver registers on this context, so every unregister must use it too.
	 */
	private Context context = null;
	private Runnable runWhenScanComplete = null;
	private Runnable runWhenInternetConnected = null;

	public InternetAccessUtilities(Context context) {
		// Only stores the context; the Wi-Fi service is fetched later, in enableWifiScan.
		this.context = context;
	}

	public void setCurrenctActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public void setURLString(String urlString) {
		this.urlString = urlString;
	}

	public void setSwitchingWifiStatusDialogView(View view) {
		switchingWifiStatusDialogView = view;
	}

	public void enableWifiScan() {
		Log.d(TAG, "enableWifiScan()");
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		wifiScanTimer = new Timer();
		// Delay 0 makes the first scan request run at once, then one runs every
		// WIFI_SCAN_TIME_INTERVAL ms on the Timer's own thread.
		wifiScanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A tick that disableWifiScan overtook registers nothing
				synchronized (InternetAccessUtilities.this) {
					if (wifiScanTimer == null) {
						return;
					}
					Log.d(TAG, "Requesting WiFi scan");
					// The receiver removes itself when results arrive, so each tick registers it
					// again; if it is still registered, nothing new is registered, so at most one
					// is live.
					registerWifiScanReceiver();
					// The scan starts only after registration, so the results broadcast has a
					// receiver waiting for it.
					wifiManager.startScan();
				}
			}
		}, 0, WIFI_SCAN_TIME_INTERVAL);
	}

	/**
	 * Cancels the timer before unregistering; a tick already running waits for this, then
	 * registers nothing, so no further receiver is registered.
	 */
	public synchronized void disableWifiScan() {
		Log.d(TAG, "disableWifiScan()");
		if (wifiScanTimer != null) {
			wifiScanTimer.cancel();
			wifiScanTimer.purge();
			wifiScanTimer = null;
		}
		// Also removes a receiver still waiting for results from the last tick.
		disableWifiScanReceiver();
	}

	private void registerWifiScanReceiver() {
		Log.d(TAG, "registerWifiScanReceiver()");
		if (wifiScanReceiver == null) {
			Log.d(TAG, "registered wiFiScanReceiver");
			wifiScanReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					if (wifiScanReceiver != null) {
						// Unregistering first clears the field, so the next timer tick registers a
						// fresh receiver for the next scan.
						disableWifiScanReceiver();
						results = wifiManager.getScanResults();
						if (results != null) {
							// A fresh list drops matches from the previous scan; when
							// getScanResults is null, the old list stays and no callback runs.
							knownWiFiList = new ArrayList<String>();
							List<WifiConfiguration> configuredWiFiList = wifiManager.getConfiguredNetworks();
							if (configuredWiFiList != null) {
								for (ScanResult result : results) {
									for (WifiConfiguration wifiConfig : configuredWiFiList) {
										Log.d(TAG, "Compare SSID:  " + wifiConfig.SSID.replaceAll("^\"|\"$", "") + "  " + result.SSID);
										// The regex strips one leading and one trailing double
										// quote from the saved SSID, so a stored "\"Home\""
										// compares as Home against the scan result's Home.
										if (wifiConfig.SSID.replaceAll("^\"|\"$", "").equals(result.SSID)) {
											Log.d(TAG, "Known Wifi available: " + wifiConfig.SSID);
											// One entry is added per matching scan result, so an
											// SSID seen from two access points is added twice.
											knownWiFiList.add(wifiConfig.SSID);
										}
									}
								}
							}
							// Runs even when the saved network list is null, in which case
							// knownWiFiList stays empty.
							runWhenScanComplete();
						}
					}
				}
			};
			context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
	}

	public void setRunWhenScanComplete(Runnable runMe) {
		this.runWhenScanComplete = runMe;
	}

	private void runWhenScanComplete() {
		if (this.runWhenScanComplete != null) {
			this.runWhenScanComplete.run();
		}
	}

	public void setRunWhenInternetConnected(Runnable runMe) {
		this.runWhenInternetConnected = runMe;
	}

	private void runWhenInternetConnected() {
		if (this.runWhenInternetConnected != null) {
			this.runWhenInternetConnected.run();
		}
	}

	public void disableWifiScanReceiver() {
		// Calling it again does nothing; clearing the field lets registerWifiScanReceiver create a
		// new receiver.
		if (wifiScanReceiver != null) {
			context.unregisterReceiver(wifiScanReceiver);
			wifiScanReceiver = null;
		}
	}

	public void enableWifiConnectionStatusReceiver() {
		IntentFilter wifiConnectionIntentFilter = new IntentFilter();
		wifiConnectionIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		wifiConnectionStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				Log.d(TAG, "Intent action: " + intent.getAction());
				if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
					SupplicantState supState;
					supState = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED);
					NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(supState);
					Log.d(TAG, "State: " + state.name());
				}
				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || intent.getAction().equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
					Log.d(TAG, "Network state / id changed");
					NetworkInfo nwInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (nwInfo != null) {
						Log.d(TAG, "NetworkInfo State: " + nwInfo.getState() + "  Detailed State: " + nwInfo.getDetailedState());
						// The callback is scheduled only when both the coarse and the detailed
						// state are CONNECTED.
						if (nwInfo.getState().equals(NetworkInfo.State.CONNECTED) && nwInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)) {
							// Report the connection one second after it is
							// shown as connected.
							Log.d(TAG, "wifiManager.getConnectionInfo().getIpAddress() " + wifiManager.getConnectionInfo().getIpAddress());
							// A new one-shot timer is made for each CONNECTED broadcast, and the
							// callback runs on that timer's thread, not the main thread.
							Timer timeoutTimer = new Timer();
							timeoutTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									runWhenInternetConnected();
									// Cancelling after the single run ends the timer's background
									// thread.
									timeoutTimer.cancel();
								}
							}, 1000);
						} else if (nwInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
							Log.d(TAG, "Network Info Detailed State: " + nwInfo.getDetailedState().name());
						}
					}
				}
			}
		};
		context.registerReceiver(wifiConnectionStatusReceiver, wifiConnectionIntentFilter);
		Log.d(TAG, "hd100ConnectionStatusReceiver registered");
	}

	public void disableWifiConnectionStatusReceiver() {
		// The null check turns a second call into a no-op.
		if (wifiConnectionStatusReceiver != null) {
			Log.d(TAG, "unregisterReceiver hd100ConnectionStatusReceiver");
			context.unregisterReceiver(wifiConnectionStatusReceiver);
			wifiConnectionStatusReceiver = null;
			Log.d(TAG, "unregisterReceiver hd100ConnectionStatusReceiver - DONE");
		}
	}

	public boolean isKnownWiFiAvailable() {
		Log.d(TAG, "knownWiFiList.size() " + knownWiFiList.size());
		// False until a scan completes with at least one saved network in range.
		return (knownWiFiList.size() > 0) ? true : false;

	}

	/**
	 * Returns true only when mobile data is available and its setting is on; any exception,
	 * including a null NetworkInfo on a device without mobile data, ends in false.
	 */
	public boolean checkMobileDataEnabled() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		try {
			Log.d(TAG, "mobile.isAvailable() " + mobile.isAvailable());
			Log.d(TAG, "mobile.isConnected() " + mobile.isConnected());
			Log.d(TAG, "mobile.isConnectedOrConnecting() " + mobile.isConnectedOrConnecting());
			Log.d(TAG, "mobile.isFailover() " + mobile.isFailover());
			Log.d(TAG, "mobile.isRoaming() " + mobile.isRoaming());

			Class<?> cmClass = Class.forName(cm.getClass().getName());
			Method method;

			// getDeclaredMethod finds only methods declared on the manager's own runtime class,
			// not inherited ones.
			method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			boolean mobileDataEnabled = (Boolean) method.invoke(cm);

			Log.d(TAG, "mobileDataEnabled " + mobileDataEnabled);

			if (mobile.isAvailable()) {
				if (mobileDataEnabled) {
					return true; // Mobile is available and enabled
				}
			}

			return false; // Mobile not available or disabled
		} catch (Exception e) {
			// Private API not accessible
		}

		return false;
	}

	protected void switchAwayFromHD100Wifi() {
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// This local manager shadows the field, so this method works even if enableWifiScan never
		// ran.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		Log.d(TAG, "wifiManager.isWifiEnabled() " + wifiManager.isWifiEnabled());
		Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() >" + wifiManager.getConnectionInfo().getSSID() + "<");
		Log.d(TAG, "prefs.getInt(\"NetID\", -1): " + prefs.getInt("NetID", -1));

		// The HD100 cleanup branch runs only when the hotspot option is off and either NetID is
		// saved or the current SSID contains HD100-; for example NetID -1 with SSID "\"HD100-A1\""
		// takes it. The key hostspotCheckBox must match the one SettingsActivity writes.
		if (((prefs.getInt("NetID", -1) == -1) && ((wifiManager.getConnectionInfo().getSSID() == null) || !wifiManager.getConnectionInfo().getSSID().contains("HD100-"))) || prefs.getBoolean("hostspotCheckBox", false)) {
			// Not switched to an HD100 network, or the hotspot option is
			// set: only enable pre-configured networks when no SSID is
			// connected.
			if (wifiManager.isWifiEnabled() && ((wifiManager.getConnectionInfo().getSSID() == null) || wifiManager.getConnectionInfo().getSSID().isEmpty())) {
				Log.d(TAG, "SSID is null or empty");
				enablePreConfiguredNetworks();
			}
		} else {
			// The HD100 is only temporarily connected, so remove its
			// networks and revert to the pre-configured ones.
			List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
			if (wifiConfigurationList != null) { // Sometimes it returns NULL
				Log.d(TAG, "wifiConfigurationList.size(): " + wifiConfigurationList.size());
				// The null check repeats on each pass because the list is re-read inside the loop.
				for (int i = 0; wifiConfigurationList != null && i < wifiConfigurationList.size(); i++) {
					WifiConfiguration wifiConfig = wifiConfigurationList.get(i);
					Log.d(TAG, "wifiConfig.SSID: " + wifiConfig.SSID);
					// This matches HD100 anywhere in the quoted SSID, so "\"MyHD100\"" is removed
					// as well.
					if (wifiConfig.SSID.indexOf("HD100") != -1) {
						Log.d(TAG, "Removing " + wifiConfig.SSID);
						wifiManager.removeNetwork(wifiConfig.networkId);
						wifiManager.saveConfiguration();
						// removeNetwork shifts the list, so it is re-read and the scan restarts from
						// its first entry: i is set to -1 and the loop's i++ brings it to 0.
						wifiConfigurationList = wifiManager.getConfiguredNetworks(); // Re-read the list after a removal.
						i = -1;
						Log.d(TAG, "Retrieving the wifiConfigurationList again.");
					}
				}
				// The remaining saved networks are re-enabled only when the list was readable.
				enablePreConfiguredNetworks();
			}
			// Reset Net ID back to original state (-1)
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// NetID is reset even when the saved network list came back null.
			prefsEditor.putInt("NetID", -1);
			prefsEditor.apply();
		}
	}

	public static void extractSchemeURIFromURL(String url, StringBuilder scheme, StringBuilder uri) {
		Log.d(TAG, "extractSchemeURIFromURL: " + url);

		if ((url != null) && (url.length() > 0)) {
			scheme.append(url.substring(0, url.indexOf(":")));
			uri.append(url.substring(url.indexOf("//") + 2, url.length()));
		} else {
			// Appending empty strings leaves the builders as they were.
			scheme.append("");
			uri.append("");
		}
	}

	public void enablePreConfiguredNetworks() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
		// Passing false to enableNetwork leaves other networks enabled, so the system can choose
		// any of them. Sometimes the list is NULL.
		for (int i = 0; wifiConfigurationList != null && i < wifiConfigurationList.size(); i++) { // Enable pre-configured networks.
			Log.d(TAG, "wifiConfigurationList.get(" + i + ")" + String.valueOf(wifiConfigurationList.get(i)));
			// Each network id comes from the list just read, and the configuration is saved after
			// every enable.
			wifiManager.enableNetwork(wifiConfigurationList.get(i).networkId, false);
			wifiManager.saveConfiguration();
		}
	}

}
