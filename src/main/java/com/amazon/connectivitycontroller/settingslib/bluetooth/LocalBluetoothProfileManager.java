/*
 * Holds the single HeadsetProfile, created at construction so that its proxy binding starts as
 * soon as this manager exists.
 */
package com.amazon.connectivitycontroller.settingslib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * The local Bluetooth profiles the controller configures.
 */
public final class LocalBluetoothProfileManager {
    private final HeadsetProfile mHeadsetProfile;

    LocalBluetoothProfileManager(Context context, BluetoothAdapter adapter) {
        mHeadsetProfile = new HeadsetProfile(context, adapter);
    }

    /**
     * Returns the same instance on every call.
     */
    public HeadsetProfile getHeadsetProfile() {
        return mHeadsetProfile;
    }
}
