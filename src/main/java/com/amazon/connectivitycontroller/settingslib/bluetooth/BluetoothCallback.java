package com.amazon.connectivitycontroller.settingslib.bluetooth;

/**
 * Receives Bluetooth adapter, scan and per-device events; each int argument carries the new state
 * value.
 */
public interface BluetoothCallback {
    void onBluetoothStateChanged(int i);
    void onConnectionStateChanged(CachedBluetoothDevice cachedBluetoothDevice, int i);
    void onDeviceAdded(CachedBluetoothDevice cachedBluetoothDevice);
    void onDeviceBondStateChanged(CachedBluetoothDevice cachedBluetoothDevice, int i);
    void onDeviceDeleted(CachedBluetoothDevice cachedBluetoothDevice);
    void onScanningStateChanged(boolean z);
}
