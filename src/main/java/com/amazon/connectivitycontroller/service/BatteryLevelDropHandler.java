/*
 * Tracks battery readings per remote address and records a metric when a reading falls 5 or more
 * below the previous one. The public update methods only post messages, so all state, including
 * the maps and the last-keypress fields, is read and written in order on the handler's looper
 * thread. start loads the persisted level, time and version per address, and later readings are
 * compared against those values. Key events label each record with the kind of its latest press:
 * BT, IR, BT/IR or Voice. On a drop, a copy of the record waits in a pending map, an RSSI read is
 * requested, and the copy is emitted when an RSSI message for that address is handled.
 */
package com.amazon.connectivitycontroller.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.amazon.android.bluetooth.AmazonBluetoothDevice;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.utility.MetricsUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class stores battery level, rssi and key press metric data of remote devices
 * for calculating their battery drops.
 *
 * Once a device's battery level drops by 5 or more, the stored info together with the device's
 * RSSI is recorded as a metric.
 *
 * Battery levels and versions are persisted in shared preferences so they survive restarts.
 */
public final class BatteryLevelDropHandler extends Handler {
    /**
     * Each entry is keyed by device address and holds a "level:time:version" string, with time in
     * seconds since the epoch.
     */
    private static final String SHARED_PREF_NAME = "BatteryLevelDropSharedPrefs";

    // Upper bound on the number of cached device ID to address mappings.
    private static final int MAX_CACHED_DEVICE_SIZE = 10;
    /**
     * A BT press and an IR press of the same key code closer than this, measured with
     * elapsedRealtime, count as one BT/IR press.
     */
    private static final int BT_IR_KEYPRESS_INTERVAL = 100; // In millisecond
    /**
     * Stored after a BT/IR pair is matched so that the pair's second press cannot also pair with a
     * third press.
     */
    private static final int INVALID_KEYCODE = -1;

    // Loads the saved battery data from shared preferences.
    private static final int CMD_HANDLER_START = 0;

    /**
     * Message what codes; each public method posts one of these with its object in obj and any
     * number in arg1.
     */
    private static final int CMD_UPDATE_KEY_CODE = 1;
    private static final int CMD_UPDATE_DEVICE_RSSI = 2;
    private static final int CMD_UPDATE_DEVICE_BATTERY = 3;
    private static final int CMD_UPDATE_DEVICE_VERSION = 4;

    // Battery level dropping record for connected devices
    private HashMap<String, MetricInfo> mMetricInfo = new HashMap<String, MetricInfo>();

    // Data to emit once the battery level has dropped by 5 or more. It is emitted when the
    // device's RSSI arrives and then removed.
    private HashMap<String, MetricInfo> mMetricInfoToEmit = new HashMap<String, MetricInfo>();

    // This cache maps a device ID to its unique ID (address). Its size is kept under
    // MAX_CACHED_DEVICE_SIZE.
    private HashMap<Integer, String> mCachedIdWithAddress = new HashMap<Integer, String>(MAX_CACHED_DEVICE_SIZE);
    private InputManager mInputManager;
    private String mDeviceAddressOfLastKeypress; // last device address that has a keypress
    /**
     * Key code and elapsedRealtime of the last press that did not complete a BT/IR pair.
     */
    private int mLastKeyCode;
    private long mLastKeyPressTime;
    /**
     * Every IR and BT/IR classification in handleMessage depends on this platform feature flag.
     */
    private boolean mHasIrSupport;
    private SharedPreferences mSharedPreferences;

    public BatteryLevelDropHandler(Looper looper, Context context) {
        super(looper);
        mInputManager = InputManager.getInstance();
        mHasIrSupport = context.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR);
        mSharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * On a cache miss with 10 entries held, the smallest id is evicted before the lookup; for
     * example, with ids 3 to 12 cached, looking up 15 drops 3. An unknown input device returns
     * null and is not cached, so a later call retries it. A null result is treated as an IR press
     * by the key-event handling.
     */
    private String getAddressWithDeviceId(int deviceId) {
        String name = null;
        if (mCachedIdWithAddress.containsKey(deviceId)) {
            name = mCachedIdWithAddress.get(deviceId);
        } else {
            if (mCachedIdWithAddress.size() >= MAX_CACHED_DEVICE_SIZE) {
                // If the size exceeds limit, remove devices from cache.
                final ArrayList<Integer> ids = new ArrayList<Integer>(mCachedIdWithAddress.keySet());
                Collections.sort(ids);
                mCachedIdWithAddress.remove(ids.get(0));  // Remove the one with the smallest ID.
            }
            InputDevice d = mInputManager.getInputDevice(deviceId);
            if (d != null) {
                name = d.getBluetoothAddress();
                mCachedIdWithAddress.put(deviceId, name);
            }
        }
        return name;
    }

    /**
     * Returns the live record, creating and storing an empty one on first use, so callers change
     * the map entry directly.
     */
    private MetricInfo getMetricInfo(final String address) {
        MetricInfo info = mMetricInfo.get(address);
        if (info == null) {
            info = new MetricInfo();
            mMetricInfo.put(address, info);
        }
        return info;
    }

    /**
     * Holds the remote's identity, RSSI, and both the current and previous battery reading and key
     * category; the previous values let a drop be measured and a key category be undone.
     */
    private class MetricInfo {
        public static final String CATEGORY_VOICE = "Voice";
        public static final String CATEGORY_IR = "IR";
        public static final String CATEGORY_BT = "BT";
        public static final String CATEGORY_BT_IR = "BT/IR";
        public static final String CATEGORY_NA = "N/A";
        private int mPid, mVid, mRssi, mBatteryLevel, mLastBatteryLevel;
        private long mBatteryTime, mLastBatteryTime;
        private String mVersion, mKeyCategory, mLastKeyCategory;

        public MetricInfo() {
        }

        /**
         * Used to freeze the values at the moment a drop is found, so later updates to the live
         * record do not alter the pending metric.
         */
        public MetricInfo(final MetricInfo info) {
            mPid = info.mPid;
            mVid = info.mVid;
            mVersion = info.mVersion;
            mRssi = info.mRssi;
            mBatteryLevel = info.mBatteryLevel;
            mLastBatteryLevel = info.mLastBatteryLevel;
            mBatteryTime = info.mBatteryTime;
            mLastBatteryTime = info.mLastBatteryTime;
            mKeyCategory = info.mKeyCategory;
            mLastKeyCategory = info.mLastKeyCategory;
        }

        public int getBatteryLevel() {
            return mBatteryLevel;
        }

        public long getBatteryRecordTime() {
            return mBatteryTime;
        }

        public String getVersion() {
            return mVersion;
        }

        /**
         * A null version keeps the existing one, which may have been loaded from preferences.
         */
        public void setRemoteInfo(int pid, int vid, String version) {
            mPid = pid;
            mVid = vid;
            if (version != null) {
                mVersion = version;
            }
        }

        public void setBatteryLevel(int level) {
            // Time is stored in whole seconds, so the duration passed by emit is in seconds.
            setBatteryLevel(level, System.currentTimeMillis()/1000);
        }

        /**
         * Shifts the current reading into the previous one, so readings of 80 then 74 give a drop
         * of 6. A fresh record's previous level is 0, so its first reading never counts as a drop.
         */
        public void setBatteryLevel(int level, long time) {
            mLastBatteryLevel = mBatteryLevel;
            mLastBatteryTime = mBatteryTime;
            mBatteryLevel = level;
            mBatteryTime = time;
        }

        public void setRssi(int rssi) {
            mRssi = rssi;
        }

        public void setVersion(final String version) {
            mVersion = version;
        }

        public void setKeyCategory(int keyCode) {
            setKeyCategory(getKeyCategory(keyCode));
        }

        /**
         * Keeps exactly one earlier value, so resetKeyCategory can undo only the latest change.
         */
        public void setKeyCategory(String category) {
            mLastKeyCategory = mKeyCategory;
            mKeyCategory = category;
        }

        public void resetKeyCategory() {
            mKeyCategory = mLastKeyCategory;
        }

        /**
         * An unchanged or rising level gives zero or less and never meets the threshold.
         */
        public boolean meetBatteryDropThreshold() {
            return mLastBatteryLevel - mBatteryLevel >= 5;
        }

        /**
         * A record that has seen no key press reports N/A.
         */
        public void emit() {
            MetricsUtility.recordKdmMetricForBatteryLevelDrop(mPid, mVid, mVersion, mRssi,
                    mBatteryLevel, mLastBatteryLevel, mBatteryTime - mLastBatteryTime,
                    mKeyCategory != null ? mKeyCategory : CATEGORY_NA);
        }

        /**
         * Any code not listed is BT; volume, power and mute choose between BT and BT/IR by
         * mHasIrSupport, and search maps to Voice.
         */
        private String getKeyCategory(int keyCode) {
            String ret = CATEGORY_BT;
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                ret = mHasIrSupport ? CATEGORY_BT : CATEGORY_BT_IR;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                ret = CATEGORY_VOICE;
                break;
            }
            return ret;
        }
    }

    /**
     * getMetricInfo runs before parsing, so every stored key gets a record, even a malformed one.
     * Values that do not split into three parts are skipped but left stored, while a number that
     * fails to parse removes the entry. The text "null" is what saveDevice writes for a missing
     * version. Because setBatteryLevel shifts values, a loaded level becomes the baseline for the
     * next live reading.
     */
    private void initialize() {
        final Map<String, ?> sharedPrefs = mSharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : sharedPrefs.entrySet()) {
            final MetricInfo info = getMetricInfo(entry.getKey());
            String[] vals = ((String)entry.getValue()).split(":");
            if (vals.length == 3) {
                try {
                    info.setBatteryLevel(Integer.valueOf(vals[0]), Long.valueOf(vals[1]));
                    if (!"null".equals(vals[2])) {
                        info.setVersion(vals[2]);
                    }
                } catch (NumberFormatException e) {
                    mSharedPreferences.edit().remove(entry.getKey()).commit();
                }
            }
        }
    }

    /**
     * A null version is written as "null", which initialize reads back as no version.
     */
    private void saveDevice(String address, MetricInfo info) {
        if (address != null) {
            mSharedPreferences.edit().putString(address, info.getBatteryLevel() + ":"
                    + info.getBatteryRecordTime() + ":" + info.getVersion()).commit();
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
        case CMD_HANDLER_START:
            // Get battery related data of devices from shared preferences
            initialize();
            break;

        case CMD_UPDATE_KEY_CODE:
            final KeyEvent keyEvent = (KeyEvent) msg.obj;
            String address = getAddressWithDeviceId(keyEvent.getDeviceId());
            int keyCode = keyEvent.getKeyCode();
            // Assign key press time as the moment when the message is processed
            long keyPressTime = SystemClock.elapsedRealtime();
            boolean isBtIrKeypress = false;

            // A pair needs IR support, the same key code, less than 100 ms since the last unpaired
            // press, and an address on exactly one of the two presses. For example, a BT press at
            // 1000 ms and an IR press of the same key at 1060 ms pair, but an IR press at 1120 ms
            // does not.
            if (mHasIrSupport && keyCode == mLastKeyCode
                    && keyPressTime - mLastKeyPressTime < BT_IR_KEYPRESS_INTERVAL
                    && ((mDeviceAddressOfLastKeypress == null && address != null)
                            || (mDeviceAddressOfLastKeypress != null && address == null))) {
                // When IR has same key code of BT within 100 milliseconds, it's considered as a
                // duplicate IR key press. We record it as BT_IR key press.
                isBtIrKeypress = true;
            }

            // If this BT press completes a pair begun by an IR press, that IR press had labelled
            // every record IR. Each record is therefore stepped back once before this device is
            // labelled BT/IR.
            if (address != null) { // Get valid packet from BT device
                final MetricInfo info = getMetricInfo(address);
                if (isBtIrKeypress) {
                    for (final MetricInfo deviceInfo : mMetricInfo.values()) {
                        // Undo the category set by the preceding IR keypress on all devices.
                        deviceInfo.resetKeyCategory();
                    }
                    info.setKeyCategory(MetricInfo.CATEGORY_BT_IR);
                } else {
                    info.setKeyCategory(keyCode);
                }
            } else if (isBtIrKeypress) { // Get valid packet from IR device
                final MetricInfo info = getMetricInfo(mDeviceAddressOfLastKeypress);
                info.setKeyCategory(MetricInfo.CATEGORY_BT_IR);
            } else if (mHasIrSupport) {
                // An IR keypress without a matching BT keypress within 100 milliseconds is
                // recorded as IR keypress for all devices.
                for (final MetricInfo deviceInfo : mMetricInfo.values()) {
                    deviceInfo.setKeyCategory(MetricInfo.CATEGORY_IR);
                }
            }

            // After a pair, the last time is kept but the key code is invalidated, so the next
            // press starts a new possible pair.
            if (isBtIrKeypress) {
                mLastKeyCode = INVALID_KEYCODE;
                mDeviceAddressOfLastKeypress = null;
            } else {
                mLastKeyCode = keyCode;
                mLastKeyPressTime = keyPressTime;
                mDeviceAddressOfLastKeypress = address;
            }
            break;

        // RSSI is ignored unless a drop is pending for the address. The entry is removed before
        // emitting, so each pending copy is emitted once, and a second drop before the RSSI
        // arrives replaces the copy.
        case CMD_UPDATE_DEVICE_RSSI:
            final int rssi = msg.arg1;
            final BluetoothDevice rd = (BluetoothDevice) msg.obj;
            String rssiAddr = rd.getAddress();
            final MetricInfo rssiInfo = mMetricInfoToEmit.get(rssiAddr);

            // Only emit device info if its battery drop reached 5
            if (rssiInfo != null) {
                mMetricInfoToEmit.remove(rssiAddr);
                rssiInfo.setRssi(rssi);
                rssiInfo.emit();
            }
            break;

        // The new level is stored before the threshold check, and the record is saved whether or
        // not a drop occurs. Pid, vid and version are filled in on the live record only on a drop,
        // and just before it is copied. Without a default adapter no RSSI read is requested, and
        // the copy waits until an RSSI message for that address arrives.
        case CMD_UPDATE_DEVICE_BATTERY:
            final int batteryLevel = msg.arg1;
            RemoteDeviceInternal batteryRd = (RemoteDeviceInternal)msg.obj;
            String batteryAddr = batteryRd.getAddress();
            final MetricInfo batteryInfo = getMetricInfo(batteryAddr);
            batteryInfo.setBatteryLevel(batteryLevel);
            if (batteryInfo.meetBatteryDropThreshold()) {
                batteryInfo.setRemoteInfo(batteryRd.getPid(), batteryRd.getVid(),
                        batteryRd.getVersion());
                mMetricInfoToEmit.put(batteryAddr, new MetricInfo(batteryInfo));
                BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                if (bta != null) {
                    BluetoothDevice bd = bta.getRemoteDevice(batteryAddr);
                    AmazonBluetoothDevice.readRssi(bd);
                }
            }
            saveDevice(batteryAddr, batteryInfo);
            break;

        // The number is stored as its decimal string and persisted together with the current
        // battery level and time.
        case CMD_UPDATE_DEVICE_VERSION:
            final int version = msg.arg1;
            RemoteDeviceInternal versionRd = (RemoteDeviceInternal)msg.obj;
            String versionAddr = versionRd.getAddress();
            final MetricInfo versionInfo = getMetricInfo(versionAddr);
            versionInfo.setVersion(String.valueOf(version));
            saveDevice(versionAddr, versionInfo);
            break;
        }
    }

    /**
     * {@hide}
     */
    public void start() {
        // Posting as a message keeps loading in order with any updates queued around it on the
        // looper.
        sendMessage(obtainMessage(CMD_HANDLER_START));
    }

    /**
     * {@hide}
     */
    public void updateKeyEvent(final KeyEvent keyEvent) {
        sendMessage(obtainMessage(CMD_UPDATE_KEY_CODE, keyEvent));
    }

    /**
     * {@hide}
     */
    public void updateDeviceRssi(final BluetoothDevice bd, final int rssi) {
        sendMessage(obtainMessage(CMD_UPDATE_DEVICE_RSSI, rssi, 0, bd));
    }

    /**
     * {@hide}
     */
    public void updateBatteryLevel(final RemoteDeviceInternal rd, final int batteryLevel) {
        sendMessage(obtainMessage(CMD_UPDATE_DEVICE_BATTERY, batteryLevel, 0, rd));
    }

    /**
     * {@hide}
     */
    public void updateDeviceVersion(RemoteDeviceInternal rd, final int version) {
        sendMessage(obtainMessage(CMD_UPDATE_DEVICE_VERSION, version, 0, rd));
    }
}
