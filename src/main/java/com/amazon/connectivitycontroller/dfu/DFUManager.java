/*
 * Sends broadcasts and an activity intent to a separate DFU package: they query available firmware
 * image versions, ask for a device's version or log, unpair a device and start a firmware update.
 * The same class drives three retrying operations on Bluetooth remotes: IR switch, embedded mode
 * switch and IR ID change. A single background handler thread processes the firmware query reply
 * and runs every switch attempt. Each DFU result callback reposts the next attempt after 5000 ms
 * with a higher count until MAX_SWITCH_TRIES ends the request. The available image versions are
 * cached in mFirmwareVersionMap and read back through getAvailableVersion.
 */
package com.amazon.connectivitycontroller.dfu;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.devices.RemoteBluetoothDevice;
import com.amazon.connectivitycontroller.managers.RemoteDeviceManager;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.RemoteDevice;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DFUManager {
    private static final String TAG = DFUManager.class.getName();

    /**
     * The unpair broadcast is the only one limited to this package; the other broadcasts reach any
     * receiver that holds DFU_QUERY_PERMISSION.
     */
    private static final String BLUETOOTH_DFU_PACKAGE = "com.amazon.device.bluetoothdfu";
    // Broadcast action: start DFU for a device
    private static final String ACTION_DFU_START = "com.amazon.device.bluetoothdfu.action.DFU";
    // Broadcast action: get the available image versions
    private static final String ACTION_DFU_IMAGE_VERSIONS = "com.amazon.device.bluetoothdfu.action.IMAGE_VERSIONS";
    // Broadcast action: get a device version
    private static final String ACTION_DFU_DEVICE_VERSIONS = "com.amazon.device.bluetoothdfu.action.DEVICE_VERSION";
    /**
     * Passed to every sendBroadcast and sendOrderedBroadcast call here, so only receivers holding
     * this permission get the intents.
     */
    public static final String DFU_QUERY_PERMISSION = "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU";

    // Broadcast action: get a log file for specific device
    private static final String ACTION_LOG = "com.amazon.device.dfu.action.ACTION_LOG_REQUEST";

    /**
     * Returned by getAvailableVersion for unknown keys, and stored for every version key that the
     * DFU reply bundle does not contain.
     */
    public static final int DEFAULT_REMOTE_VERSION = 0;

    /**
     * Address key used only by the activity intent in updateRemoteVersion; the broadcasts carry
     * the address under EXTRA_DEVICE_ADDRESS instead.
     */
    private static final String EXTRA_DFU_ACTIVITY_DEVICE_ADDRESS = "address";
    /**
     * PID key shared by the device version, log and DFU start intents.
     */
    private static final String EXTRA_DEVICE_PID = "pid";
    // Intent extra: device address
    private static final String EXTRA_DEVICE_ADDRESS = "mac";
    // Intent extra: device address-to-PID map
    private static final String EXTRA_DEVICE_PIDMAP = "pidmap";

    // Broadcast action: reply the HID PIDs from framework to DFU app
    private static final String ACTION_DFU_REPLY_PIDS = "com.amazon.device.bluetoothdfu" +
            ".action.REPLY_PIDS";
    // Broadcast action: unpair DFU device
    private static final String ACTION_UNPAIR = "com.amazon.device.dfu.action.ACTION_REMOTE_UNPAIR";

    public static final String EXTRA_ERROR = "error";
    private static final String HANDLER_THREAD_NAME = "DFURequestHandler";
    /**
     * Read in proceedEmbeddedModeSwitch and compared exactly against EMBEDDED_DEVICE_TYPES to pick
     * the host mode.
     */
    private static final String DEVICE_TYPE_PROPERTY = "ro.product.config.type";
    /**
     * IR ID change runs only when this property equals IR_ID_RC5; it then sends IR_ID_RC5_VALUE as
     * the mode.
     */
    private static final String IR_ID_PROPERTY="ro.odm.ir.protocol";
    private static final String IR_ID_RC5="rc-5";
    private static final int IR_ID_RC5_VALUE = 2;

    /**
     * Mode values passed to switchEmbeddedMode: 1 when the host device type is in
     * EMBEDDED_DEVICE_TYPES, 0 otherwise.
     */
    private static final int EMBEDDED_MODE_HOST = 1;
    private static final int NON_EMBEDDED_MODE_HOST = 0;

    /**
     * Implemented by mSwitchIRCallback, which treats counter as the attempt just made and retries
     * with counter + 1 on failure.
     */
    public static interface SwitchIRCallback {
        void onSwitchIRComplete(BluetoothDevice device, boolean success, int counter, int mode);
    }

    public static interface SwitchEmbeddedModeCallback {
        void onSwitchEmbeddedModeComplete(BluetoothDevice device, boolean success, int counter, int mode);
    }

    public static interface IRIDChangeCallback {
        void onIRIDChangeComplete(BluetoothDevice device, boolean success, int counter, int mode);
    }

    /**
     * Retry count at which a switch request ends. Attempts run with counts 0 through 9, ten in
     * all. A failure at count 9 posts count 10, which only removes the address. Success posts this
     * value directly, so it takes the same ending branch.
     */
    public static final int MAX_SWITCH_TRIES=10;
    public static final int SWITCH_IR_DELAY_TIMEOUT = 5000;
    public static final int SWITCH_EMBEDDED_MODE_DELAY_TIMEOUT = 5000;

    /**
     * Only remotes with these PIDs pass the check in proceedIRSwitch; any other PID is logged and
     * rejected.
     */
    private static Set<Integer> SWITCH_IR_REMOTE_PIDS =
            Sets.newHashSet(1042, 1044);

    /**
     * Only remotes with these PIDs go on to an embedded mode switch.
     */
    private static Set<Integer> EMBEDDED_MODE_SUPPORT_REMOTE_PIDS =
            Sets.newHashSet(1044);

    /**
     * Only remotes with these PIDs go on to an IR ID change.
     */
    private static Set<Integer> IR_ID_CHANGE_REMOTE_PIDS =
            Sets.newHashSet(1044);

    /**
     * Host device types for which the remote is asked for embedded mode; any other value,
     * including the "unknown" default, selects non-embedded mode.
     */
    private static Set<String> EMBEDDED_DEVICE_TYPES =
            Sets.newHashSet("A2WV8TTM37P2CB");

    /**
     * Single looper thread that runs the firmware reply handling and every switch attempt and
     * retry, one task at a time, in post order.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Context mContext;
    /**
     * Keys come from RemoteDeviceManager.UPDATE_VERSION_KEY_LIST and values are available image
     * versions. A reply with different contents replaces the whole map; the map is not updated in
     * place.
     */
    private Map<String, Integer> mFirmwareVersionMap;
    private DFUManagerCallback mDFUCallback;
    /**
     * Holds a single listener, so a later call replaces the earlier one; versionMapUpdated is
     * invoked only for replies handled while mForceUpdate is set.
     */
    public void registerCallback(DFUManagerCallback callback) {
        mDFUCallback = callback ;
    }
    /**
     * Addresses of devices with a switch in progress. A new request with retry count 0 is ignored
     * while its address is present. All three switch kinds check this same list, so an IR switch
     * pending for a device also blocks an IR ID change for it.
     */
    public  ArrayList<String> mDeviceList;

    /**
     * Keeps the application context so no Activity is retained, and starts the background thread
     * before any task can be posted to mHandler.
     */
    public DFUManager(Context context) {
        mContext = context.getApplicationContext();
        mFirmwareVersionMap = new HashMap<>();
        mDeviceList = new ArrayList<String>();
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Sends the address-to-PID map as a Serializable extra; any exception from sending is logged
     * and swallowed, so the caller gets no failure signal.
     */
    public void replyPidsToDfu(HashMap<String, Integer> mapAddrPids) {
        Log.d(TAG, "replyPidsToDfu");
        try {
            Intent intent = new Intent(ACTION_DFU_REPLY_PIDS);
            intent.putExtra(EXTRA_DEVICE_PIDMAP, mapAddrPids);
            mContext.sendBroadcast(intent, DFU_QUERY_PERMISSION);
        } catch (Throwable t) {
            Log.e(TAG, "Problem trying to send broadcast", t);
        }
    }

    /**
     * Update fw versions
     */
    public void updateFirmwareVersionsFromDfu() {
        Log.d(TAG, "updateFirmwareVersionsFromDfu");
        // Non-forced refresh: the cache is updated, but versionMapUpdated fires only if an earlier
        // forced request left mForceUpdate set.
        updateFirmwareVersionsFromDfu(false);
    }

    /**
     * Set on the handler thread right after a forced query is sent and cleared after each reply
     * that has a bundle. The reply is handled in a later task on the same thread, so it sees the
     * flag.
     */
    private boolean mForceUpdate;

    /**
     * Sends the query from the handler thread; the DFU app writes versions into the ordered
     * broadcast's result extras, which mFirmwareQueryReceiver reads when it runs last.
     */
    public void updateFirmwareVersionsFromDfu(final boolean forceUpdate) {
        Log.d(TAG, "updateFirmwareVersionsFromDfu");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Sending ordered broadcast to update DFU firmware versions");
                    Intent intent = new Intent(ACTION_DFU_IMAGE_VERSIONS);
                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                    // Ordered broadcast so mFirmwareQueryReceiver runs last and reads the result
                    // extras the DFU app set. Receivers must hold DFU_QUERY_PERMISSION.
                    mContext.sendOrderedBroadcast(intent, DFU_QUERY_PERMISSION, mFirmwareQueryReceiver, null,
                            Activity.RESULT_OK, null, null);
                    // Only ever set to true here, so a non-forced call made while a forced reply
                    // is pending cannot cancel that reply's notification.
                    if(forceUpdate){
                        mForceUpdate = forceUpdate;
                    }

                } catch (Throwable t) {
                    Log.e(TAG, "Problem trying to send broadcast", t);
                }
            }
        });
    }

    /**
     * Final receiver of the ordered broadcast. With no scheduler given it runs on the main thread,
     * so it reposts the reply handling to mHandler, where mForceUpdate and the switch work also
     * run.
     */
    private BroadcastReceiver mFirmwareQueryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mFirmwareQueryReceiver firmware info received");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Map<String, Integer> newFirmware = new HashMap<String, Integer>();
                    Bundle bundle = getResultExtras(true);
                    if (bundle == null) {
                        Log.e(TAG, "No firmware map received from DFU app.");
                    } else {
                        // Reads every known version key, defaulting to 0. The new map therefore
                        // always has exactly those keys. Example: a reply holding only one key
                        // with value 3 yields that key mapped to 3 and every other key mapped to
                        // 0.
                        List<String> tmpUpdateVersionKeyList = RemoteDeviceManager.UPDATE_VERSION_KEY_LIST;
                        for (String versionKey : tmpUpdateVersionKeyList) {
                            newFirmware.put(versionKey, bundle.getInt(versionKey, DEFAULT_REMOTE_VERSION));
                        }
                        Log.d(TAG, "New Firmware:\n" + newFirmware + ",mForceUpdate:" + mForceUpdate);
                        // HashMap equality compares contents, so an identical reply keeps the
                        // existing map.
                        if (!newFirmware.equals(mFirmwareVersionMap)) {
                            mFirmwareVersionMap = newFirmware;
                            Log.d(TAG, "Got Firmware:\n" + mFirmwareVersionMap);
                        } else {
                            Log.d(TAG, "No updates in firmware version map");
                        }
                        // Notification depends only on the force flag, not on whether the versions
                        // changed.
                        if (mForceUpdate) {
                            Log.i(TAG, "Calling versionMapUpdated");
                            mDFUCallback.versionMapUpdated();
                        }
                        mForceUpdate = false;
                    }
                }
            });
        }
    };

    /**
     * Reads only the cache and never queries, so before the first reply every key yields 0; null,
     * empty or unknown keys also yield 0.
     */
    public int getAvailableVersion(String updateKey) {
        int availIrVersion = DEFAULT_REMOTE_VERSION;
        if (Utils.allowDebugging()) {
            Log.d(TAG, "getAvailableVersion.." + "updateKey[" + updateKey + "]");
        }
        if (updateKey == null || updateKey.isEmpty()) {
            Log.e(TAG, "getAvailableVersion can't return for invalid updateKey:[" + updateKey + "]");
        } else {
            if (mFirmwareVersionMap.containsKey(updateKey)) {
                availIrVersion = mFirmwareVersionMap.get(updateKey);
            }
        }
        return availIrVersion;
    }

    /**
     * One-way broadcast with no reply handled here; it rejects a null or empty address or a PID of
     * 0 or less, and attaches a new RemoteDevice built from rd under "remote_device".
     */
    public void getDeviceVersion(final String address, int pid, RemoteDevice rd) {
        if (Utils.allowDebugging()) {
            Log.d(TAG, "getDeviceVersion for device address:[" + address
                    + "]," + "pid:[" + pid + "]");
        }
        if (address == null || address.isEmpty() || pid <= 0) {
            Log.e(TAG, "getDeviceVersion not handled for invalid device ");
        } else {
            Intent intent = new Intent(ACTION_DFU_DEVICE_VERSIONS);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            intent.putExtra(EXTRA_DEVICE_PID, pid);
            RemoteDevice remoteDevice = new RemoteDevice(rd);
            intent.putExtra("remote_device", remoteDevice);
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            mContext.sendBroadcast(intent, DFU_QUERY_PERMISSION);
        }
    }

    /**
     * Broadcasts a log request for the device after the same address and PID checks as
     * getDeviceVersion.
     */
    public void startLogging(String address, int pid) {
        if (Utils.allowDebugging()) {
            Log.d(TAG, "getDeviceVersion for device address:[" + address
                    + "]," + "pid:[" + pid + "]");
        }
        if (address == null || address.isEmpty() || pid <= 0) {
            Log.e(TAG, "getDeviceVersion not handled for invalid device ");
        } else {
            Intent intent = new Intent(ACTION_LOG);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            intent.putExtra(EXTRA_DEVICE_PID, pid);
            mContext.sendBroadcast(intent, DFU_QUERY_PERMISSION);
        }
    }

    /**
     * Only the address is checked; setPackage narrows delivery to the DFU package on top of the
     * permission requirement.
     */
    public void unPairDevice(String address) {
        if (Utils.allowDebugging()) {
            Log.d(TAG, "unPairDevice for device address:[" + address + "]");
        }
        if (TextUtils.isEmpty(address)) {
            Log.e(TAG, "unPairDevice not handled for invalid device ");
        } else {
            Intent intent = new Intent(ACTION_UNPAIR);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            intent.setPackage(BLUETOOTH_DFU_PACKAGE);
            mContext.sendBroadcast(intent, DFU_QUERY_PERMISSION);
        }
    }



    /**
     * Launches the DFU activity instead of broadcasting. FLAG_ACTIVITY_NEW_TASK is required
     * because mContext is the application context, not an Activity.
     */
    public void updateRemoteVersion(String address, int pid) {
        if (Utils.allowDebugging()) {
            Log.d(TAG, "updateRemoteVersion for device address:["
                    + ConnectivityManager.maskMACAddress(address) + "]," + "pid:[" + pid + "]");
        }
        if (address == null || address.isEmpty() || pid <= 0) {
            Log.e(TAG, "updateRemoteVersion not handled for invalid device address:[" + address
                    + "]," + "pid:[" + pid + "]");
        } else {
            // Intent send to DFU apk
            Intent startDfu = new Intent(ACTION_DFU_START);
            startDfu.putExtra(EXTRA_DFU_ACTIVITY_DEVICE_ADDRESS, address);
            startDfu.putExtra(EXTRA_DEVICE_PID, pid);
            startDfu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(startDfu);
        }
    }

    /**
     * Synchronized entry point that checks the address, PID and PID set, then unwraps the
     * Bluetooth device and starts the attempt chain at count 0 with the caller's mode.
     */
    public synchronized void proceedIRSwitch(RemoteDeviceInternal remoteDeviceInternal, int mode) {
        String address = remoteDeviceInternal.getAddress();
        int pid = remoteDeviceInternal.getPid();
        Log.i(TAG, "proceedIRSwitch for device address:["
                + ConnectivityManager.maskMACAddress(remoteDeviceInternal.getAddress()) +
                "]," + "pid:[" + remoteDeviceInternal.getPid() + "]");

        if (address == null || address.isEmpty() || pid <= 0) {
            Log.e(TAG, "proceedIRSwitch not handled for invalid device address:[" + address
                    + "]," + "pid:[" + pid + "]");
        } else {
            if (!SWITCH_IR_REMOTE_PIDS.contains(pid)) {
                Log.e(TAG, "IR Switch is not applicable for this remote with pid ["
                        + pid + "]");
            } else {
                RemoteBluetoothDevice remoteBluetoothDevice = (RemoteBluetoothDevice)
                        remoteDeviceInternal.getDevice();
                if (remoteBluetoothDevice != null && remoteBluetoothDevice.getDevice() != null) {
                    proceedIRSwitch(remoteBluetoothDevice.getDevice(), mode, 0);
                } else {
                    Log.e(TAG, "Ignoring ProceedIRSwitch for invalid BT device");
                }
            }
        }
    }

    /**
     * Three cases on the handler thread: a count at or above MAX_SWITCH_TRIES ends the request and
     * drops the address; a count of 0 with the address present is a duplicate and is ignored;
     * otherwise the address is recorded and one attempt is made. Retries pass because their count
     * is above 0.
     */
    private void proceedIRSwitch(final BluetoothDevice device, final int mode, final int retryCount) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (retryCount >= MAX_SWITCH_TRIES) {
                    Log.i(TAG, "Removing the request from the list device is ignored for address:[" +
                            ConnectivityManager.maskMACAddress(device.getAddress()) +"]");
                    mDeviceList.remove(device.getAddress());
                } else if (mDeviceList.contains(device.getAddress()) && retryCount == 0) {
                    Log.e(TAG, "A repeat request for SwitchIR for a same device is ignored for address:[" +
                            ConnectivityManager.maskMACAddress(device.getAddress()) +"]");
                } else {
                    if (!mDeviceList.contains(device.getAddress())) {
                        mDeviceList.add(device.getAddress());
                    }
                    DFU dfu = new DFU(mContext, device);
                    Log.i(TAG, "Calling dfu switchIR with mode:[" + mode + ""
                            + ",count:" + retryCount);
                    // The result comes back through mSwitchIRCallback, which reposts to this
                    // method with the next count.
                    dfu.switchIR(mode, mSwitchIRCallback, retryCount);
                }
            }
        });
    }

    /**
     * Waits 5000 ms on the handler thread, then retries with counter + 1 on failure, or posts
     * MAX_SWITCH_TRIES on success to end the request.
     */
    private SwitchIRCallback mSwitchIRCallback = new SwitchIRCallback() {
        @Override
        public void onSwitchIRComplete(final BluetoothDevice device, final boolean success, final int counter, final int mode) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!success) {
                        Log.i(TAG, "Switch IR failed device is ignored for address:[" +
                                ConnectivityManager.maskMACAddress(device.getAddress()) +"]");
                        proceedIRSwitch(device, mode, counter + 1);
                    } else {
                        proceedIRSwitch(device, mode, MAX_SWITCH_TRIES); //remove from pending request
                    }
                }
            }, 5000);
        }
    };

    /**
     * After the PID check, chooses the host mode from the device type property. For example, a
     * property value not in EMBEDDED_DEVICE_TYPES sends NON_EMBEDDED_MODE_HOST, 0.
     */
    public synchronized void proceedEmbeddedModeSwitch(RemoteDeviceInternal remoteDeviceInternal) {
        String address = remoteDeviceInternal.getAddress();
        int pid = remoteDeviceInternal.getPid();
        Log.i(TAG, "proceedEmbeddedModeSwitch for device address:["
                + ConnectivityManager.maskMACAddress(remoteDeviceInternal.getAddress()) +
                "]," + "pid:[" + remoteDeviceInternal.getPid() + "]");

        if (address == null || address.isEmpty() || pid <= 0) {
            Log.e(TAG, "proceedEmbeddedModeSwitch not handled for invalid device address:[" + address
                    + "]," + "pid:[" + pid + "]");
        } else {
            if (!EMBEDDED_MODE_SUPPORT_REMOTE_PIDS.contains(remoteDeviceInternal.getPid())) {
                Log.i(TAG, "Embedded mode switch is not applicable for this remote with pid ["
                        + pid + "]");
            } else {
                Log.i(TAG, "Remote PID " + remoteDeviceInternal.getPid() + " supports embedded mode host");
                RemoteBluetoothDevice remoteBluetoothDevice = (RemoteBluetoothDevice)
                        remoteDeviceInternal.getDevice();
                if (remoteBluetoothDevice != null && remoteBluetoothDevice.getDevice() != null) {
                    String sendDeviceType = SystemProperties.get(DEVICE_TYPE_PROPERTY, "unknown");
                    if (EMBEDDED_DEVICE_TYPES.contains(sendDeviceType)) {
                        Log.i(TAG, "Host requests embedded mode support");
                        proceedEmbeddedModeSwitch(remoteBluetoothDevice.getDevice(), EMBEDDED_MODE_HOST, 0);
                    } else {
                        Log.i(TAG, "Host request non-embedded mode support");
                        proceedEmbeddedModeSwitch(remoteBluetoothDevice.getDevice(), NON_EMBEDDED_MODE_HOST, 0);
                    }
                } else {
                    Log.e(TAG, "Ignoring proceedEmbeddedModeSwitch for invalid BT device");
                }
            }
        }
    }

    /**
     * Same count and duplicate checks against mDeviceList as the IR switch path, then one
     * switchEmbeddedMode attempt whose result returns through mSwitchEmbeddedModeCallback.
     */
    private void proceedEmbeddedModeSwitch(final BluetoothDevice device, final int mode, final int retryCount) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (retryCount >= MAX_SWITCH_TRIES) {
                    Log.i(TAG, "Removing the list device is ignored for address:[" +
                            ConnectivityManager.maskMACAddress(device.getAddress()) +"]");
                    mDeviceList.remove(device.getAddress());
                } else if (mDeviceList.contains(device.getAddress()) && retryCount == 0) {
                    Log.e(TAG, "A repeat request for switchEmbeddedMode for the same device is ignored for address:[" +
                            ConnectivityManager.maskMACAddress(device.getAddress()) +"]");
                } else {
                    DFU dfu = new DFU(mContext, device);
                    Log.i(TAG, "Calling dfu switchEmbeddedMode with mode:" + mode  + ", count:" + retryCount);
                    dfu.switchEmbeddedMode(mode, mSwitchEmbeddedModeCallback, retryCount);
                }
            }
        });
    }

    /**
     * Waits 5000 ms, then either retries embedded mode with counter + 1 or ends the request by
     * posting MAX_SWITCH_TRIES.
     */
    private SwitchEmbeddedModeCallback mSwitchEmbeddedModeCallback = new SwitchEmbeddedModeCallback() {
        @Override
        public void onSwitchEmbeddedModeComplete(final BluetoothDevice device, final boolean success, final int counter, final int mode) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!success) {
                        Log.i(TAG, "Switch embedded mode failed device is ignored for address:[" +
                                ConnectivityManager.maskMACAddress(device.getAddress()) +"]");
                        proceedEmbeddedModeSwitch(device, mode, counter + 1);
                    } else {
                        proceedEmbeddedModeSwitch(device, mode, MAX_SWITCH_TRIES); //remove from pending request
                    }
                }
            }, 5000);
        }
    };

    /**
     * Requires a PID in IR_ID_CHANGE_REMOTE_PIDS, a valid Bluetooth device and the IR ID property
     * equal to IR_ID_RC5; only then starts at count 0 with IR_ID_RC5_VALUE as the mode.
     */
    public synchronized void proceedIRIDChange(RemoteDeviceInternal remoteDeviceInternal) {
        String address = remoteDeviceInternal.getAddress();
        int pid = remoteDeviceInternal.getPid();
        Log.i(TAG, "proceedIRIDChange for device address:["
                + ConnectivityManager.maskMACAddress(remoteDeviceInternal.getAddress()) +
                "]," + "pid:[" + remoteDeviceInternal.getPid() + "]");

        if (address == null || address.isEmpty() || pid <= 0) {
            Log.e(TAG, "proceedIRIDChange not handled for invalid device address:[" + address
                    + "]," + "pid:[" + pid + "]");
        } else {
            if (!IR_ID_CHANGE_REMOTE_PIDS.contains(pid)) {
                Log.e(TAG, "proceedIRIDChange is not applicable for this remote with pid ["
                        + pid + "]");
            } else {
                RemoteBluetoothDevice remoteBluetoothDevice = (RemoteBluetoothDevice)
                        remoteDeviceInternal.getDevice();
                if (remoteBluetoothDevice != null && remoteBluetoothDevice.getDevice() != null) {
                    String sendIrIDProperty = SystemProperties.get(IR_ID_PROPERTY, "");
                    if(!IR_ID_RC5.equals(sendIrIDProperty)){
                        Log.e(TAG, "No Valid IR Id setup for the host device");
                    } else {
                        proceedIRIDChange(remoteBluetoothDevice.getDevice(), IR_ID_RC5_VALUE, 0);
                    }
                } else {
                    Log.e(TAG, "Ignoring proceedIRIDChange for invalid BT device");
                }
            }
        }
    }

    /**
     * Same three-way decision as the IR switch path, including recording the address, and then one
     * switchIRIDMode attempt.
     */
    private void proceedIRIDChange(final BluetoothDevice device, final int mode, final int retryCount) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (retryCount >= MAX_SWITCH_TRIES) {
                    Log.i(TAG, "Removing the request from the list device is ignored for address:[" +
                            ConnectivityManager.maskMACAddress(device.getAddress()) +"]");
                    mDeviceList.remove(device.getAddress());
                } else if (mDeviceList.contains(device.getAddress()) && retryCount == 0) {
                    Log.e(TAG, "A repeat request for proceedIRIDChange for a same device is ignored for address:[" +
                            ConnectivityManager.maskMACAddress(device.getAddress()) +"]");
                } else {
                    if (!mDeviceList.contains(device.getAddress())) {
                        mDeviceList.add(device.getAddress());
                    }
                    DFU dfu = new DFU(mContext, device);
                    Log.i(TAG, "Calling dfu switchIRIDMode with mode:[" + mode + ""
                            + ",count:" + retryCount);
                    dfu.switchIRIDMode(mode, mIRIDChangeCallback, retryCount);
                }
            }
        });
    }

    /**
     * Waits 5000 ms, then retries the IR ID change with counter + 1 on failure, or ends it by
     * posting MAX_SWITCH_TRIES on success.
     */
    private IRIDChangeCallback mIRIDChangeCallback = new IRIDChangeCallback() {
        @Override
        public void onIRIDChangeComplete(final BluetoothDevice device, final boolean success, final int counter, final int mode) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!success) {
                        Log.i(TAG, "Switch IR failed device is ignored for address:[" +
                                ConnectivityManager.maskMACAddress(device.getAddress()) +"]");
                        proceedIRIDChange(device, mode, counter + 1);
                    } else {
                        proceedIRIDChange(device, mode, MAX_SWITCH_TRIES); //remove from pending request
                    }
                }
            }, 5000);
        }
    };

}
