/*
 * Handles two Bluetooth input battery broadcasts about the device named in the intent. A
 * report-found broadcast opens a HID host profile proxy to ask that device for its battery level.
 * A level-update broadcast forwards the level and the device's MAC address to
 * ConnectivityControllerService through startService. A broadcast without a device extra is
 * dropped before either branch runs.
 */
package com.amazon.connectivitycontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.connectivitycontroller.service.ConnectivityControllerService;

public class RemoteBatteryLevelReceiver extends BroadcastReceiver {
    private static final String TAG = RemoteBatteryLevelReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        final BluetoothDevice device = intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE);
        // This check runs before the action is inspected, so every action, including one matching
        // neither branch, needs the device extra.
        if (device == null) {
            Log.e(TAG, "Battery level can't be updated for an invalid device");
            return;
        }

        // The constant string comes first, so a null action falls through without an exception,
        // and an unmatched action does nothing.
        if ("amazon.bluetooth.input.profile.action.BATTERY_REPORT_FOUND".equals(action)) {
            Log.d(TAG, "Bluetooth Battery Report Found");

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The proxy is delivered asynchronously, after onReceive has returned. The value
            // returned by getBatteryLevel is not used here, and the proxy is closed once asked.
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    BluetoothInputDevice inputDevice = (BluetoothInputDevice)proxy;
                    inputDevice.getBatteryLevel(device);
                    adapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.HID_HOST);

        } else if ("amazon.bluetooth.input.profile.action.BATTERY_LEVEL_UPDATE".equals(action)) {
            Log.d(TAG, "BluetoothInputDevice.ACTION_BATTERY_LEVEL_UPDATE received");
            // A missing extra is logged as an error, while a present value of -1 returns silently
            // at the next check.
            if (!intent.hasExtra("amazon.bluetooth.BluetoothInputDevice.extra.BATTERY_LEVEL")) {
                Log.e(TAG, "Battery level can't be updated for Bluetooth Input device");
                return;
            }
            int batteryLevel = intent.getIntExtra("amazon.bluetooth.BluetoothInputDevice.extra.BATTERY_LEVEL", -1);
            if (batteryLevel == -1) {
                return;
            }
            String macAddr = device.getAddress();
            // The explicit intent carries the level unchanged, so an update of 80 reaches the
            // service as extra battery=80 beside the device's mac.
            Intent i = new Intent(context, ConnectivityControllerService.class);
            i.setAction("com.amazon.device.action.BATTERY_LEVEL");
            i.putExtra("mac", macAddr);
            i.putExtra("battery", batteryLevel);
            context.startService(i);
        }
    }
}
