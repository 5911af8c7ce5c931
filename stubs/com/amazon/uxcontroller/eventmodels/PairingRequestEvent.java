/*
 * Stand-in for the platform's com.amazon.uxcontroller.eventmodels.PairingRequestEvent, which cannot
 * be had here.
 */
package com.amazon.uxcontroller.eventmodels;

/**
 * A device asks to pair: the user confirms the key or enters a PIN.
 */
public class PairingRequestEvent extends BaseEvent {
    private final String mDeviceName;
    private final String mDeviceAddress;
    private final int mPairingKey;
    private final int mPairingType;
    private final boolean mPairingSecured;

    public PairingRequestEvent(int eventType, String deviceName, String deviceAddress,
            int pairingKey, int pairingType, boolean pairingSecured) {
        super(eventType);
        mDeviceName = deviceName;
        mDeviceAddress = deviceAddress;
        mPairingKey = pairingKey;
        mPairingType = pairingType;
        mPairingSecured = pairingSecured;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public int getPairingKey() {
        return mPairingKey;
    }

    public int getPairingType() {
        return mPairingType;
    }

    public boolean isPairingSecured() {
        return mPairingSecured;
    }
}
