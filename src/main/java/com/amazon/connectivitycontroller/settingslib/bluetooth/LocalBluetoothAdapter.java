/*
 * A thin wrapper that forwards scan, discoverability and device lookups to a single
 * BluetoothAdapter. It adds only a restart rule for scans and a seconds-to-Duration conversion.
 */
package com.amazon.connectivitycontroller.settingslib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.time.Duration;
import java.util.Set;

/**
 * Wraps the local BluetoothAdapter with the operations the controller uses.
 */
public final class LocalBluetoothAdapter {
    private final BluetoothAdapter mAdapter;

    LocalBluetoothAdapter(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Sets how long, in seconds, the adapter stays discoverable.
     */
    public void setDiscoverableTimeout(int timeout) {
        // The int is read as seconds, so 120 becomes Duration.ofSeconds(120).
        mAdapter.setDiscoverableTimeout(Duration.ofSeconds(timeout));
    }

    public boolean isDiscovering() {
        return mAdapter.isDiscovering();
    }

    public int getScanMode() {
        return mAdapter.getScanMode();
    }

    public void setScanMode(int mode) {
        mAdapter.setScanMode(mode);
    }

    /**
     * Starts a scan. A scan already running is restarted only when force is set.
     */
    public void startScanning(boolean force) {
        // With a scan running, startScanning(false) returns at once, and startScanning(true)
        // cancels it and starts a new one. With no scan running, both start one.
        if (mAdapter.isDiscovering()) {
            if (!force) {
                return;
            }
            mAdapter.cancelDiscovery();
        }
        mAdapter.startDiscovery();
    }

    public void cancelDiscovery() {
        mAdapter.cancelDiscovery();
    }

    public boolean isEnabled() {
        return mAdapter.isEnabled();
    }

    public BluetoothDevice getRemoteDevice(String address) {
        // BluetoothAdapter throws IllegalArgumentException for a malformed address.
        return mAdapter.getRemoteDevice(address);
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return mAdapter.getBondedDevices();
    }
}
