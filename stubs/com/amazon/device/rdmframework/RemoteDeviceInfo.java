/*
 * Stand-in for the platform's com.amazon.device.rdmframework.RemoteDeviceInfo, which cannot be had
 * here: what the RDM service reports about a remote with an action's result.
 */
package com.amazon.device.rdmframework;

/**
 * A remote's firmware, battery and serial number as RDM read them.
 */
public class RemoteDeviceInfo {
    private final RemoteDeviceData mRemoteData;
    private final int mFirmwareVersion;
    private final int mAvailableVersion;
    private final int mBatteryLevel;
    private final String mSerialNumber;

    public RemoteDeviceInfo(RemoteDeviceData remoteData, int firmwareVersion, int availableVersion,
            int batteryLevel, String serialNumber) {
        mRemoteData = remoteData;
        mFirmwareVersion = firmwareVersion;
        mAvailableVersion = availableVersion;
        mBatteryLevel = batteryLevel;
        mSerialNumber = serialNumber;
    }

    public RemoteDeviceData getRemoteData() {
        return mRemoteData;
    }

    public int getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /** The newest firmware version RDM has for this remote. */
    public int getAvailableVersion() {
        return mAvailableVersion;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    @Override
    public String toString() {
        return "RemoteDeviceInfo [" + mRemoteData + ",version:" + mFirmwareVersion + ",available:"
                + mAvailableVersion + ",battery:" + mBatteryLevel + "]";
    }
}
