package com.amazon.connectivitycontroller;

import android.content.Context;

import com.amazon.connectivitycontroller.devices.BaseDevice;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.RemoteDevice;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A {@link com.amazon.connectivitymanager.RemoteDevice} with internal state
 * and the optional underlying transport device.
 */
public final class RemoteDeviceInternal extends RemoteDevice {
    private static final String TAG = "RemoteDeviceInternal";

    public static final int ZERO_PID = 0;
    public static final int ZERO_VID = 0;

    private boolean mShowNotification = false;
    private boolean mControllerNotification = false;

    private int mPid;
    private int mVid;
    private String mUpdateKey;
    private BaseDevice mDevice;
    private int mStreamingState;
    /**
     * Every constructor passes this to RemoteDevice, so a new device reports -1 until
     * setBatteryLevel or updateBatteryLevel stores a level.
     */
    private static final int INIT_BATTERY_LEVEL = -1;

    /**
     * Constructor
     *
     * @param name mandatory name of device
     * @param mac mandatory mac of device
     * @param pid optional product id of device
     * @param vid optional vendor id of device
     * @param connectionType mandatory connection type of device
     * @param gamecontrollerType game controller type of device
     * @param dsn optional device serial number
     * @param category mandatory category of device
     * @param version OS version of device
     * @param updateKey update key of device
     * @param isPaired pairing state of device
     * @param connectedState connection state of device
     * @param improperBatteryLevel improper battery level
     * @param showNotification true if device show notification
     * @param isHeadPhoneSupported true if device supports head phone audio
     * @param isHeadphoneConnected true if the headphone is connected
     * @param isAudioEnabled true if the audio is enabled
     * @param inputDescriptor input descriptor
     * @param device can be null if no embedded IPC is required
     */
    public RemoteDeviceInternal(String name, String mac, int pid, int vid, int connectionType, int gamecontrollerType, String dsn, int[] category,
                                String version, String updateKey, int isPaired, int connectedState, int improperBatteryLevel, boolean showNotification, boolean isHeadPhoneSupported,
                                boolean isHeadphoneConnected, boolean isAudioEnabled, String inputDescriptor, BaseDevice device) {
        // Passes groupId 0 and no peer devices. mControllerNotification keeps its default of
        // false.
        super(name, mac, connectionType, gamecontrollerType, dsn, category, version, isPaired, connectedState, improperBatteryLevel, isHeadPhoneSupported, isHeadphoneConnected, isAudioEnabled, inputDescriptor, INIT_BATTERY_LEVEL, false, 0, null);
        mPid = pid;
        mVid = vid;
        mUpdateKey = updateKey;
        mDevice = device;
        // Every constructor starts the streaming state at 1; setStreamingState is the only other
        // writer.
        mStreamingState = 1;
        mShowNotification = showNotification;
    }


    /**
     * Constructor
     *
     * @param name mandatory name of device
     * @param mac mandatory mac of device
     * @param pid optional product id of device
     * @param vid optional vendor id of device
     * @param connectionType mandatory connection type of device
     * @param gamecontrollerType game controller type of device
     * @param dsn optional device serial number
     * @param category mandatory category of device
     * @param version OS version of device
     * @param updateKey update key of device
     * @param isPaired pairing state of device
     * @param connectedState connection state of device
     * @param improperBatteryLevel improper battery level
     * @param showControllerNotification true if device will show controller notification
     * @param showNotification true if device show notification
     * @param isHeadPhoneSupported true if device supports head phone audio
     * @param isHeadphoneConnected true if the headphone is connected
     * @param isAudioEnabled true if the audio is enabled
     * @param inputDescriptor input descriptor
     * @param device can be null if no embedded IPC is required
     */
    public RemoteDeviceInternal(String name, String mac, int pid, int vid, int connectionType, int gamecontrollerType, String dsn, int[] category,
                                String version, String updateKey, int isPaired, int connectedState, int improperBatteryLevel, boolean showControllerNotification, boolean showNotification, boolean isHeadPhoneSupported,
                                boolean isHeadphoneConnected, boolean isAudioEnabled, String inputDescriptor, BaseDevice device) {
        // Same as the constructor above, except that it also records showControllerNotification.
        super(name, mac, connectionType, gamecontrollerType, dsn, category, version, isPaired, connectedState, improperBatteryLevel, isHeadPhoneSupported, isHeadphoneConnected, isAudioEnabled, inputDescriptor, INIT_BATTERY_LEVEL, false, 0 , null);
        mPid = pid;
        mVid = vid;
        mUpdateKey = updateKey;
        mDevice = device;
        mStreamingState = 1;
        mShowNotification = showNotification;
        mControllerNotification = showControllerNotification;
    }

    /**
     * Constructor
     *
     * @param name mandatory name of device
     * @param mac mandatory mac of device
     * @param pid optional product id of device
     * @param vid optional vendor id of device
     * @param connectionType mandatory connection type of device
     * @param gamecontrollerType game controller type of device
     * @param dsn optional device serial number
     * @param category mandatory category of device
     * @param version OS version of device
     * @param updateKey update key of device
     * @param isPaired pairing state of device
     * @param connectedState connection state of device
     * @param improperBatteryLevel improper battery level
     * @param showControllerNotification true if device will show controller notification
     * @param showNotification true if device show notification
     * @param isHeadPhoneSupported true if device supports head phone audio
     * @param isHeadphoneConnected true if the headphone is connected
     * @param isAudioEnabled true if the audio is enabled
     * @param inputDescriptor input descriptor
     * @param device can be null if no embedded IPC is required
     * @param groupId group ID
     * @param peerDevices peer devices address
     */
    public RemoteDeviceInternal(String name, String mac, int pid, int vid, int connectionType, int gamecontrollerType, String dsn, int[] category,
            String version, String updateKey, int isPaired, int connectedState,
            int improperBatteryLevel, boolean showControllerNotification, boolean showNotification,
            boolean isHeadPhoneSupported,
            boolean isHeadphoneConnected, boolean isAudioEnabled, String inputDescriptor,
            BaseDevice device, long groupId, String[] peerDevices) {
        // This is the only constructor that forwards a real groupId and peerDevices to
        // RemoteDevice.
        super(name, mac, connectionType, gamecontrollerType, dsn, category, version, isPaired, connectedState,
                improperBatteryLevel, isHeadPhoneSupported, isHeadphoneConnected, isAudioEnabled,
                inputDescriptor, INIT_BATTERY_LEVEL, false, groupId, peerDevices);
        mPid = pid;
        mVid = vid;
        mUpdateKey = updateKey;
        mDevice = device;
        mStreamingState = 1;
        mShowNotification = showNotification;
        mControllerNotification = showControllerNotification;
    }

    /**
     * Constructor
     *
     * @param name mandatory name of device
     * @param mac mandatory mac of device
     * @param pid optional product id of device
     * @param vid optional vendor id of device
     * @param connectionType mandatory connection type of device
     * @param dsn optional device serial number
     * @param category mandatory category of device
     * @param version OS version of device
     * @param updateKey update key of device
     * @param isPaired pairing state of device
     * @param connectedState connection state of device
     */
    public RemoteDeviceInternal(String name, String mac, int pid, int vid, int connectionType, String dsn, int[] category,
                                String version, String updateKey, int isPaired, int connectedState) {
        // Short form. It uses game controller type -1 and improper battery level 0, and sets all
        // notification and audio flags to false. It leaves the input descriptor and the backing
        // device null.
        this(name, mac, pid, vid, connectionType, -1, dsn, category, version, updateKey, isPaired, connectedState,
                0, false, false, false, false, false, null, null);
    }

    /**
     * Check if the notification is enabled so that user can see it from notification bar
     * @return
     */
    public boolean isNotificationEnabled() {
        return mShowNotification;
    }


    /**
     * Check if we want to show notification when controller connected
     * @return
     */
    public boolean isControllerNotification() {
        return mControllerNotification;
    }

    /**
     * Get update key
     *
     * @return update key
     */
    public String getUpdateKey() {
        return mUpdateKey;
    }

    /**
     * Set connection state
     *
     * @param connectedState
     */
    public void setConnectionState(int connectedState) {
        // The setters below assign fields of RemoteDevice directly, with no validation.
        mConnectionState = connectedState;
    }

    /**
     * Set paired state
     *
     * @param isPaired
     */
    public void setPairingState(int isPaired) {
        mPairedState = isPaired;
    }

    /**
     * Set headphone connected state
     *
     * @param isHeadphoneConnected
     */
    public void setHeadPhoneConnectedState(boolean isHeadphoneConnected) {
        mHeadPhoneConnected = isHeadphoneConnected;
    }

    /**
     * Set input descriptor
     *
     * @param descriptor
     */
    public void setInputDescriptor(String descriptor) {
        mInputDescriptor = descriptor;
    }

    /**
     * Set battery level
     *
     * @param level
     */
    public void setBatteryLevel(int level) {
        // Stores any value, including -1. updateBatteryLevel is the filtered path.
        mBatteryLevel = level;
    }

    /**
     * Set OS version
     *
     * @param version
     */
    public void setVersion(String version) {
        mVersion = version;
    }

    /**
     * Set updatable
     *
     * @param updatable
     */
    public void setUpdatable(boolean updatable) {
        mUpdatable = updatable;
    }

    /**
     * Set DSN
     *
     * @param DSN
     */
    public void setDSN(String DSN) {
        mDSN = DSN;
    }

    /**
     * Get product ID
     *
     * @return product ID
     */
    public int getPid() {
        return mPid;
    }

    /**
     * Get Vendor ID
     *
     * @return vendor id
     */
    public int getVid() {
        return mVid;
    }

    /**
     * Human readable string
     */
    @Override
    public String toString() {
        // Only pid and update key are appended; vid, streaming state and the backing device are
        // not shown.
        return super.toString() + ", [Pid:" + mPid + ",Update key:" + mUpdateKey + "]";
    }

    /**
     * If this device is a Bluetooth device, force it to reset to factory default.
     */
    public void remoteWipe(Context context) {
        // Same as remoteWipe(context, false).
        remoteWipe(context, false);
    }

    /**
     * If this device is a Bluetooth device, force it to reset to factory default.
     * @param context
     * @param isResumable
     */
    public void remoteWipe(Context context, boolean isResumable) {
        int [] category = getCategory();

        // A null or empty category returns without doing anything.
        if (category == null || (category != null && category.length <= 0)) {
            return;
        }

        // Remote wipe is only done for devices of category 10.
        ArrayList<Integer> target = new ArrayList<Integer>(Arrays.asList(10));
        if (ConnectivityManager.matchCategory(category, target) && mDevice != null) {
            // The short constructor leaves mDevice null, and such a device is skipped. The
            // BaseDevice default does nothing, so only a RemoteBluetoothDevice actually wipes.
            mDevice.remoteWipe(context, isResumable);
        }
    }

    /**
     *
     * @return proprietory device
     */
    public BaseDevice getDevice() {
        return mDevice;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Update category
     *
     * @param category
     */
    public void updateCategory(int[] category) {
        // Keeps the caller's array reference, so later changes to that array show through here.
        mCategory = category;
    }

    public void updateBatteryLevel(int batteryLevel) {
        // Only levels strictly above getInvalidBatteryLvl() are stored. An equal or lower value
        // keeps the previous level.
        if (batteryLevel > getInvalidBatteryLvl()) {
            setBatteryLevel(batteryLevel);
        }
    }

    public boolean isLowOnBattery() {
        // True only when the classified level is exactly 0.
        return getClassifiedBatteryLevel() == 0;
    }

    /**
     * Sets the device's streaming state
     *
     * @param state streaming state
     */
    public void setStreamingState(int state) {
        // There is no range check; any int is stored.
        mStreamingState = state;
    }

    /**
     * Returns the device's streaming state
     *
     * @return streaming state
     */
    public int getStreamingState() {
        return mStreamingState;
    }
}
