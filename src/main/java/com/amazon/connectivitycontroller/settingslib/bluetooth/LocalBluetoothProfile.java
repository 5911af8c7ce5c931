/*
 * Declares the per-device operations one Bluetooth profile offers: connecting and disconnecting,
 * reporting connection status and preference, and supplying name, summary and icon resource ids.
 */
package com.amazon.connectivitycontroller.settingslib.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public interface LocalBluetoothProfile {
    boolean connect(BluetoothDevice bluetoothDevice);
    boolean disconnect(BluetoothDevice bluetoothDevice);
    int getConnectionStatus(BluetoothDevice bluetoothDevice);
    /**
     * Takes a device class rather than a device, so an icon id can be chosen from the class alone.
     */
    int getDrawableResource(BluetoothClass bluetoothClass);
    int getNameResource(BluetoothDevice bluetoothDevice);
    int getOrdinal();
    int getPreferred(BluetoothDevice bluetoothDevice);
    int getSummaryResourceForDevice(BluetoothDevice bluetoothDevice);
    boolean isAutoConnectable();
    boolean isConnectable();
    boolean isPreferred(BluetoothDevice bluetoothDevice);
    boolean isProfileReady();
    void setPreferred(BluetoothDevice bluetoothDevice, boolean preferred);
}
