/*
 * Stand-in for the platform's own additions to android.bluetooth.BluetoothDevice (getPid, getVid,
 * readRssi), which Android 15 lacks. The values come from the remote; here whoever plays it sets
 * them with setIds() and setRssi(), and readRssi() answers with the platform's RSSI_UPDATE
 * broadcast.
 */
package com.amazon.android.bluetooth;

import android.app.ActivityThread;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Product id, vendor id and RSSI of Bluetooth devices, by address.
 */
public final class AmazonBluetoothDevice {
    private static final String ACTION_RSSI_UPDATE = "amazon.bluetooth.device.action.RSSI_UPDATE";
    private static final Map<String, int[]> sIds = new ConcurrentHashMap<>();
    private static final Map<String, Integer> sRssi = new ConcurrentHashMap<>();

    private AmazonBluetoothDevice() {
    }

    /** The product and vendor ids the device reports. */
    public static void setIds(String address, int pid, int vid) {
        sIds.put(address, new int[] {pid, vid});
    }

    /** The signal strength the device is received with. */
    public static void setRssi(String address, int rssi) {
        sRssi.put(address, rssi);
    }

    /** The device's product id, 0 when unknown. */
    public static int getPid(BluetoothDevice device) {
        int[] ids = sIds.get(device.getAddress());
        return ids == null ? 0 : ids[0];
    }

    /** The device's vendor id, 0 when unknown. */
    public static int getVid(BluetoothDevice device) {
        int[] ids = sIds.get(device.getAddress());
        return ids == null ? 0 : ids[1];
    }

    /**
     * Reads the device's RSSI; the answer is broadcast as RSSI_UPDATE. False when it has none.
     */
    public static boolean readRssi(BluetoothDevice device) {
        Integer rssi = sRssi.get(device.getAddress());
        if (rssi == null) {
            return false;
        }
        ActivityThread.currentApplication().sendBroadcast(new Intent(ACTION_RSSI_UPDATE)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.intValue()));
        return true;
    }
}
