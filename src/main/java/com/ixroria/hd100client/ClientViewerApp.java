/*
 * Application subclass that turns viewer SDK error codes into an error screen. error() logs the
 * SDK's name for the code; for codes that call for an alert it starts ClientErrorActivity with
 * text from errorMessageFor, then returns the base class's result.
 */
package com.ixroria.hd100client;

import android.content.Intent;
import android.util.Log;

import com.lantarex.viewer.android.ViewerApp;
import com.lantarex.viewersdk.VNCViewerSDK;

public class ClientViewerApp extends ViewerApp {

    private static final String TAG = ClientViewerApp.class.getName();

    private String message;
    private int errorAlreadyShown = -1; // Means no error has been shown yet

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int error(int error) {
        message = VNCViewerSDK.getErrorName(error);
        // Codes with no SDK name are logged as "unknown".
        if (message == null) {
            message = "unknown";
        }
        Log.e(TAG, "Error " + error + ": " + message);
        // Don't show an error alert for error codes 0 and 11
        if(error != 0 && error != 11) {
            errorAlreadyShown = error;
            Intent intent = new Intent(this, ClientErrorActivity.class);
            intent.putExtra(Intent.EXTRA_TEXT, errorMessageFor(error));
            // Starting an activity from the application context, outside any activity task,
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d(TAG, "starting ClientErrorActivity");
            startActivity(intent);
        }
        return super.error(error);
    }

    private String errorMessageFor(int errorCode){
        String errorMessage;
        // Codes 1 to 3 share one message, as do 5 and 7; a code with no case, such as 8, yields
        // "Unexpected error code: 8".
        switch(errorCode){
            case 1:
            case 2:
            case 3:
                errorMessage = "No wifi connection. Please connect to a HD 100 wifi network.";
                break;
            case 4:
                errorMessage = "Connection time out. Please make sure you are within range of the HD 100 and no other devices are currently connected.";
                break;
            case 5:
            case 7:
                errorMessage = "Connection refused. Please make sure you are within range of the HD 100 and no other devices are currently connected.";
                break;

            case 6:
                errorMessage = "Connection was lost. Please try reconnecting to your HD 100.";
                break;
            case 10:
                errorMessage = "Connection failure. Please make sure you are using the proper wifi password and try again.";
                break;
            case 11:
                errorMessage = "Connection failure. Please try disconnecting your app from the HD 100 and reconnecting. If you continue to see this error, please contact Example Maps customer support.";
                break;
            default:
                errorMessage = "Unexpected error code: " + errorCode;
        }
        return errorMessage;
    }



    /**
     * Application has no pause or stop lifecycle callbacks, so these methods only log when
     * something calls them directly.
     */
    public void onPause() {
        Log.d(TAG, "onPause()");
    }

    public void onStop() {
        Log.d(TAG, "onStop()");
    }

}
