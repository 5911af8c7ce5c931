package com.amazon.connectivitycontroller.devices;

import android.content.Context;

/**
 * Abstract class of underlying transportation
 */
public abstract class BaseDevice {
    /**
     * If this device is Bluetooth, force it to reset to factory default. Not implement for wifi.
     * @param context
     * @param isResumable
     */
    public void remoteWipe(Context context, boolean isResumable) {
    }
}
