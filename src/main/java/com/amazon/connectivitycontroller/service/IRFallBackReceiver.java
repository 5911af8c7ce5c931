package com.amazon.connectivitycontroller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards the IRFallback action to the controller service.
 *
 * {@hide}
 */
public class IRFallBackReceiver extends BroadcastReceiver {

  private static final String TAG = "ConnectivityCtrlService/IRFallback Receiver";

  /**
   * Processes IRFallBack action
   */
  @Override
  public void onReceive(Context context, Intent intent) {

    // Logged before validation, so every delivery appears in the log, even a rejected one.
    Log.i(TAG, "IRFallback intent received");

    String action;

    // validate input intent
    if (intent == null) {
      Log.e(TAG, "'Intent is not valid");
      return;
    }

    // get action from the intent
    action = intent.getAction();
    if (action == null) {
      Log.e(TAG, "No action in the intent");
      return;
    }

    // Send intent to controller service via startservice
    if ("com.amazon.policy.keypolicymanager.IRFallback".equals(action)) {
      Intent serviceIntent = new Intent(context, ConnectivityControllerService.class);
      serviceIntent.setAction("com.amazon.policy.keypolicymanager.IRFallback");
      context.startService(serviceIntent);
    }
  }
}
