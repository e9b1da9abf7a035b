/*
 * Shows one checkbox bound to the boolean hostspotCheckBox in the app's private preferences, a
 * file named after the app name. It starts from the stored value (default false), and each toggle
 * is written back for switchAwayFromHD100Wifi to read.
 */
package com.ixroria.hd100client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SettingsActivity extends Activity {

	private String TAG = this.getClass().getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		final SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

		CheckBox hotspotCheckbox = (CheckBox) findViewById(R.id.hotspotCheckBox);
		// The stored value is set before the listener is attached, so this initial setChecked
		// writes nothing back.
		hotspotCheckbox.setChecked(prefs.getBoolean("hostspotCheckBox", false));
		// One editor is reused for every toggle; apply writes in the background.
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		hotspotCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(TAG, "Hotspot Checkbox: " + isChecked);
				prefsEditor.putBoolean("hostspotCheckBox", isChecked);
				prefsEditor.apply();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
