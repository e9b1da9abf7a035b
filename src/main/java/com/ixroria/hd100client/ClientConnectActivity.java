/*
 * Screen where the user edits a command string and then starts the viewer. onCreate fills the
 * field from the app's private preferences, or uses a default when none is saved. A click on the
 * connect button opens ClientViewerActivity and writes the field's text back under the same key,
 * so the next visit shows the last string used.
 */
package com.ixroria.hd100client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ClientConnectActivity extends Activity implements View.OnClickListener {

    private static final String TAG = ClientConnectActivity.class.getName();

    private EditText commandStringField;
    private Button connectButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connect);
        SharedPreferences prefs =
                getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        commandStringField = (EditText) findViewById(R.id.command_string);
        // The key matches the one written in onClick, so the field shows the last string
        // submitted.
        commandStringField.setText(prefs.getString(
                "CommandString", "vnccmd:v=1;"));
        connectButton = (Button) findViewById(R.id.connect_button);
        connectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == connectButton) {
            Log.d(TAG, "onClick: connectButton");
            // The viewer starts once this click returns, so it reads the text saved below.
            startActivity(new Intent(this, ClientViewerActivity.class));
            SharedPreferences prefs =
                    getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            String commandString = commandStringField.getText().toString();
            SharedPreferences.Editor editor = prefs.edit();
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.putString("CommandString", commandString);
            editor.apply();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }


}
