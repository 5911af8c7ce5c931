/*
 * Declares the listener callbacks that report Bluetooth adapter state, scanning start and stop,
 * and per-device add, delete, bond and connection changes to an implementer.
 */
package com.amazon.connectivitycontroller.settingslib.bluetooth;

public interface BluetoothCallback {
    void onBluetoothStateChanged(int bluetoothState);
    void onConnectionStateChanged(CachedBluetoothDevice cachedBluetoothDevice, int newState);
    void onDeviceAdded(CachedBluetoothDevice cachedBluetoothDevice);
    void onDeviceBondStateChanged(CachedBluetoothDevice cachedBluetoothDevice, int bondState);
    void onDeviceDeleted(CachedBluetoothDevice cachedBluetoothDevice);
    void onScanningStateChanged(boolean started);
}
