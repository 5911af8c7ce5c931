/*
 * Stand-in for the platform's com.amazon.android.service.wifi.WifiAdapterBase, which cannot be had
 * here: the Wi-Fi remote adapter's API. WifiAdapter implements it.
 */
package com.amazon.android.service.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;

/**
 * Discovery and connection of Wi-Fi (P2P) remotes.
 */
public abstract class WifiAdapterBase {
    public abstract boolean startDiscovery();
    public abstract boolean cancelDiscovery();
    public abstract WifiP2pDevice getDevice(String address);
    public abstract boolean isDeviceConnected(String address);
    public abstract boolean connect(WifiP2pDevice device);
    public abstract WifiP2pDeviceList getConnectedDevices();
    public abstract WifiP2pDeviceList getPairedDevices();
    public abstract WifiP2pDeviceList getAwakeDevices();
}
