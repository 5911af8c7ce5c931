/*
 * Implements LocalBluetoothProfile for the headset profile by forwarding to the BluetoothHeadset
 * proxy, which the adapter delivers asynchronously through a ServiceListener. The proxy field is
 * set when the service connects and cleared when it disconnects. Every state method checks it and
 * falls back to disconnected, forbidden or false. Resource lookups return 0, and the ordinal is
 * fixed at 0.
 */
package com.amazon.connectivitycontroller.settingslib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * The hands-free (HFP) headset profile, over the BluetoothHeadset proxy once the adapter hands
 * it out. Until then nothing is connected or preferred.
 */
public final class HeadsetProfile implements LocalBluetoothProfile {
    /**
     * This profile's position among the profiles, as returned by getOrdinal.
     */
    private static final int ORDINAL = 0;
    /**
     * Written from the ServiceListener callbacks and read by every method. It is null before the
     * first connection and after the service disconnects.
     */
    private BluetoothHeadset mService;

    HeadsetProfile(Context context, BluetoothAdapter adapter) {
        // Binding is asynchronous, so right after construction isProfileReady is false until
        // onServiceConnected runs.
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // The cast holds because the listener was registered for BluetoothProfile.HEADSET
                // only.
                mService = (BluetoothHeadset) proxy;
            }

            @Override
            public void onServiceDisconnected(int profile) {
                mService = null;
            }
        }, BluetoothProfile.HEADSET);
    }

    @Override
    public boolean connect(BluetoothDevice device) {
        // Short-circuits to false while unbound; otherwise returns the proxy's own result.
        return mService != null && mService.connect(device);
    }

    @Override
    public boolean disconnect(BluetoothDevice device) {
        return mService != null && mService.disconnect(device);
    }

    @Override
    public int getConnectionStatus(BluetoothDevice device) {
        // Unbound reads as STATE_DISCONNECTED, so this cannot tell "no service" from "not
        // connected". isProfileReady makes that distinction.
        return mService == null ? BluetoothProfile.STATE_DISCONNECTED
                : mService.getConnectionState(device);
    }

    @Override
    public int getDrawableResource(BluetoothClass btClass) {
        // 0 means no resource; the name and summary lookups return the same.
        return 0;
    }

    @Override
    public int getNameResource(BluetoothDevice device) {
        return 0;
    }

    @Override
    public int getOrdinal() {
        return ORDINAL;
    }

    @Override
    public int getPreferred(BluetoothDevice device) {
        return mService == null ? BluetoothProfile.CONNECTION_POLICY_FORBIDDEN
                : mService.getConnectionPolicy(device);
    }

    @Override
    public int getSummaryResourceForDevice(BluetoothDevice device) {
        return 0;
    }

    @Override
    public boolean isAutoConnectable() {
        return true;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public boolean isPreferred(BluetoothDevice device) {
        // FORBIDDEN is 0 and UNKNOWN is -1, so only ALLOWED (100) counts as preferred. An unbound
        // profile falls back to FORBIDDEN and gives false.
        return getPreferred(device) > BluetoothProfile.CONNECTION_POLICY_FORBIDDEN;
    }

    @Override
    public boolean isProfileReady() {
        return mService != null;
    }

    /**
     * Allows or forbids the profile for the device.
     */
    @Override
    public void setPreferred(BluetoothDevice device, boolean preferred) {
        // Does nothing while unbound, so a preference set before the proxy arrives is not applied.
        if (mService != null) {
            mService.setConnectionPolicy(device, preferred
                    ? BluetoothProfile.CONNECTION_POLICY_ALLOWED
                    : BluetoothProfile.CONNECTION_POLICY_FORBIDDEN);
        }
    }
}
