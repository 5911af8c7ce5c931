/*
 * Filters Bluetooth broadcasts and forwards the matching ones to ConnectivityControllerService.
 * onReceive drops intents that are null or have no action. It then checks the action against a
 * fixed set of input, A2DP, A2DP sink, ACL disconnect and RSSI update actions. A matching intent
 * is readdressed to the service and started, so the service gets the original action and extras.
 * Other actions are ignored without logging.
 */
package com.amazon.connectivitycontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.connectivitycontroller.service.ConnectivityControllerService;

public class ConnectivityReceiver extends BroadcastReceiver {
  private static final String TAG = "ConnectivityReceiver";

  private static final String CONTROLLER_SERVICE_CLASS =
      ConnectivityControllerService.class.getName();

  /**
   * Receive bluetooth connectivity events and forward them to the controller service.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // TextUtils.isEmpty rejects both a null action and an empty string.
    if ((null == intent) || (TextUtils.isEmpty(intent.getAction()))) {
      Log.e(TAG, "Invalid intent");
      return;
    }

    String action = intent.getAction();

    if ("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED".equals(action)
        || "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)
        || "android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED".equals(action)
        || "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED".equals(action)
        || "android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED".equals(action)
        || "android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)
        || "amazon.bluetooth.device.action.RSSI_UPDATE".equals(action) ) {

      Log.d(TAG, "BT Connectivity events received");
      // setClass makes the intent explicit but keeps its action and extras, so the service can
      // branch on which event arrived.
      intent.setClass(context, ConnectivityControllerService.class);
      context.startService(intent);
    }
  }
}
