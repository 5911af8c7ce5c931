/*
 * Stand-in for the platform's com.amazon.connectivitymanager.RemoteDevice, which cannot be had
 * here: the device record clients receive over IControllerManager. Parcelable, and plain fields so
 * Gson can store it.
 */
package com.amazon.connectivitymanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A remote device as clients see it: identity, categories, pairing, connection and battery state.
 */
public class RemoteDevice implements Parcelable {
    /** Battery classes returned by getClassifiedBatteryLevel. */
    private static final int BATTERY_UNKNOWN = -1;
    private static final int BATTERY_LOW = 0;
    private static final int BATTERY_MEDIUM = 1;
    private static final int BATTERY_HIGH = 2;
    /** Levels below this are low, levels above BATTERY_HIGH_LEVEL are high. */
    private static final int BATTERY_LOW_LEVEL = 15;
    private static final int BATTERY_HIGH_LEVEL = 85;
    private static final int UNKNOWN_BATTERY_LEVEL = -1;

    protected String mName;
    protected String mAddress;
    protected int mType;
    protected int mGameControllerType;
    protected String mDSN;
    protected int[] mCategory;
    protected String mVersion;
    protected int mPairedState;
    protected int mConnectionState;
    protected int mInvalidBatteryLevel;
    protected boolean mHeadPhoneSupported;
    protected boolean mHeadPhoneConnected;
    protected boolean mAudioEnabled;
    protected String mInputDescriptor;
    protected int mBatteryLevel;
    protected boolean mUpdatable;
    protected long mGroupId;
    protected String[] mPeerDevices;

    /**
     * Creates a device record.
     */
    public RemoteDevice(String name, String address, int type, int gameControllerType, String dsn,
            int[] category, String version, int pairedState, int connectionState,
            int invalidBatteryLevel, boolean headPhoneSupported, boolean headPhoneConnected,
            boolean audioEnabled, String inputDescriptor, int batteryLevel, boolean updatable,
            long groupId, String[] peerDevices) {
        mName = name;
        mAddress = address;
        mType = type;
        mGameControllerType = gameControllerType;
        mDSN = dsn;
        mCategory = category;
        mVersion = version;
        mPairedState = pairedState;
        mConnectionState = connectionState;
        mInvalidBatteryLevel = invalidBatteryLevel;
        mHeadPhoneSupported = headPhoneSupported;
        mHeadPhoneConnected = headPhoneConnected;
        mAudioEnabled = audioEnabled;
        mInputDescriptor = inputDescriptor;
        mBatteryLevel = batteryLevel;
        mUpdatable = updatable;
        mGroupId = groupId;
        mPeerDevices = peerDevices;
    }

    /**
     * Copies another device's state.
     */
    public RemoteDevice(RemoteDevice other) {
        this(other.mName, other.mAddress, other.mType, other.mGameControllerType, other.mDSN,
                other.mCategory, other.mVersion, other.mPairedState, other.mConnectionState,
                other.mInvalidBatteryLevel, other.mHeadPhoneSupported, other.mHeadPhoneConnected,
                other.mAudioEnabled, other.mInputDescriptor, other.mBatteryLevel,
                other.mUpdatable, other.mGroupId, other.mPeerDevices);
    }

    protected RemoteDevice(Parcel in) {
        this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readString(),
                in.createIntArray(), in.readString(), in.readInt(), in.readInt(), in.readInt(),
                in.readInt() != 0, in.readInt() != 0, in.readInt() != 0, in.readString(),
                in.readInt(), in.readInt() != 0, in.readLong(), in.createStringArray());
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    /** Connection type: 1 Bluetooth, 2 Wi-Fi, 3 Lightning. */
    public int getType() {
        return mType;
    }

    public String getDSN() {
        return mDSN;
    }

    public int[] getCategory() {
        return mCategory;
    }

    public String getVersion() {
        return mVersion;
    }

    /** Pairing state: 0 pairing, 1 paired, 2 not paired. */
    public int getPairedState() {
        return mPairedState;
    }

    /** Connection state: 0 disconnected, 1 connecting, 2 connected. */
    public int getConnectionState() {
        return mConnectionState;
    }

    public boolean isHeadphoneSupported() {
        return mHeadPhoneSupported;
    }

    public boolean isHeadphoneConnected() {
        return mHeadPhoneConnected;
    }

    public String getInputDescriptor() {
        return mInputDescriptor;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public boolean isUpdatable() {
        return mUpdatable;
    }

    /** The level this kind of device reports when it has no valid reading. */
    public int getInvalidBatteryLvl() {
        return mInvalidBatteryLevel;
    }

    /** Forgets the battery level, as after a disconnect. */
    public void resetBattery() {
        mBatteryLevel = UNKNOWN_BATTERY_LEVEL;
    }

    /**
     * Classifies the battery level: -1 unknown (no level above the invalid one), 0 low (below
     * 15), 1 medium, 2 high (above 85).
     */
    public int getClassifiedBatteryLevel() {
        if (mBatteryLevel <= mInvalidBatteryLevel || mBatteryLevel < 0) {
            return BATTERY_UNKNOWN;
        } else if (mBatteryLevel < BATTERY_LOW_LEVEL) {
            return BATTERY_LOW;
        } else if (mBatteryLevel <= BATTERY_HIGH_LEVEL) {
            return BATTERY_MEDIUM;
        }
        return BATTERY_HIGH;
    }

    @Override
    public String toString() {
        return "RemoteDevice [name:" + mName + ",address:"
                + ConnectivityManager.maskMACAddress(mAddress) + ",type:" + mType + ",paired:"
                + mPairedState + ",connected:" + mConnectionState + ",battery:" + mBatteryLevel
                + ",version:" + mVersion + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeString(mAddress);
        out.writeInt(mType);
        out.writeInt(mGameControllerType);
        out.writeString(mDSN);
        out.writeIntArray(mCategory);
        out.writeString(mVersion);
        out.writeInt(mPairedState);
        out.writeInt(mConnectionState);
        out.writeInt(mInvalidBatteryLevel);
        out.writeInt(mHeadPhoneSupported ? 1 : 0);
        out.writeInt(mHeadPhoneConnected ? 1 : 0);
        out.writeInt(mAudioEnabled ? 1 : 0);
        out.writeString(mInputDescriptor);
        out.writeInt(mBatteryLevel);
        out.writeInt(mUpdatable ? 1 : 0);
        out.writeLong(mGroupId);
        out.writeStringArray(mPeerDevices);
    }

    public static final Parcelable.Creator<RemoteDevice> CREATOR =
            new Parcelable.Creator<RemoteDevice>() {
        @Override
        public RemoteDevice createFromParcel(Parcel in) {
            return new RemoteDevice(in);
        }

        @Override
        public RemoteDevice[] newArray(int size) {
            return new RemoteDevice[size];
        }
    };
}
