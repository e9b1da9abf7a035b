/*
 * Startup screen that turns Wi-Fi on, waits for one scan and collects visible SSIDs containing
 * HD100- into wifiArray, passed to DevicesActivity as the wifiArray extra. DevicesActivity starts
 * by one of two paths: the first scan result starts IntentLauncher, which waits SLEEP_TIME
 * seconds, or a timer fires after TIMEOUT seconds with whatever wifiArray holds. The scan receiver
 * cancels that timer, onDestroy cancels it and removes both receivers, and onResume closes the
 * screen when it returns to the foreground.
 */
package com.ixroria.hd100client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

 	private static String TAG = SplashActivity.class.getName();
 	/**
 	 * Seconds IntentLauncher waits before starting DevicesActivity; 1 gives 1000 ms.
 	 */
 	private static long SLEEP_TIME    = 1;
 	// Seconds to wait for scan results before moving on anyway.
 	private static long TIMEOUT = 10;
	private final String HD100_DEFAULT_PREFIX = "HD100-";
    private List<ScanResult> results;
    /**
     * Starts empty, so the timeout path passes an empty array, not null.
     */
    private String[] wifiArray = new String[0];
    private WifiManager wifi;
	/**
	 * Set on the first scan broadcast, so later ones are ignored.
	 */
	private Boolean wifiScanReceived = false;

	private BroadcastReceiver wifiScanReceiver = null;
	private BroadcastReceiver wifiStateReceiver = null;

	private Boolean firstVisit = true;
	private Timer timeoutTimer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		Display display = getWindowManager().getDefaultDisplay();

		Log.i(TAG, "Display size ( " + display.getWidth() + " , " + display.getHeight() + " ) ");
		Log.i(TAG, "Android version " + Build.VERSION.SDK_INT);

		SharedPreferences appPrefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
		appPrefsEditor.putBoolean("AppJustStarted", true);
		appPrefsEditor.apply();

		LinearLayout ll = (LinearLayout) findViewById(R.id.fullscreen_layout);
		ll.post(new Runnable() {
			@Override
			public void run() {
				final Window win = getWindow();
				Rect rect = new Rect();
				win.getDecorView().getWindowVisibleDisplayFrame(rect);
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					getResources().getDimensionPixelSize(resourceId);
				}
				win.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			}
		});

		Log.i(TAG, "onCreate");

		startScanForHD100();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "First visit: " + firstVisit);
		// The first resume after create only clears firstVisit; a later resume, such as coming
		// back from DevicesActivity, finishes the splash.
		if (!firstVisit) {
			finish();
		} else {
			firstVisit = false;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash that is gone neither waits for the scan nor opens the devices screen
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		// Each unregister has its own try, so a failure on the first does not skip the second.
		try {
			unregisterReceiver(wifiStateReceiver);
		} catch (IllegalArgumentException iae) {
			// It unregistered itself once Wi-Fi was enabled
		}
		try {
			unregisterReceiver(wifiScanReceiver);
		} catch (IllegalArgumentException iae) {
			// It unregistered itself on the first scan
		}
	}

	void startScanForHD100() {
		// Both receivers are built before registration; they read wifi, which is set further down
		// before any registration.
		wifiStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				Log.d(TAG, "Wifi STATE Receiver called");
				// WIFI_STATE_CHANGED_ACTION is sticky, so registering delivers the current state
				// at once; if Wi-Fi is already on, the scan starts right away, and after that the
				// receiver removes itself.
				if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					wifi.startScan();
					SplashActivity.this.unregisterReceiver(wifiStateReceiver);
				}
			}
		};

		wifiScanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				Log.d(TAG, "Wifi SCAN Receiver called");
				if (!wifiScanReceived) {
					// Cancelling the timer keeps the timeout path from also opening
					// DevicesActivity.
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
					}
					wifiScanReceived = true;
					results = wifi.getScanResults();
					ArrayList<String> wifiList = new ArrayList<String>();
					for (ScanResult result : results) {
						// Matches HD100- anywhere in the SSID, so "HD100-0A3" is kept and "Home"
						// is dropped.
						if (result.SSID.indexOf("HD100-") != -1) {
							wifiList.add(result.SSID);
						}
					}
					wifiArray = new String[wifiList.size()];
					wifiList.toArray(wifiArray);
					Log.i(TAG, "Received scan results! " + results.size() + " devices.");
					Log.i(TAG, "wiFiArray.length " + wifiArray.length);
					// After this, the unregister in onDestroy throws, and its catch absorbs that.
					unregisterReceiver(wifiScanReceiver);
					// The delay and the launch run on a separate thread, leaving the main thread
					// free.
					IntentLauncher launcher = new IntentLauncher();
					launcher.start();
				}
			}
		};

		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifi.isWifiEnabled()) {
			wifi.setWifiEnabled(true);
		}

		this.registerReceiver(this.wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		this.registerReceiver(this.wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		Log.i(TAG, "registered Receiver wiFiScanReceiver");

		// Move on to the devices screen even when no scan results arrive.
		timeoutTimer = new Timer();
		// This runs on the timer's thread; each unregister has its own try because either receiver
		// may already have removed itself.
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (wifiStateReceiver != null) {
						unregisterReceiver(wifiStateReceiver);
					}
				} catch (IllegalArgumentException iae) {
				}
				try {
					if (wifiScanReceiver != null) {
						unregisterReceiver(wifiScanReceiver);
					}
				} catch (IllegalArgumentException iag) {

				}
				// Since a scan result cancels this timer, wifiArray here is normally still the
				// initial empty array.
				Intent devicesActivityIntent = new Intent(SplashActivity.this, DevicesActivity.class);
				devicesActivityIntent.putExtra("wifiArray", wifiArray);
				startActivity(devicesActivityIntent);
			}
		}, TIMEOUT * 1000);
	}

	/**
	 * Starts the devices activity once the scan completed.
	 * 
	 */
	private class IntentLauncher extends Thread {
		/**
		 * Sleep for some time and then start the new activity.
		 */
		@Override
		public void run() {
			try {
				// SLEEP_TIME is in seconds; 1 becomes 1000 ms.
				Thread.sleep(SLEEP_TIME * 1000);
			} catch (Exception e) {
				// An interrupted sleep is only logged, and the launch still goes ahead.
				Log.e(TAG, e.getMessage());
			}

			Intent devicesActivityIntent = new Intent(SplashActivity.this, DevicesActivity.class);
			devicesActivityIntent.putExtra("wifiArray", wifiArray);
			startActivity(devicesActivityIntent);
		}
	}

}
