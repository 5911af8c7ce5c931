/*
 * Stand-in for the platform's Wi-Fi remote adapter com.amazon.android.service.wifi.WifiAdapter,
 * which cannot be had here. The remotes are devices, so it keeps the ones it is given through
 * addDevice() and sends the com.amazon.android.service.wifi.* broadcasts the platform sends:
 * discovery started, each device found, discovery finished, and the connection status.
 */
package com.amazon.android.service.wifi;

import android.app.ActivityThread;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;

/**
 * The Wi-Fi remote adapter: known, connected and paired remotes. A connected remote is awake.
 */
public final class WifiAdapter extends WifiAdapterBase {
    private static final String ACTION_PREFIX = "com.amazon.android.service.wifi.";
    private static final WifiAdapter sAdapter = new WifiAdapter();

    private final WifiP2pDeviceList mDevices = new WifiP2pDeviceList();
    private final WifiP2pDeviceList mConnected = new WifiP2pDeviceList();
    private final WifiP2pDeviceList mPaired = new WifiP2pDeviceList();
    private boolean mDiscovering;

    private WifiAdapter() {
    }

    public static WifiAdapterBase getDefaultAdapter() {
        return sAdapter;
    }

    /** A remote in range of the adapter. */
    public void addDevice(WifiP2pDevice device) {
        mDevices.update(device);
    }

    @Override
    public boolean startDiscovery() {
        mDiscovering = true;
        send(new Intent(ACTION_PREFIX + "DISCOVERY_STARTED"));
        for (WifiP2pDevice device : mDevices.getDeviceList()) {
            send(new Intent(ACTION_PREFIX + "DEVICE_FOUND").putExtra("wifiP2pDevice", device));
        }
        return true;
    }

    @Override
    public boolean cancelDiscovery() {
        // Only a running discovery is announced as finished.
        if (mDiscovering) {
            mDiscovering = false;
            send(new Intent(ACTION_PREFIX + "DISCOVERY_FINISHED"));
        }
        return true;
    }

    @Override
    public WifiP2pDevice getDevice(String address) {
        return mDevices.get(address);
    }

    @Override
    public boolean isDeviceConnected(String address) {
        return mConnected.get(address) != null;
    }

    /** Connects, and with it pairs, the remote; the connection status is broadcast. */
    @Override
    public boolean connect(WifiP2pDevice device) {
        if (mDevices.get(device.deviceAddress) == null) {
            return false;
        }
        mConnected.update(device);
        mPaired.update(device);
        send(new Intent(ACTION_PREFIX + "CONNECTION_STATUS").putExtra("wifiP2pDevice", device)
                .putExtra("connection_state", 2));
        return true;
    }

    @Override
    public WifiP2pDeviceList getConnectedDevices() {
        return new WifiP2pDeviceList(mConnected);
    }

    @Override
    public WifiP2pDeviceList getPairedDevices() {
        return new WifiP2pDeviceList(mPaired);
    }

    @Override
    public WifiP2pDeviceList getAwakeDevices() {
        return new WifiP2pDeviceList(mConnected);
    }

    private static void send(Intent intent) {
        ActivityThread.currentApplication().sendBroadcast(intent);
    }
}
