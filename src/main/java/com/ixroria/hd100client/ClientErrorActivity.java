/*
 * Shows one error dialog whose message arrives in the launching intent's EXTRA_TEXT extra, and
 * finishes the activity when that dialog goes away. The activity sets no layout of its own;
 * onResume inflates a dialog layout chosen by platform version and builds the dialog from it. Like
 * the other screens, onStart records this class as the last activity in the shared preferences,
 * and onStop checks that record before switching away from the HD 100 Wifi.
 */
package com.ixroria.hd100client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ClientErrorActivity extends Activity {

    private static final String TAG = ClientErrorActivity.class.getName();

    private Boolean alertDialogShown = false;
    private AlertDialog ad = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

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

        Log.d(TAG, "Showing error dialog");

        // Both layouts are inflated and the version check below uses one of them; every resume
        // builds a new dialog and stores it in ad, which onDestroy dismisses.
        View alertTitleMessageDialogView = LayoutInflater.from(this).inflate(R.layout.alert_title_message_dialog, null);
        View alertMessageDialogView = LayoutInflater.from(this).inflate(R.layout.alert_message_dialog, null);
        String title = "Error";
        // The launcher must put the message text in EXTRA_TEXT; ClientViewerApp.error does so.
        String message = getIntent().getExtras().getString(Intent.EXTRA_TEXT);

        // From Ice Cream Sandwich on, the title and message both go into one custom view; older
        // versions use the builder's own title and a message-only view whose height is set by line
        // count below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TextView alertTitleText = (TextView) alertTitleMessageDialogView.findViewById(R.id.alert_title);
            alertTitleText.setText(title);
            TextView alertMessageText = (TextView) alertTitleMessageDialogView.findViewById(R.id.alert_message);
            alertMessageText.setText(message);

            ad = new AlertDialog.Builder(this)
                    .setView(alertTitleMessageDialogView)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();

            // The Back key cancels the dialog, the cancel leads to a dismiss, and the dismiss
            // listener then finishes the activity.
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(TAG, "OnCancelListener");
                    dialog.cancel();
                    ad.cancel();
                }
            });

            // Close this activity whenever the dialog goes away
            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.d(TAG, "OnDismissListener");
                    dialog.dismiss();
                    ad.dismiss();
                    finish();
                }
            });

            // A touch outside the dialog is ignored, so only OK or the Back key close it.
            ad.setCanceledOnTouchOutside(false);
            ad.show();
        }else {
            TextView alertMessageText = (TextView) alertMessageDialogView.findViewById(R.id.alert_message);
            alertMessageText.setText(message);
            // One line per started block of 50 characters, capped at four; for example a
            // 120-character message is under 150, so it gets 3 lines.
            if(message.length() < 50){
                alertMessageText.setLines(1);
            }else if(message.length() < 100){
                alertMessageText.setLines(2);
            }else if(message.length() < 150){
                alertMessageText.setLines(3);
            }else{
                alertMessageText.setLines(4);
            }

            ad = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setView(alertMessageDialogView)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();

            // In this branch the cancel listener dismisses the dialog, which reaches the dismiss
            // listener below and finishes the activity.
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.cancel();
                    ad.dismiss();
                }
            });

            // Close this activity whenever the dialog goes away
            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });

            ad.setCanceledOnTouchOutside(false);
            ad.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Close the open error dialog when the activity goes away, not when it is only covered
        ad.dismiss();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Disconnect from the HD 100 Wifi if this activity is still the last one shown,
        // meaning the app is no longer being displayed
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        Log.d(TAG, "LastActivity: "+prefs.getString("LastActivity", "")+"  Current Activity: "+getClass().getName());
        // When another screen of this app starts, its onStart runs before this onStop and
        // overwrites LastActivity, so the switch happens only when no other screen of the app has
        // started since this one.
        if(prefs.getString("LastActivity", "").equals(getClass().getName())){
            InternetAccessUtilities util = new InternetAccessUtilities(this);
            util.switchAwayFromHD100Wifi();
        }
    }


}
