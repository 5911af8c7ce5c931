package com.amazon.connectivitycontroller.devices;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * WiFi Direct device backing a remote device.
 * It only holds the underlying device.
 */
public final class RemoteWifiDevice extends BaseDevice {
    private static final String TAG = "RemoteWifiDevice";
    /**
     * Only held and returned. remoteWipe is inherited from BaseDevice and does nothing for this
     * type.
     */
    private WifiP2pDevice mWifiDevice;

    /** 
     * Constructor
     *
     * @param device WiFi P2P device
     */
    public RemoteWifiDevice(WifiP2pDevice device) {
        mWifiDevice = device;
    }

    /**
     *
     * @return Wi-fi P2P device
     */
    public WifiP2pDevice getDevice() {
        return mWifiDevice;
    }
}
