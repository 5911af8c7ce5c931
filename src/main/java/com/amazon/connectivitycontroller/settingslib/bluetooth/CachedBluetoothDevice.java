/*
 * Wraps one BluetoothDevice together with the LocalBluetoothAdapter it was found through. State
 * queries read the platform device live, and nothing is stored besides the two references.
 */
package com.amazon.connectivitycontroller.settingslib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * A remote Bluetooth device as the controller sees it: bond and connection state, pairing and
 * connecting.
 */
public final class CachedBluetoothDevice {
    private static final String TAG = "CachedBluetoothDevice";
    private final LocalBluetoothAdapter mLocalAdapter;
    private final BluetoothDevice mDevice;

    CachedBluetoothDevice(LocalBluetoothAdapter adapter, BluetoothDevice device) {
        mLocalAdapter = adapter;
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Read from the platform device on every call rather than kept in a field.
     */
    public boolean isConnected() {
        return mDevice.isConnected();
    }

    public int getBondState() {
        return mDevice.getBondState();
    }

    /**
     * Connects the device's profiles.
     */
    public void connect(boolean connectAllProfiles) {
        Log.d(TAG, "connect, all profiles:" + connectAllProfiles);
        mDevice.connect();
    }

    public void disconnect() {
        mDevice.disconnect();
    }

    /**
     * Starts bonding, stopping a running scan first as it slows pairing down.
     */
    public boolean startPairing() {
        if (mLocalAdapter.isDiscovering()) {
            mLocalAdapter.cancelDiscovery();
        }
        // Returns createBond's result, which is false when bonding could not be started.
        return mDevice.createBond();
    }

    /**
     * Removes the bond, or stops a bonding in progress.
     */
    public void unpair() {
        // In BOND_NONE neither branch runs, so unpairing a device that is not bonded does nothing.
        int state = getBondState();
        if (state == BluetoothDevice.BOND_BONDING) {
            mDevice.cancelBondProcess();
        } else if (state == BluetoothDevice.BOND_BONDED) {
            mDevice.removeBond();
        }
    }
}
