package com.amazon.connectivitycontroller.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.amazon.connectivitycontroller.dfu.DFU;
import com.amazon.connectivitymanager.ConnectivityManager;

/**
 * Bluetooth device backing a remote device.
 */
public final class RemoteBluetoothDevice extends BaseDevice {
    private static final String TAG = "RemoteBluetoothDevice";
    /**
     * Upper bound on wipe tries per remoteWipe call.
     */
    private static final int WIPE_ATTEMPTS = 5;
    private BluetoothDevice mBluetoothDevice;

    /** Constructor
     *
     * @param device bluetooth device
     */
    public RemoteBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    /**
     *
     * @return bluetooth device
     */
    public BluetoothDevice getDevice() {
        return mBluetoothDevice;
    }

    /**
     * If this device is Bluetooth, force it to reset to factory default.
     */
    @Override
    public void remoteWipe(Context context, boolean isResumable) {
        if (mBluetoothDevice == null) {
            Log.e(TAG, "Invalid Bluetooth Device");
            return;
        }

        // Only the masked form of the address is written to the log.
        String macAddr = ConnectivityManager.maskMACAddress(mBluetoothDevice.getAddress());
        // Runs up to five attempts and stops at the first error code 0. If all five fail, it
        // returns with no error passed to the caller.
        for (int count = 1; count <= WIPE_ATTEMPTS; count++) {
            Log.d(TAG, String.format("Wiping remote prior to unpairing. (%d/%d) [%s]", count, WIPE_ATTEMPTS, macAddr));
            // A new DFU is built for each attempt.
            DFU dfu = new DFU(context, mBluetoothDevice);
            // retry a few times if needed
            int errorCode = dfu.remoteWipe(isResumable);
            if (errorCode == 0) {
                return;
            }
            Log.d(TAG, " failed remoteWipe");
        }
    }
}
