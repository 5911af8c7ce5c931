package com.amazon.connectivitycontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.connectivitycontroller.service.ConnectivityControllerService;

/**
 * A receiver that listens for the demo mode enable action and forwards it
 * to ConnectivityControllerService.
 */
public class BLESwitchReceiver extends BroadcastReceiver {
  private static final String TAG = "BLESwitchReceiver";

  /**
   * Receive the demo mode enable intent and start the controller service with it.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Null intent, null action and empty action are all rejected before the action is compared.
    if ((null == intent) || (null == intent.getAction()) || (!(intent.getAction().length() > 0))) {
      Log.e(TAG, "Invalid intent");
      return;
    }

    String action = intent.getAction();

    if ("com.amazon.device.action.ENABLE_DEMO_MODE".equals(action)) {
      Log.d(TAG, "BLESwitchReceiver received");
      // The received intent is made explicit and reused, so the service gets its original action
      // and extras.
      intent.setClass(context, ConnectivityControllerService.class);
      context.startService(intent);
    }
  }
}
