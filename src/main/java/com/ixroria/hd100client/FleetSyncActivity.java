/*
 * Lets the user link the app to a fleet service account and keeps that fleet's Wi-Fi profiles in
 * sync with the profiles stored on the phone. A login runs a background HTTP request for the
 * account's data stores. Choosing a store (or having only one) runs a second request that returns
 * the fleet name and its profiles. Those profiles replace the fleet entries in the serialized
 * device list, and a count and timestamp are saved to shared preferences. When the phone sits on
 * the device's own network with mobile data off, each network step first waits for internet
 * through an InternetAccessUtilities callback. Shared preferences and the field-level flags carry
 * state between the dialogs, the listeners and the async tasks.
 */
package com.ixroria.hd100client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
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
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

/**
 * One screen that shows either a login form or a sync summary inside fleetContent. Which one
 * appears depends on whether a data store code is stored.
 */
public class FleetSyncActivity extends Activity {
	private final String TAG = FleetSyncActivity.class.getName();

	private FrameLayout settingsLayout;

	/**
	 * Inflated once in onCreate and reused as the content of a fresh AlertDialog each time a
	 * status dialog is shown. A View can have only one parent, so every cancel and dismiss path
	 * detaches it again before the next show attaches it.
	 */
	private View alertTitleMessageDialogView, alertMessageDialogView;
	private View connectingToFleetServiceStatusDialogView;
	private View retrievingFleetProfilesStatusDialogView;
	private View checkingFleetProfileUpdatesStatusDialogView;
	private AlertDialog checkingFleetProfileUpdatesStatusDialog;

	private View switchingWifiStatusDialogView;
	private AlertDialog switchingWifiStatusDialog = null;
	private AlertDialog connectingToFleetServiceStatusDialog = null;
	private AlertDialog retrievingFleetProfilesStatusDialog = null;
	/**
	 * Reset to false whenever the switching dialog is shown, and set true by its Cancel button or
	 * a back-key cancel. Each deferred internet callback checks it before going on.
	 */
	private Boolean cancelSwitchingWifi = false;
	/**
	 * Set by the forgot-password link and read by showBrowser and its deferred callback. onPause
	 * empties it, so a callback that fires after the user has left opens no browser.
	 */
	private String urlString = "";

	private Boolean alertDialogShown = false;
	private InternetAccessUtilities internetAccess = null;

	/**
	 * Every saved profile, both local and fleet, loaded from file in onCreate. Fleet entries are
	 * flagged with setFleet(true) and are replaced as a block on each sync.
	 */
	private ArrayList<DeviceDetails> deviceDetailsList;

	private View fleetConnectView;
	/**
	 * Each entry is one JSON string from the login response, split on '|'. Entry 0 carries the
	 * service's status text in field 1, and entries from 1 on are data stores as [code, name].
	 * fleetNameList holds only the names of entries 1 and up, so list position p maps to fleetList
	 * entry p+1.
	 */
	private ArrayList<String[]> fleetList = new ArrayList<String[]>();
	private ArrayList<String> fleetNameList = new ArrayList<String>();
	/**
	 * Profile entries from the GetAllProfiles response. updateProfilesList reads each entry as
	 * [profile name, SSID, Wi-Fi password].
	 */
	private ArrayList<String[]> fleetProfileDetailsList = new ArrayList<String[]>();

	private View fleetUpdateView;

	private ArrayAdapter<String> fleetNameListAdapter = null;
	/**
	 * Stays -1 until a data store is chosen. It then holds the tapped position in fleetNameList,
	 * or 0 when the single store is picked automatically.
	 */
	private int selectedFleet = -1;
	private AlertDialog fleetListDialog = null;
	private SharedPreferences appPrefs = null;

	/**
	 * Each flag is set false when its status dialog is shown and true by that dialog's Cancel
	 * button. The background task keeps running either way; onPostExecute only checks the flag to
	 * discard the result, then resets it.
	 */
	private boolean canceledConnectingToCSP = false;
	private boolean canceledRetrievingFleetProfiles = false;
	private boolean canceledCheckingFleetProfileUpdates = false;
	/**
	 * True only while a Check for Updates run is in progress. A failed profile download then keeps
	 * the data that was already synced. It is reset after every profile task.
	 */
	private boolean updateRequested = false;

	private final String SERVICE_DOWN_ERROR = "Unable to communicate with the Acme Fleet web portal. Please check your internet connection or try again in a few minutes.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fleet_sync);

		// A single instance whose Wi-Fi scan and status receiver are toggled by onResume and
		// onPause. Its runWhenInternetConnected callback drives the deferred steps below.
		internetAccess = new InternetAccessUtilities(this);

		alertTitleMessageDialogView = getLayoutInflater().inflate(R.layout.alert_title_message_dialog, null);
		alertMessageDialogView = getLayoutInflater().inflate(R.layout.alert_message_dialog, null);
		switchingWifiStatusDialogView = getLayoutInflater().inflate(R.layout.switching_wifi_status_dialog, null);
		connectingToFleetServiceStatusDialogView = getLayoutInflater().inflate(R.layout.connecting_to_portal_status_dialog, null);
		retrievingFleetProfilesStatusDialogView = getLayoutInflater().inflate(R.layout.retrieving_fleet_profiles_status_dialog, null);
		checkingFleetProfileUpdatesStatusDialogView = getLayoutInflater().inflate(R.layout.checking_fleet_profile_updates_status_dialog, null);

		// Holds the fleet state under keys such as DataStoreCode, DataStoreName, FleetName,
		// FleetLogin, FleetProfilesSyncCount and FleetUpdatedTimestamp.
		appPrefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

		// Loaded before either view is shown, so syncs and disconnects edit the list that is
		// already stored.
		deviceDetailsList = retrieveDeviceDetailsList();

		fleetConnectView = getLayoutInflater().inflate(R.layout.fleet_connect, null);
		fleetUpdateView = getLayoutInflater().inflate(R.layout.fleet_update, null);

		// Exactly one of fleetConnectView and fleetUpdateView is expected to sit in this
		// container. The view lookups below go through it.
		settingsLayout = (FrameLayout) findViewById(android.R.id.content).findViewById(R.id.fleetContent);

		// An empty DataStoreCode means no store has been chosen yet, including after
		// clearSyncedProfiles has run. In that case the login form is shown; otherwise the sync
		// summary is shown.
		if (appPrefs.getString("DataStoreCode", "").equals("")) {
			showFleetConnectView();
		} else {
			showFleetUpdateView();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the disable calls in onPause, so the scan and the receiver only run while
		// the screen is in the foreground.
		internetAccess.enableWifiScan();

		internetAccess.enableWifiConnectionStatusReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();

		internetAccess.disableWifiScan();

		internetAccess.disableWifiConnectionStatusReceiver();

		// Emptying the pending URL here makes a showBrowser callback that fires after the screen
		// leaves the foreground skip the browser.
		urlString = "";
	}

	@Override
	protected void onStop() {
		super.onStop();

		internetAccess.disableWifiScan();

		Log.d(TAG, "LastActivity: " + appPrefs.getString("LastActivity", "") + "  Current Activity: " + this.getClass().getName());

		// Stopping moves the phone off the device Wi-Fi only when the stored LastActivity
		// preference names this class. The preference is only read here.
		if (appPrefs.getString("LastActivity", "").equals(this.getClass().getName())) {
			InternetAccessUtilities util = new InternetAccessUtilities(this);
			util.switchAwayFromHD100Wifi();
		}
	}

	// Called by onCreate when no data store is set
	private void showFleetConnectView() {
		// The view is added before the listeners are bound, because the lookups search
		// settingsLayout and would miss a view that is not attached.
		settingsLayout.addView(fleetConnectView);

		TextView forgotPasswordLink = (TextView) settingsLayout.findViewById(R.id.forgotPasswordLink);
		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				urlString = "http://fleetportal.example/Account/ResetPasswordRequest";

				showBrowser();
			}
		});

		Button closeButton = (Button) settingsLayout.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button connectFleetButton = (Button) settingsLayout.findViewById(R.id.connectFleetButton);
		connectFleetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String loginEditText = ((EditText) settingsLayout.findViewById(R.id.loginField)).getText().toString();
				String passwordEditText = ((EditText) settingsLayout.findViewById(R.id.passwordField)).getText().toString();

				// Both fields only need a length above zero, so whitespace alone counts as filled
				// in.
				if (loginEditText.length() > 0 && passwordEditText.length() > 0) {
					connectFleet();
				} else {
					showLoginPasswordMissingErrorDialog();
				}
			}
		});
	}

	private void showConnectingToFleetServiceStatusDialog() {
		// Reset before showing, so a Cancel from an earlier login no longer suppresses this one.
		canceledConnectingToCSP = false;

		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Cancel only sets the flag. The HTTP task still finishes, and its onPostExecute
				// then skips all handling.
				canceledConnectingToCSP = true;
				
				((ViewGroup) connectingToFleetServiceStatusDialogView.getParent()).removeView(connectingToFleetServiceStatusDialogView);
			}
		};
		
		connectingToFleetServiceStatusDialog = new AlertDialog.Builder(FleetSyncActivity.this).setView(connectingToFleetServiceStatusDialogView).setNegativeButton("Cancel", cancelButtonListener).create();
		
		connectingToFleetServiceStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// The parent check is needed because the Cancel listener may already have detached
				// the view, and getParent() would then return null.
				if (connectingToFleetServiceStatusDialogView.getParent() != null) {
					((ViewGroup) connectingToFleetServiceStatusDialogView.getParent()).removeView(connectingToFleetServiceStatusDialogView);
				}
			}
		});
		
		// Tapping outside cannot close the dialog; only the Cancel button ends it early.
		connectingToFleetServiceStatusDialog.setCanceledOnTouchOutside(false);
		
		connectingToFleetServiceStatusDialog.show();
	}

	// Called by downloadFleetListAsyncTask.onPostExecute
	private void dismissConnectingToFleetServiceStatusDialog() {
		Log.d(TAG, "Canceled!");

		// Relies on handleLogin having created the dialog before the task started. The isShowing
		// guard turns a second call, such as the one from showFleetSelectionDialog after
		// onPostExecute already dismissed it, into a no-op.
		if (connectingToFleetServiceStatusDialog.isShowing())
		{
			connectingToFleetServiceStatusDialog.dismiss();
		}
	}

	// Called by downloadFleetListAsyncTask.onPostExecute
	private void showRetrievingFleetProfilesStatusDialog() {
		Log.d(TAG, "showRetrievingFleetProfilesStatusDialog");

		canceledRetrievingFleetProfiles = false;

		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// As with the other status dialogs, the flag only makes the task's onPostExecute
				// drop the downloaded profiles.
				canceledRetrievingFleetProfiles = true;

				retrievingFleetProfilesStatusDialog.cancel();

				((ViewGroup) retrievingFleetProfilesStatusDialogView.getParent()).removeView(retrievingFleetProfilesStatusDialogView);
			}
		};

		retrievingFleetProfilesStatusDialog = new AlertDialog.Builder(FleetSyncActivity.this).setView(retrievingFleetProfilesStatusDialogView).setNegativeButton("Cancel", cancelButtonListener).create();
		
		retrievingFleetProfilesStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (retrievingFleetProfilesStatusDialogView.getParent() != null) {
					((ViewGroup) retrievingFleetProfilesStatusDialogView.getParent()).removeView(retrievingFleetProfilesStatusDialogView);
				}
			}
		});
		
		retrievingFleetProfilesStatusDialog.setCanceledOnTouchOutside(false);
		
		retrievingFleetProfilesStatusDialog.show();
	}

	private void dismissRetrievingFleetProfilesStatusDialog() {
		// The null check covers the update path, where this dialog was never created but the
		// profile task still dismisses both dialogs.
		if (retrievingFleetProfilesStatusDialog != null) {
			retrievingFleetProfilesStatusDialog.dismiss();
		}
	}

	// Called by onClick for connectFleetButton
	private void connectFleet() {

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() " + wifiManager.getConnectionInfo().getSSID());
		Log.d(TAG, "wifiManager.getConnectionInfo().getIpAddress() " + wifiManager.getConnectionInfo().getIpAddress());
		Log.d(TAG, "wifiManager.getConnectionInfo().getIpAddress() " + wifiManager.getConnectionInfo().getIpAddress());
		Log.d(TAG, "wifiManager.getConnectionInfo().getSupplicantState() " + wifiManager.getConnectionInfo().getSupplicantState());
		Log.d(TAG, "SupplicantState.COMPLETED " + SupplicantState.COMPLETED);
		Log.d(TAG, "wifiManager.getConnectionInfo().getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState()) " + WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState()));

		// With mobile data off, a missing or empty SSID, or an SSID containing the device network
		// marker, means the internet is assumed unreachable. In that case the login is deferred
		// until a Wi-Fi switch brings connectivity.
		if (!internetAccess.checkMobileDataEnabled() && (wifiManager.getConnectionInfo().getSSID() == null
				|| wifiManager.getConnectionInfo().getSSID().isEmpty() || wifiManager.getConnectionInfo().getSSID().indexOf("HD100") != -1)) {
			// The callback is registered before the switch starts, so the connection event cannot
			// be missed. It closes the switching dialog on the UI thread and then logs in, unless
			// the user cancelled.
			internetAccess.setRunWhenInternetConnected(new Runnable() {
				@Override
				public void run() {
					if (!cancelSwitchingWifi) {
						Log.d(TAG, "connectFleet() dismissSwitchingWifiStatusDialog()");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissSwitchingWifiStatusDialog();
							}
						});

						handleLogin();
					}
				}
			});

			// Showing the dialog also resets cancelSwitchingWifi, which the callback above reads.
			showSwitchingWifiStatusDialog();

			InternetAccessUtilities util = new InternetAccessUtilities(this);
			util.switchAwayFromHD100Wifi();
		} else {
			Log.d(TAG, "Immediate: Show Fleet IDs");

			// The current network is taken to reach the internet, so the login runs at once.
			handleLogin();
		}

	}

	// Called by connectFleet, directly or once internet is reachable after switching wifi
	private void handleLogin() {
		Log.d(TAG, "handleLogin");

		// Clears the callback so that a later connectivity change does not start the login a
		// second time.
		internetAccess.setRunWhenInternetConnected(null);

		// The values are read from the form again rather than passed in, so a deferred call uses
		// whatever the fields hold at that moment.
		String loginEditText = ((EditText) settingsLayout.findViewById(R.id.loginField)).getText().toString();
		String passwordEditText = ((EditText) settingsLayout.findViewById(R.id.passwordField)).getText().toString();

		final String loginFinal = loginEditText;
		final String passwordFinal = passwordEditText;

		// The credentials are stored before the request. Each failure branch in onPostExecute
		// blanks them again through clearSyncedProfiles.
		SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
		appPrefsEditor.putString("FleetLogin", loginFinal);
		appPrefsEditor.putString("FleetPassword", passwordFinal);
		appPrefsEditor.apply();

		Log.d(TAG, "FleetLogin " + appPrefs.getString("FleetLogin", ""));

		Log.d(TAG, "Login: " + loginFinal);

		// The dialog is created before the task starts, so the dismiss call in onPostExecute
		// always finds it.
		showConnectingToFleetServiceStatusDialog();

		AsyncTask<Void, Void, String> downloadFleetListAsyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				Log.d(TAG, "doInBackground");
				
				// Five-second connect and read timeouts apply to each attempt.
				HttpParams myHttpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(myHttpParams, 5000);
				HttpConnectionParams.setSoTimeout(myHttpParams, 5000);
				DefaultHttpClient defaultHttpclient = new DefaultHttpClient(myHttpParams);
				InputStream inputStream = null;
				String result = null;

				// Retry trace: a failure on attempt 1 or 2 sleeps 5 s. A failure on attempt 3
				// skips the sleep because counter is no longer below 3. Attempt 4 then runs, and
				// the loop stops at counter 4. That makes at most four requests, and result stays
				// null if all of them fail.
				int maxTries = 3;
				int counter = 0;
				int status = 0;

				// Without a stored FleetWebLink no request is made, and the null result sends
				// onPostExecute down its error path.
				if (!appPrefs.getString("FleetWebLink", "").equals("")) {
					StringBuilder scheme = new StringBuilder();
					StringBuilder uri = new StringBuilder();

					InternetAccessUtilities.extractSchemeURIFromURL(appPrefs.getString("FleetWebLink", ""), scheme, uri);

					Log.d(TAG, "Scheme: " + scheme);
					Log.d(TAG, "URI: " + uri);

					do {
						counter++;

						// Uri.encode keeps '@' but escapes '|' as %7C and '/' as %2F. So login
						// user@host with password p/w yields the segment user@host%7Cp%2Fw.
						try {
							// Login and password are one path segment: a / or ? in them is escaped too
							URI myURI = URI.create(new URI(scheme.toString(), "//" + uri.toString() + "/AuthenticateCSPUser/", null) + Uri.encode(loginFinal + "|" + passwordFinal, "@"));
							// The full URL carries the password, so only the host is logged
							Log.d(TAG, "URL host: " + myURI.toURL().getHost());

							HttpGet httpGet = new HttpGet(myURI);

							httpGet.setHeader("Content-type", "application/json");

							HttpResponse response = defaultHttpclient.execute(httpGet);
							HttpEntity entity = response.getEntity();

							inputStream = entity.getContent();
							// The body is decoded as UTF-8 and each line is re-joined with '\n',
							// so the result keeps its line breaks and ends with one.
							BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
							StringBuilder sb = new StringBuilder();

							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}

							// result is assigned only after the whole body has been read. A
							// failure during reading leaves it null, and the loop tries again.
							result = sb.toString();

						} catch (Exception e) {
							e.printStackTrace();
							if (counter < maxTries) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e1) {
									e.printStackTrace();
								}
							}
						} finally {
							// Closed in finally on every attempt, whether or not the read
							// succeeded.
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (Exception e) {
									Log.e(TAG, "Exception: " + e);
								}
							}
						}
						
						if (status == 0) //Full retry if not sure response was received
						{
							// The loop ends as soon as a body has been read, or after the fourth
							// attempt.
							if (counter >= (maxTries + 1))
							{
								break;
							}
						}
					} while (result == null);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String response) {
				Log.d(TAG, "onPostExecute");
				Log.d(TAG, "Response: " + response);

				// The status dialog is dismissed first, whether or not the user cancelled.
				dismissConnectingToFleetServiceStatusDialog();

				// After a cancel the response is ignored completely: nothing is saved and no
				// dialog is shown.
				if (!canceledConnectingToCSP)
				{
					// A body containing "Server Error" is handled like a missing body, with the
					// service error shown and the fleet state cleared.
					if (response != null && response.indexOf("Server Error") == -1) {
						try {
							// An unparsable body, or an entry with too few fields, throws into the
							// catch below, which shows the service error and clears the fleet
							// state.
							JSONArray jsonArray = new JSONArray(response);

							fleetList = new ArrayList<String[]>();
							fleetNameList = new ArrayList<String>();

							Log.d(TAG, "JSONArray: " + jsonArray.toString());

							String[] splitString;

							for (int i = 0; i < jsonArray.length(); i++) {
								Log.d(TAG, "[" + i + "]  " + jsonArray.get(i));

								// The regex [|] matches a literal pipe, and split drops trailing
								// empty fields. For example, "C1|North" becomes ["C1", "North"].
								// An entry with no '|' makes splitString[1] on the next line
								// throw.
								splitString = jsonArray.getString(i).split("[|]");

								Log.d(TAG, splitString[0] + "  " + splitString[1]);

								fleetList.add(splitString);

								// Entry 0 stays in fleetList but is left out of the names shown to
								// the user.
								if (i > 0) {
									fleetNameList.add(splitString[1]);
								}
							}

							// Size 1 means only the status entry came back, so its text is shown
							// as the error. Size 2 means exactly one store, which is picked
							// automatically. Size 3 or more opens the chooser. An empty array
							// falls into the automatic branch, where get(1) throws and the catch
							// shows the service error.
							if (fleetList.size() == 1) {
								showConnectToFleetServiceErrorDialog();
							} else {
								if (fleetList.size() > 2) {
									showFleetSelectionDialog();
								} else {
									// Index 0 maps to fleetList entry 1, the only store.
									selectedFleet = 0;

									appPrefs.edit();
									
									SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
									appPrefsEditor.putString("DataStoreCode", fleetList.get(selectedFleet + 1)[0]);
									appPrefsEditor.putString("DataStoreName", fleetList.get(selectedFleet + 1)[1]);
									appPrefsEditor.apply();

									// The dialog is shown before the task starts, so the task's
									// onPostExecute finds it to dismiss.
									showRetrievingFleetProfilesStatusDialog();

									retrieveProfilesForFleet();
								}
							}
							
						} catch (Exception e) {
							Dialogs updateSuccessDialog = new Dialogs(FleetSyncActivity.this);
							updateSuccessDialog.displayAlertDialog("Error", SERVICE_DOWN_ERROR, "Dismiss", null);
							// Blanking the data store code and the fleet profiles means onCreate
							// will show the login form next time.
							clearSyncedProfiles();
						}
					} 
					else if (response != null && response.indexOf("Server Error") != -1)
					{
						Dialogs updateSuccessDialog = new Dialogs(FleetSyncActivity.this);
						updateSuccessDialog.displayAlertDialog("Error", SERVICE_DOWN_ERROR, "Dismiss", null);
						clearSyncedProfiles();
					} 
					else 
					{
						Dialogs updateSuccessDialog = new Dialogs(FleetSyncActivity.this);
						updateSuccessDialog.displayAlertDialog("Error", SERVICE_DOWN_ERROR, "Dismiss", null);
						clearSyncedProfiles();
					}
					
				}
				
				// Reset in every case so the next login starts out uncancelled.
				canceledConnectingToCSP = false;
			}
		};

		downloadFleetListAsyncTask.execute();
	}
	
	// Called by onClick for connectFleetButton when login or password is empty
	private void showLoginPasswordMissingErrorDialog() {
		Dialogs updateSuccessDialog = new Dialogs(FleetSyncActivity.this);
		updateSuccessDialog.displayAlertDialog("Error", "Please enter a Login and Password!", "Dismiss", null);
	}
	
	// Called by downloadFleetListAsyncTask.onPostExecute when the service returned no fleets
	private void showConnectToFleetServiceErrorDialog() {
		// onPostExecute has already dismissed this dialog, so the guarded call normally does
		// nothing here.
		if (connectingToFleetServiceStatusDialog.isShowing())
		{
			dismissConnectingToFleetServiceStatusDialog();
		}

		String errorMsg;

		// Normally the lone entry's text from the service is the message. When that text is
		// "Authentication Passed" yet no stores followed, a longer message quoting the text is
		// built instead.
		if (fleetList.size() == 1 && fleetList.get(0)[1].equals("Authentication Passed")) {
			errorMsg = "Returned from service: \"" + fleetList.get(0)[1] + "\" Should be: \"Unable to authenticate. Please check your email and password\")";
		} else {
			errorMsg = fleetList.get(0)[1];
		}

		Dialogs updateSuccessDialog = new Dialogs(FleetSyncActivity.this);
		updateSuccessDialog.displayAlertDialog("Error", errorMsg, "Dismiss", null);
	}

	// Called by downloadFleetListAsyncTask.onPostExecute when more than one data store is available
	private void showFleetSelectionDialog() {
		dismissConnectingToFleetServiceStatusDialog();

		// The adapter is backed by fleetNameList, so the rows are the names of fleetList entries 1
		// and up.
		fleetNameListAdapter = new ArrayAdapter<String>(FleetSyncActivity.this, android.R.layout.simple_list_item_1, fleetNameList);

		View fleetListLayout;

		// On Ice Cream Sandwich and later, a layout with its own title is inflated. On older
		// versions the builder title set below is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			fleetListLayout = getLayoutInflater().inflate(R.layout.fleet_list_with_title, null);
		} else {
			fleetListLayout = getLayoutInflater().inflate(R.layout.fleet_list, null);
		}

		ListView fleetListView = (ListView) fleetListLayout.findViewById(R.id.fleetListView);

		fleetListView.setAdapter(fleetNameListAdapter);

		fleetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Log.d(TAG, "Selected: " + position);

				// Row p maps to fleetList entry p+1 because entry 0 is missing from the name list.
				// Tapping row 0, for example, stores the code and name of fleetList[1].
				selectedFleet = position;

				SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
				appPrefsEditor.putString("DataStoreCode", fleetList.get(selectedFleet + 1)[0]);
				appPrefsEditor.putString("DataStoreName", fleetList.get(selectedFleet + 1)[1]);
				appPrefsEditor.apply();
				
				Log.d(TAG, "DataStoreCode " + appPrefs.getString("DataStoreCode", ""));
				Log.d(TAG, "DataStoreName " + appPrefs.getString("DataStoreName", ""));

				// The chooser is closed before the progress dialog opens.
				fleetListDialog.dismiss();

				showRetrievingFleetProfilesStatusDialog();

				retrieveProfilesForFleet();
			}
		});

		AlertDialog.Builder fleetListADB = new AlertDialog.Builder(FleetSyncActivity.this);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			fleetListADB.setTitle("Select Data Store");
		}
		fleetListADB.setView(fleetListLayout);
		// Cancel only closes the chooser. No store is saved, so the login form stays on screen.
		fleetListADB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		fleetListDialog = fleetListADB.create();
		
		fleetListDialog.setCanceledOnTouchOutside(false);
		
		fleetListDialog.show();
	}

	// Called by OnItemClickListener for fleetList
	private void retrieveProfilesForFleet() {
		Log.d(TAG, "retrieveProfilesForFleet");

		// This one task serves both the first sync after a store is chosen and the Check for
		// Updates button.
		AsyncTask<Void, Void, String> downloadProfilesForFleetAsyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				Log.d(TAG, "doInBackground");

				HttpParams myHttpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(myHttpParams, 5000);
				HttpConnectionParams.setSoTimeout(myHttpParams, 5000);
				DefaultHttpClient defaultHttpclient = new DefaultHttpClient(myHttpParams);
				InputStream inputStream = null;
				String result = null;

				int maxTries = 3;
				int counter = 0;

				// As in the login task, a missing FleetWebLink means no request and a null result.
				if (!appPrefs.getString("FleetWebLink", "").equals("")) {
					StringBuilder scheme = new StringBuilder();
					StringBuilder uri = new StringBuilder();

					InternetAccessUtilities.extractSchemeURIFromURL(appPrefs.getString("FleetWebLink", ""), scheme, uri);

					Log.d(TAG, "Scheme: " + scheme);
					Log.d(TAG, "URI: " + uri);

					// The same retry bound as the login: at most four requests, with 5 s pauses
					// after the first two failures.
					do {
						counter++;

						try {
							// DataStoreCode goes into the scheme-specific part. The three-argument
							// URI constructor percent-quotes any characters that are not legal in
							// a URI.
							URI myURI = new URI(scheme.toString(), "//" + uri.toString() + "/GetAllProfiles/" + appPrefs.getString("DataStoreCode", ""), null);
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
						} catch (Exception e) {
							e.printStackTrace();
							if (counter < maxTries) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e1) {
									e.printStackTrace();
								}
							}
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (Exception e) {
									Log.e(TAG, "Exception: " + e);
								}
							}
						}

						if (counter >= (maxTries + 1)) {
							break;
						}
					} while (result == null);
				}

				return result;
			}

			@Override
			protected void onPostExecute(String response) {
				Log.d(TAG, "onPostExecute");
				Log.d(TAG, "Response: " + (response != null ? response.length() + " characters" : null));

				// Both dialogs are dismissed because either path may have started the task. Each
				// dismiss method does nothing for a dialog that was never created.
				dismissCheckingFleetProfileUpdatesStatusDialog();
				dismissRetrievingFleetProfilesStatusDialog();

				// A cancel from either path discards the result.
				if (!canceledCheckingFleetProfileUpdates && !canceledRetrievingFleetProfiles) {
					if (response != null) {
						try {
							JSONArray jsonArray = new JSONArray(response);

							fleetProfileDetailsList = new ArrayList<String[]>();

							Log.d(TAG, "JSONArray: " + jsonArray.length() + " entries");

							String[] splitString;

							// First entry holds the fleet info, the rest are profiles
							if (jsonArray.length() > 0) {
								// Field 1 of entry 0 becomes FleetName, which the success and
								// disconnect messages read. An entry with no '|' throws into the
								// catch.
								splitString = jsonArray.getString(0).split("[|]");
								
								SharedPreferences.Editor editor = appPrefs.edit();
								editor.putString("FleetName", splitString[1]);
								editor.apply();
							}

							if (jsonArray.length() > 1) {
								for (int i = 1; i < jsonArray.length(); i++) {
									Log.d(TAG, "[" + i + "]");

									// A limit of -1 keeps trailing empty fields. "Lobby|Guest|"
									// gives ["Lobby", "Guest", ""], so an open network still has
									// the index 2 field that updateProfilesList reads.
									splitString = jsonArray.getString(i).split("[|]", -1);

									String allData = "";

									// The profile name and SSID; the Wi-Fi password stays out of the log
									for (String data : Arrays.copyOf(splitString, Math.min(splitString.length, 2))) {
										// Builds the log line from at most the first two fields,
										// joined by two spaces.
										if (allData == "") {
											allData = data;
										} else {
											allData = allData + "  " + data;
										}
									}

									Log.d(TAG, allData);

									fleetProfileDetailsList.add(splitString);
								}

							}

							// Replaces the stored fleet entries and records the count and time
							// before showFleetUpdateView reads them back.
							updateProfilesList();

							showFleetUpdateView();

							Dialogs updateSuccessDialog = new Dialogs(FleetSyncActivity.this);
							// The count comes from the preference that updateProfilesList just
							// wrote. A count of 1 prints "profile"; any other count prints
							// "profiles".
							updateSuccessDialog.displayAlertDialog("Updated", "You have successfully synced " + appPrefs.getInt("FleetProfilesSyncCount", -1) + " profile" + (appPrefs.getInt("FleetProfilesSyncCount", -1) == 1 ? "" : "s") + " from " + appPrefs.getString("FleetName", ""), "OK", null);

						} catch (Exception e) {
							Dialogs updateSuccessDialog = new Dialogs(FleetSyncActivity.this);
							updateSuccessDialog.displayAlertDialog("Error", SERVICE_DOWN_ERROR, "Dismiss", null);
							// During an update, a failure keeps the profiles and data store
							// already synced. During a first sync, clearing returns the screen to
							// its unconnected state.
							if (!updateRequested) { //not during Update
								clearSyncedProfiles();
							}
						}
					} else {
						Dialogs updateSuccessDialog = new Dialogs(FleetSyncActivity.this);
						updateSuccessDialog.displayAlertDialog("Error", SERVICE_DOWN_ERROR, "Dismiss", null);
						if (!updateRequested) { //not during Update
							clearSyncedProfiles();
						}
					}
				}

				// All three flags are reset after every run, whatever the outcome.
				canceledCheckingFleetProfileUpdates = false;
				canceledRetrievingFleetProfiles = false;

				updateRequested = false;
			}
		};

		downloadProfilesForFleetAsyncTask.execute();
	}

	// Called after fleet profiles are retrieved
	private void updateProfilesList() {
		// Old fleet entries are removed first, so a resync replaces them instead of adding
		// duplicates. Local profiles are kept.
		removeFleetProfiles();

		DeviceDetails deviceDetails;

		for (String[] fleetProfile : fleetProfileDetailsList)
		{
			deviceDetails = new DeviceDetails();

			deviceDetails.setFleet(true);
			deviceDetails.setProfileName(fleetProfile[0]);
			deviceDetails.setSsid(fleetProfile[1]);
			deviceDetails.setPassword(fleetProfile[2]);
			// Fleet entries start with an empty last-used value.
			deviceDetails.setLastUsed("");

			deviceDetailsList.add(deviceDetails);
		}

		// The file is written before the count and time are saved to preferences.
		saveDeviceDetailsList();

		SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
		appPrefsEditor.putInt("FleetProfilesSyncCount", fleetProfileDetailsList.size());
		// Stored in Date.toString form, which showFleetUpdateView parses back with the matching
		// pattern.
		appPrefsEditor.putString("FleetUpdatedTimestamp", new Date().toString());
		appPrefsEditor.apply();
	}

	// Called by onCreate when a data store is set, and after fleet profiles are retrieved
	private void showFleetUpdateView() {
		// The isShown checks keep each view from being added twice; addView on a view that already
		// has a parent would throw.
		if (fleetConnectView.isShown()) {
			settingsLayout.removeView(fleetConnectView);
		}

		if (!fleetUpdateView.isShown()) {
			settingsLayout.addView(fleetUpdateView);
		}

		TextView fleetName = (TextView) settingsLayout.findViewById(R.id.fleetName);
		TextView dataStoreName = (TextView) settingsLayout.findViewById(R.id.dataStoreName);
		TextView fleetProfilesSyncCount = (TextView) settingsLayout.findViewById(R.id.fleetProfilesSyncCount);
		TextView fleetUpdatedTimestamp = (TextView) settingsLayout.findViewById(R.id.fleetUpdatedTimestamp);

		Log.d(TAG, "selectedFleet " + selectedFleet);

		if (selectedFleet != -1) {
			Log.d(TAG, "fleetList.get(selectedFleet)[1] " + fleetList.get(selectedFleet)[1]);
		}

		Button closeButton = (Button) settingsLayout.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button checkForUpdatesButton = (Button) settingsLayout.findViewById(R.id.checkForUpdatesButton);
		checkForUpdatesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "checkForUpdatesButton");

				// Set before the network check, so a failure on either path keeps the data already
				// synced.
				updateRequested = true;

				final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

				if (wifiManager.getConnectionInfo().getSSID() != null) {
					Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() " + wifiManager.getConnectionInfo().getSSID());
					Log.d(TAG, "WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState()) " + WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState()));
				}

				// The same network test as connectFleet: with mobile data off and the phone on the
				// device network or no network, the download waits for a Wi-Fi switch.
				if (!internetAccess.checkMobileDataEnabled() && (wifiManager.getConnectionInfo().getSSID() == null
						|| wifiManager.getConnectionInfo().getSSID().isEmpty() || wifiManager.getConnectionInfo().getSSID().indexOf("HD100") != -1)) {
					internetAccess.setRunWhenInternetConnected(new Runnable() {
						@Override
						public void run() {
							// The callback clears itself first, so later connectivity changes do
							// not repeat the download.
							internetAccess.setRunWhenInternetConnected(null);

							if (!cancelSwitchingWifi) {
								Log.d(TAG, "showFleetUpdateView() dismissSwitchingWifiStatusDialog()");

								// The dialog changes are posted to the UI thread;
								// retrieveProfilesForFleet is then called directly from the
								// callback.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissSwitchingWifiStatusDialog();

										showCheckingFleetProfileUpdatesStatusDialog();
									}
								});

								retrieveProfilesForFleet();
							}

						}
					});

					showSwitchingWifiStatusDialog();

					InternetAccessUtilities util = new InternetAccessUtilities(FleetSyncActivity.this);
					util.switchAwayFromHD100Wifi();
				} else
				{
					Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() " + wifiManager.getConnectionInfo().getSSID());

					showCheckingFleetProfileUpdatesStatusDialog();

					retrieveProfilesForFleet();
				}
			}

		});

		TextView disconnectFleetButton = (TextView) settingsLayout.findViewById(R.id.disconnectFleet);
		disconnectFleetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialogs deleteWarningDialog = new Dialogs(FleetSyncActivity.this);
				deleteWarningDialog.displayAlertDialog2ButtonNegative("Are you sure?", "Disconnecting this fleet will remove all sync'd profiles from this device.", "Continue", "Cancel", new Runnable() {
					@Override
					public void run() {
						// clearSyncedProfiles blanks the data store keys but keeps FleetName,
						// which the completion message below still reads.
						clearSyncedProfiles();
						
						// With no profiles left at all, the last-used profile preferences are
						// blanked.
						if (deviceDetailsList.isEmpty())
						{
							Log.d(TAG, "deviceDetailsList isEmpty");
							
							SharedPreferences.Editor prefsEditor = appPrefs.edit();
							prefsEditor.putString("Profile", "");
							prefsEditor.putString("SSID", "");
							prefsEditor.putString("Password", "");
							prefsEditor.apply();
						}
						else
						{
							// Otherwise they are blanked only when the saved SSID matches none of
							// the remaining profiles.
							boolean lastSSIDExists = false;
							for (DeviceDetails deviceDetail : deviceDetailsList)
							{
								Log.d(TAG, "deviceDetail.getSsid() " + deviceDetail.getSsid() + "  appPrefs.getString(\"SSID\", \"\") " + appPrefs.getString("SSID", ""));
								
								if (deviceDetail.getSsid().equals(appPrefs.getString("SSID", "")))
								{
									lastSSIDExists = true;
								}	
							}
							
							if (!lastSSIDExists)
							{
								SharedPreferences.Editor prefsEditor = appPrefs.edit();
								prefsEditor.putString("Profile", "");
								prefsEditor.putString("SSID", "");
								prefsEditor.putString("Password", "");
								prefsEditor.apply();
							}
						}

						Dialogs deleteCompleteDialog = new Dialogs(FleetSyncActivity.this);
						deleteCompleteDialog.displayAlertDialog("Disconnected", "You have successfully disconnected profiles for " + appPrefs.getString("FleetName", "") + ".", "OK", new Runnable() {
							@Override
							public void run() {
								// Leaves the screen once the user acknowledges the disconnect.
								onBackPressed();
							}
						});
					}
				}, null);
			}
		});

		Log.d(TAG, "DataStoreCode " + appPrefs.getString("DataStoreCode", ""));
		Log.d(TAG, "DataStoreName " + appPrefs.getString("DataStoreName", ""));
		Log.d(TAG, "FleetProfilesSyncCount " + appPrefs.getInt("FleetProfilesSyncCount", -1));
		Log.d(TAG, "FleetUpdatedTimestamp " + appPrefs.getString("FleetUpdatedTimestamp", ""));

		fleetName.setText(appPrefs.getString("FleetName", ""));
		dataStoreName.setText("Data store: " + appPrefs.getString("DataStoreName", ""));

		// The default of -1 means the fleet was never synced, so the label stays empty. A count of
		// 0 still shows "0 profiles in sync".
		if (appPrefs.getInt("FleetProfilesSyncCount", -1) >= 0) {
			fleetProfilesSyncCount.setText(appPrefs.getInt("FleetProfilesSyncCount", -1) + " profile" + (appPrefs.getInt("FleetProfilesSyncCount", -1) == 1 ? "" : "s") + " in sync");
		} else {
			fleetProfilesSyncCount.setText("");
		}

		DateFormat.getDateInstance();

		String formatedDateString = "";

		// The timestamp comes from Date.toString, which uses English names, so it is parsed with
		// the matching US pattern. It is reformatted as M/d/yyyy h:mm:ssa and lowercased, so a
		// time of 14:07:09 ends in "2:07:09pm". On a parse failure the label reads only "Last
		// Updated: ".
		if (!appPrefs.getString("FleetUpdatedTimestamp", "").equals("")) {
			try {
				Date lastUpdateRaw = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US).parse(appPrefs.getString("FleetUpdatedTimestamp", ""));
				SimpleDateFormat humanDateformat = new SimpleDateFormat("M/d/yyyy h:mm:ssa");
				formatedDateString = humanDateformat.format(lastUpdateRaw).toLowerCase();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			fleetUpdatedTimestamp.setText("Last Updated: " + formatedDateString);
		} else {
			fleetUpdatedTimestamp.setText("");
		}
	}

	private void updateDisplayedLastUpdate() {
		// Refreshes only the timestamp label, and only while the update view is visible. Unlike
		// showFleetUpdateView, it keeps the "Last Updated: " prefix even when no timestamp is
		// stored.
		if (fleetUpdateView.getVisibility() == View.VISIBLE) {
			String formatedDateString = "";

			if (!appPrefs.getString("FleetUpdatedTimestamp", "").equals("")) {
				try {
					Date lastUpdateRaw = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US).parse(appPrefs.getString("FleetUpdatedTimestamp", ""));
					SimpleDateFormat humanDateformat = new SimpleDateFormat("M/d/yyyy h:mm:ssa");
					formatedDateString = humanDateformat.format(lastUpdateRaw).toLowerCase();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			TextView fleetUpdatedTimestamp = (TextView) settingsLayout.findViewById(R.id.fleetUpdatedTimestamp);
			fleetUpdatedTimestamp.setText("Last Updated: " + formatedDateString);
		}
	}

	// Called after disconnection confirmation, or after a response error
	private void clearSyncedProfiles() {
		// Blanks the data store and login keys. FleetName and FleetProfilesSyncCount are left
		// unchanged.
		SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
		appPrefsEditor.putString("DataStoreCode", "");
		appPrefsEditor.putString("DataStoreName", "");
		appPrefsEditor.putString("FleetUpdatedTimestamp", "");
		appPrefsEditor.putString("FleetLogin", "");
		appPrefsEditor.putString("FleetPassword", "");

		appPrefsEditor.apply();

		// Updates the in-memory list first and then writes it to the file, so the two agree.
		removeFleetProfiles();

		saveDeviceDetailsList();
	}

	// Called by updateProfilesList and clearSyncedProfiles
	private void removeFleetProfiles() {
		// i only advances past kept entries, because remove shifts the next entry into slot i. For
		// [fleet, fleet, local], the loop removes at i=0 twice and then keeps local.
		for (int i = 0; i < deviceDetailsList.size();) {
			if (deviceDetailsList.get(i).isFleet()) {
				deviceDetailsList.remove(i);
			} else {
				i++;
			}
		}
	}

	// Called by forgotPasswordLink.setOnClickListener.onClick for the forgot password URL
	private void showBrowser() {
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() " + wifiManager.getConnectionInfo().getSSID());
		wifiManager.getConnectionInfo();

		// Unlike the other network checks, this one also treats an association whose supplicant
		// state is not COMPLETED as offline and switches networks.
		if (!internetAccess.checkMobileDataEnabled() && (wifiManager.getConnectionInfo().getSSID() == null
				|| wifiManager.getConnectionInfo().getSSID().isEmpty() || wifiManager.getConnectionInfo().getSSID().indexOf("HD100") != -1
				|| wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED)) {
			internetAccess.setRunWhenInternetConnected(new Runnable() {
				@Override
				public void run() {
					internetAccess.setRunWhenInternetConnected(null);

					// The URL is empty after onPause, so a callback that arrives after the user
					// left opens nothing.
					if (!urlString.isEmpty() && !cancelSwitchingWifi) {
						Log.d(TAG, "showBrowser() dismissSwitchingWifiStatusDialog()");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissSwitchingWifiStatusDialog();
							}
						});

						Log.d(TAG, "starting Activity for intent");

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
						startActivity(browserIntent);
					}
				}
			});

			showSwitchingWifiStatusDialog();

			InternetAccessUtilities util = new InternetAccessUtilities(this);
			util.switchAwayFromHD100Wifi();
		} else
		{
			Log.d(TAG, "wifiManager.getConnectionInfo().getSSID() " + wifiManager.getConnectionInfo().getSSID());

			// The network is taken to be usable, so the browser opens at once.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			startActivity(browserIntent);
		}
	}
	
	private void showCheckingFleetProfileUpdatesStatusDialog() {
		// Reset before showing, so an earlier cancel does not suppress this update.
		canceledCheckingFleetProfileUpdates = false;
		
		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				canceledCheckingFleetProfileUpdates = true;
				
				((ViewGroup) checkingFleetProfileUpdatesStatusDialogView.getParent()).removeView(checkingFleetProfileUpdatesStatusDialogView);
			}
		};
		
		checkingFleetProfileUpdatesStatusDialog = new AlertDialog.Builder(FleetSyncActivity.this).setView(checkingFleetProfileUpdatesStatusDialogView).setNegativeButton("Cancel", cancelButtonListener).create();
		
		checkingFleetProfileUpdatesStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (checkingFleetProfileUpdatesStatusDialogView.getParent() != null) {
					((ViewGroup) checkingFleetProfileUpdatesStatusDialogView.getParent()).removeView(checkingFleetProfileUpdatesStatusDialogView);
				}
			}
		});
		
		checkingFleetProfileUpdatesStatusDialog.setCanceledOnTouchOutside(false);
		
		checkingFleetProfileUpdatesStatusDialog.show();
	}
	
	private void dismissCheckingFleetProfileUpdatesStatusDialog() {
		if (checkingFleetProfileUpdatesStatusDialog != null) {
			checkingFleetProfileUpdatesStatusDialog.dismiss();
		}
	}

	// Called by showBrowser to for Forgot Password url, or by connectFleet to get fleet list
	private void showSwitchingWifiStatusDialog() {
		Log.d(TAG, "showSwitchingWifiStatusDialog");

		// Reset here so an earlier cancel does not block the callback registered for this switch.
		cancelSwitchingWifi = false;

		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				cancelSwitchingWifi = true;
				
				((ViewGroup) switchingWifiStatusDialogView.getParent()).removeView(switchingWifiStatusDialogView);
			}
		};
		
		switchingWifiStatusDialog = new AlertDialog.Builder(FleetSyncActivity.this).setView(switchingWifiStatusDialogView).setNegativeButton("Cancel", cancelButtonListener).create();
		
		switchingWifiStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (switchingWifiStatusDialogView.getParent() != null) {
					((ViewGroup) switchingWifiStatusDialogView.getParent()).removeView(switchingWifiStatusDialogView);
				}
			}
		});
		
		// A back-key cancel also sets the flag; the button listener alone would not see it.
		switchingWifiStatusDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelSwitchingWifi = true;
			}
		});
		
		switchingWifiStatusDialog.setCanceledOnTouchOutside(false);
		
		switchingWifiStatusDialog.show();
	}

	// Called once internet is reachable after switching wifi
	private void dismissSwitchingWifiStatusDialog() {
		if (switchingWifiStatusDialog != null) {
			switchingWifiStatusDialog.dismiss();
		}
	}

	// Called at start by onCreate
	private ArrayList<DeviceDetails> retrieveDeviceDetailsList() {
		ArrayList<DeviceDetails> deviceDetailsListReturn;

		// The file holds one serialized DeviceDetails array. A missing file, as on first run,
		// yields an empty list, as does any read error; the next save then overwrites the file.
		try (FileInputStream fis = openFileInput("deviceDetailsList.bin")) {
			ObjectInputStream is = new ObjectInputStream(fis);

			DeviceDetails[] deviceDetailsArray = (DeviceDetails[]) is.readObject();
			is.close();

			// Copied into a new ArrayList because Arrays.asList is fixed-size, and this list later
			// has entries added and removed.
			deviceDetailsListReturn = new ArrayList<DeviceDetails>(Arrays.asList(deviceDetailsArray));
		} catch (FileNotFoundException e) {
			deviceDetailsListReturn = new ArrayList<DeviceDetails>();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();

			deviceDetailsListReturn = new ArrayList<DeviceDetails>();
		} catch (OptionalDataException e) {
			e.printStackTrace();

			deviceDetailsListReturn = new ArrayList<DeviceDetails>();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();

			deviceDetailsListReturn = new ArrayList<DeviceDetails>();
		} catch (IOException e) {
			e.printStackTrace();

			deviceDetailsListReturn = new ArrayList<DeviceDetails>();
		}

		return deviceDetailsListReturn;
	}

	// Called when needing to save changes to DeviceDetailsList (see removeFleetProfiles)
	private void saveDeviceDetailsList() {
		// Writes the whole list as one array, replacing the file's contents, so after a save the
		// file matches memory. Errors are only printed.
		try (FileOutputStream fos = openFileOutput("deviceDetailsList.bin", Context.MODE_PRIVATE)) {
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(deviceDetailsList.toArray(new DeviceDetails[deviceDetailsList.size()]));

			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
