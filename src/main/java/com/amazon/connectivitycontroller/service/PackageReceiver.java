/*
 * Starts the controller service with a NEW_IMAGE_VERSIONS action when the DFU package is added or
 * replaced, but only once user setup is complete.
 */
package com.amazon.connectivitycontroller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.connectivitycontroller.utility.Utils;

public class PackageReceiver extends BroadcastReceiver {
    private static final String TAG = "Controller DFU PackageReceiver";
    private static final String DFU_PACKAGE_REPLACED_INTENT_DATA =
            "package:com.amazon.device.bluetoothdfu";

    @Override
    public void onReceive(Context context, Intent intent) {
        // validate input intent
        if (intent == null) {
            Log.e(TAG, "'Intent is not valid");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Log.e(TAG, "No action in the intent");
            return;
        }

        // The data string must equal the package URI exactly, so changes to any other package are
        // ignored.
        if ((Intent.ACTION_PACKAGE_ADDED.equals(action)  ||
             Intent.ACTION_PACKAGE_REPLACED.equals(action)) &&
             DFU_PACKAGE_REPLACED_INTENT_DATA.equals(intent.getDataString())) {
            // trigger controller service to check versions
            if (Utils.isUserSetupComplete(context)) {
                Log.d(TAG,"DFU app updated calling controller service");
                Intent serviceIntent =
                   new Intent(context, ConnectivityControllerService.class);
                // The explicit component plus this action lets the service tell this request apart
                // from others it receives.
                serviceIntent.setAction("com.amazon.device.bluetoothdfu.action.NEW_IMAGE_VERSIONS");
                context.startService(serviceIntent);
            }
        }
    }
}
