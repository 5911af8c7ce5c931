/*
 * Keeps an in-memory list of CachedBluetoothDevice entries and looks them up by linear scan.
 * BluetoothEventManager fills it from bonded devices and broadcasts, always calling findDevice
 * before addDevice.
 */
package com.amazon.connectivitycontroller.settingslib.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The remote devices seen so far, each as one CachedBluetoothDevice.
 */
public final class CachedBluetoothDeviceManager {
    /**
     * Copy-on-write, so lookups and the broadcast receiver can iterate while entries are added or
     * removed.
     */
    private final List<CachedBluetoothDevice> mCachedDevices = new CopyOnWriteArrayList<>();

    /**
     * The cached entry of the device, or null.
     */
    public CachedBluetoothDevice findDevice(BluetoothDevice device) {
        for (CachedBluetoothDevice cachedDevice : mCachedDevices) {
            // BluetoothDevice equality compares addresses, so two instances with the same address
            // match.
            if (cachedDevice.getDevice().equals(device)) {
                return cachedDevice;
            }
        }
        return null;
    }

    /**
     * Caches the device and returns its new entry.
     */
    public CachedBluetoothDevice addDevice(LocalBluetoothAdapter adapter,
            LocalBluetoothProfileManager profileManager, BluetoothDevice device) {
        // There is no duplicate check here. Callers look the device up with findDevice first, as
        // BluetoothEventManager does.
        CachedBluetoothDevice cachedDevice = new CachedBluetoothDevice(adapter, device);
        mCachedDevices.add(cachedDevice);
        return cachedDevice;
    }

    /**
     * Forgets every device that is not bonded.
     */
    public void clearNonBondedDevices() {
        // The loop walks a snapshot, so removing entries inside it neither throws nor skips any.
        // BONDING and BONDED entries stay.
        for (CachedBluetoothDevice cachedDevice : mCachedDevices) {
            if (cachedDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                mCachedDevices.remove(cachedDevice);
            }
        }
    }
}
