package com.amazon.connectivitycontroller.utility;

import android.os.SystemClock;

/**
 * One timestamped state transition. MetricBus pairs a start event with an end event and subtracts
 * their times.
 */
public class ConnMetricEvent {
    private int mBatteryLevel;
    private int mCurrentState;
    private String mDSN;
    private String mAddress;
    private String mVersion;
    private int mPid;
    private int mVid;
    private long mTime;
    private int mTargetState;

    /**
     * -1 means unset. MetricBus treats 1 as Bluetooth and 2 as Wi-Fi; any other value adds no
     * per-type counter.
     */
    private int mType = -1; // Could be BT or WiFi so we need the interface

    /**
     * Constructor, no device or target since this could be any random event.
     * @param currentState
     */
    public ConnMetricEvent(int currentState) {
        // pid and vid stay 0 and version and address stay null, so MetricBus attaches no
        // dimensions to this event.
        mCurrentState = currentState;
        // elapsedRealtime is monotonic and counts time in sleep, so durations are not skewed by
        // wall-clock changes.
        mTime = SystemClock.elapsedRealtime();
    }

    /**
     * Constructor
     * @param pid
     * @param vid
     * @param version
     * @param address
     * @param currentState
     * @param targetState
     */
    public ConnMetricEvent(int pid, int vid, String version, String address, int currentState, int targetState) {
        mPid = pid;
        mVid = vid;
        mVersion = version;
        mAddress = address;
        mCurrentState = currentState;
        mTargetState = targetState;
        mTime = SystemClock.elapsedRealtime();
    }

    /**
     * Set the BT or Wi-Fi type via this setter
     * @param type
     */
    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public String getVersion() {
        return mVersion;
    }

    public int getPid() {
        return mPid;
    }

    public int getVid() {
        return mVid;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public int getTargetState() {
        return mTargetState;
    }

    public long getTime() {
        return mTime;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getDSN() {
        return mDSN;
    }

    public void setDSN(String DSN) {
        mDSN = DSN;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLevel = batteryLevel;
    }
}
