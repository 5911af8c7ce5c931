package com.amazon.connectivitycontroller.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import com.amazon.android.hardware.input.KeyEventCallback;
import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.devices.RemoteBluetoothDevice;
import com.amazon.connectivitycontroller.dfu.DFUManager;
import com.amazon.connectivitycontroller.managers.BTControllerManager;
import com.amazon.connectivitycontroller.managers.WifiControllerManager;
import com.amazon.connectivitycontroller.utility.UXUtility;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connectivity controller service which controls the paired remote devices
 * (Bluetooth and Wifi) and forwards requests for them to the RDM framework.
 */
public final class ConnectivityControllerService extends Service implements KeyEventCallback {

    private static final String TAG = "ConnectivityCtrlService";
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    private static final String ACTION_GET_DEVICE_INFO = "GET_DEVICE_INFO";
    private static final String ACTION_START_DFU = "START_DFU";
    private static final String ACTION_REMOTE_LOG_METRIC_DEBUG = "REMOTE_LOG_METRICS_DEBUG";
    private static final String ACTION_REMOTE_LOG_METRIC = "REMOTE_LOGGING";
    private static final String ACTION_REMOTE_WIPE = "REMOTE_WIPE";
    private static final String ACTION_FACTORY_RESET = "FACTORY_RESET";
    private static final String ACTION_REMOTE_IR_ID_CHANGE = "REMOTE_IR_ID_CHANGE";
    private static final String ACTION_REMOTE_IR_SWITCH = "REMOTE_IR_SWITCH";
    private static final String ACTION_REMOTE_EMBEDDED_MODE_SWITCH = "REMOTE_EMBEDDED_MODE_SWITCH";
    private static final String IR_SWITCH_COUNTER = "IREvent";
    private static final String IR_EVENT_PROGRAM = "IRfallback";
    private static final String COUNTER_STRING = "counter";
    private static final String TOTAL_COUNT_STRING = "total";
    private static final String ACTION_REMOTE_IR_ID_VALUE = "REMOTE_IR_ID_VALUE";
    private static final String ACTION_REMOTE_IR_SWITCH_MODE = "REMOTE_IR_SWITCH_MODE";
    private static final String ACTION_REMOTE_EMBEDDED_MODE_SWITCH_VALUE = "REMOTE_EMBEDDED_MODE_SWITCH_VALUE";
    private static final String IR_ID_PROPERTY = "ro.odm.ir.protocol";
    private static final String REMOTE_ID_RC5 = "rc-5";
    private static final String REMOTE_ID_NEC = "nec";
    private static final int IR_ID_NEC = 0x01;
    private static final int IR_ID_RC5 = 0x02;
    /**
     * checkUpdatable applies its version gate only to this PID.
     */
    private static final int KRAPP_PID = 1043;

    private static final int DEFAULT_BATTERY_LEVEL = 0;
    private RDMFrameworkManager mRDMManager;

    private static final String REMOTE_DFU_MANUAL_EQUALS = "manual_dfu";
    private static final String ACTION_REMOTE_ACTION_COMPLETE = "com.amazon.device.action.REMOTE_ACTION_COMPLETE";

    private static final String REMOTE_CURRENT_VERSION_EQUALS = "current_version";
    private static final String ACTION_REMOTE_ACTION_COMPLETE_MAC_EXTRA = "mac";

    // Supported Remote PIDs for Embedded mode switch. Add the PIDs here.
    private static Set<Integer> EMBEDDED_MODE_SUPPORT_REMOTE_PIDS = new HashSet<Integer>(Arrays.asList(1044));

    /**
     * List of remote devices which are peers of the CCS and can be controlled
     * by CCS.
     */
    private Map<String, RemoteDeviceInternal> mRemoteDeviceMap;

    /**
     * Map of remote devices that have been paired for the current launcher session.
     */
    private Map<String, Integer> mCurrentSessionRemotePairMap;


    /**
     * Client callbacks
     */
    private List<IConnectivityEventCallback> mClientCallbacks;


    /**
     * Battery level at which we notified customer my displaying a modal dialog
     */
    private int mShowedBatteryLevel = DEFAULT_BATTERY_LEVEL;

    private DFUManager mDFUManager;


    private RemoteDevice mForcedDFUDevice;

    /**
     * Wifi Controller manager
     */
    private WifiControllerManager mWifiControllerManager;

    /**
     * Bluetooth Controller manager
     */
    private BTControllerManager mBTControllerManager;

    /**
     * Handler for running logic outside UI thread
     */
    private Handler mHandler;

    /**
     * Atomic flag to track RDM connection status
     */
    private AtomicBoolean mRdmConnected;

    /**
     * Atomic flags to track discovery status
     */
    private AtomicBoolean mDiscoveryStarted;

    private AtomicBoolean mBTDiscoveryStarted;

    private KdmEvent mStorageMetric;


    private void handleRemoteWipeCompleted(RemoteDeviceInfo deviceInfo) {
        Log.d(TAG, "handleRemoteWipeCompleted..deviceInfo:" + deviceInfo);
        RemoteDeviceInternal rd = mRemoteDeviceMap.get(deviceInfo.getRemoteData().getAddress());
        if (rd == null) {
            Log.e(TAG, "unPair failed to validate device [" + deviceInfo + "]");
            return;
        }
        int connectionType = rd.getType();
        // Type 1 unpairs through the Bluetooth manager and type 2 through the Wifi manager. Any
        // other type is left paired.
        if (connectionType == 1) {
            mBTControllerManager.unPairDevice(rd.getAddress());
        } else if (connectionType == 2) {
            mWifiControllerManager.unPairDevice(rd.getAddress());
        }
    }

    private void handleRemoteFactoryWipeCompleted(RemoteDeviceInfo deviceInfo) {
        Log.d(TAG, "handleRemoteFactoryWipeCompleted..deviceInfo:" + deviceInfo);
        RemoteDeviceInternal rd = mRemoteDeviceMap.get(deviceInfo.getRemoteData().getAddress());
        // This unpairs through the Bluetooth manager whatever the device type is. It then wipes at
        // most one more connected remote per call. Clients are told the wipe is complete only when
        // the list comes back null or empty.
        if (rd != null) {
            mBTControllerManager.unPairDevice(rd.getAddress());
        }
        List<RemoteDeviceInternal> devices = mBTControllerManager.getConnectedDevicesList
                (new ArrayList<Integer>(Arrays
                        .asList(10)));
        if (devices != null && devices.size() > 0) {
            Log.d(TAG, "Total remotes:" + devices.size());
            RemoteDeviceInternal r = devices.get(0);
            Log.d(TAG, "Wiping remote controller:" + r);
            remoteFactoryWipe(r.getAddress(), r.getPid(), r.getVid());
        } else {
            Log.i(TAG, "No connected remotes. Send wipe complete callback to clients");
            // The loop is inside the try, so a RemoteException from one callback stops the
            // callbacks after it from being notified.
            try {
                for (IConnectivityEventCallback callback : mClientCallbacks) {
                    callback.onRemoteWipeComplete();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException handleRemoteWipeRequest");
            }
        }
    }


    /**
     * Get device version for the remote device
     *
     * @param address - device address to query
     * @param pid     - pid of the device to track
     * @param vid     - vid of the device to track
     */
    private void getDeviceVersion(final String address, final int pid, final int vid, boolean mShouldStartDFU) {
        Log.d(TAG, "getDeviceVersion for device address:[" + address + "]," + "pid:[" + pid
                + "]");
        // An empty address or a pid of 0 or below is rejected. The address must also be in
        // mRemoteDeviceMap.
        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG, "getDeviceVersion not handled for invalid device ");
            return;
        }
        RemoteDeviceInternal rd = mRemoteDeviceMap.get(address);
        if (rd == null) {
            Log.e(TAG, "no device paired");
            return;
        }
        // A type 2 device is queried through the DFU manager and also gets the RDM request below.
        // Other types only make sure RDM is connected before that request.
        if (rd.getType() == 2) {
            // Wifi remotes are also queried through the DFU manager
            Log.i(TAG, "DFUmanager wifi remote");
            mDFUManager.getDeviceVersion(address, pid, rd);
        } else {
            if (!mRdmConnected.get()) {
                Log.d(TAG, "RDM not initialized.");
                initializeRdmManager();
            }
        }

        Intent intent = new Intent(ACTION_GET_DEVICE_INFO);
        RemoteDeviceData remoteDeviceData = new RemoteDeviceData(address, pid, vid);
        if (mCurrentSessionRemotePairMap.containsKey(address)) {
            // For a remote already paired in this session, DFU starts only when the caller asks
            // for it and the connect count for the address is above 1. With the flag true, a count
            // of 1 gives false and a count of 2 gives true.
            boolean shouldStartDFU = mShouldStartDFU && getRemoteConnectCounter(address) > 1;
            /**
             * A remote forced for DFU always starts DFU
            */
            if (mForcedDFUDevice != null) {
                shouldStartDFU = true;
            }
            intent.putExtra("SHOULD_START_DFU", shouldStartDFU);
        } else {
            // A remote not paired in this session takes the caller's flag as is, with no
            // connect-count check.
            intent.putExtra("SHOULD_START_DFU", mShouldStartDFU);
        }
        mRDMManager.requestAction(intent, remoteDeviceData);
    }

    /**
     * Start Logging request to 3p remote
     * @param address - device address to query
     * @param pid     - pid of the device to track
     * @param vid     - vid of the device to track
     */
    private void startLogging(final String address, final int pid, final int vid,
            boolean isRemoteFeatureMetric) {
        Log.d(TAG, "startLogging for device address:[" + address + "]," + "pid:[" + pid + "]");
        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG, "startLogging not handled for invalid device ");
            return;
        }
        if (!mRdmConnected.get()) {
            Log.d(TAG, "RDM not initialized.");
            initializeRdmManager();
        }
        // The debug request is sent only for non-feature metrics, and always before the
        // REMOTE_LOGGING request, which is sent in both cases.
        if (!isRemoteFeatureMetric) {
            Intent debugIntent = new Intent(ACTION_REMOTE_LOG_METRIC_DEBUG);
            RemoteDeviceData remoteDeviceData = new RemoteDeviceData(address, pid, vid);
            mRDMManager.requestAction(debugIntent, remoteDeviceData);
        }
        Intent intent = new Intent(ACTION_REMOTE_LOG_METRIC);
        intent.putExtra("remote_feature_metrics", isRemoteFeatureMetric);
        RemoteDeviceData remoteDeviceData = new RemoteDeviceData(address, pid, vid);
        mRDMManager.requestAction(intent, remoteDeviceData);
    }


    /**
     * Starts a GET_DEVICE_INFO request over RDM, without starting DFU, for every
     * connected Bluetooth remote.
     */
    private void handleDeviceStatusOnScreenOn() {
        List<RemoteDeviceInternal> devices = mBTControllerManager.getConnectedDevicesList(
                new ArrayList<Integer>(
                        Arrays.asList(10)));
        // A null or empty list returns without any RDM request.
        if (devices == null || devices.size() <= 0) {
            Log.i(TAG, "No connected remotes for device update");
            return;
        }

        for (RemoteDeviceInternal rd : devices) {
            // Passing false still yields DFU for a session remote while a forced DFU device is
            // set, because the override in getDeviceVersion wins.
            getDeviceVersion(rd.getAddress(), rd.getPid(), rd.getVid(),false);
        }
    }

    /**
     * Handler method for Updated DFU mapping broadcast.
     * Queries every connected Wifi remote for its latest version and lets DFU start
     * when an updated version is available.
     */
    private void handleUpdatedDFUMapping() {
        Log.i(TAG, "HandleDeviceInfo Called");
        List<RemoteDeviceInternal> devices = mWifiControllerManager.getConnectedDevicesList(
                new ArrayList<Integer>(
                        Arrays.asList(10)));
        if (devices == null || devices.size() <= 0) {
            Log.i(TAG, "No connected remotes for device update");
            return;
        }
        for (RemoteDeviceInternal rd : devices) {
            // Wifi remotes pass true, but a session remote still needs a connect count above 1
            // unless a forced DFU device is set.
            getDeviceVersion(rd.getAddress(), rd.getPid(), rd.getVid(), true);
        }
    }


    /**
     * Update remote version over RDM request
     *
     * @param address - device address to query
     * @param pid     - pid of the device to query
     * @param vid     - vid of the device to query
     */
    private void updateRemoteVersion(final String address, final int pid, final int vid) {
        Log.d(TAG, "updateRemoteVersion for device address:[" + ConnectivityManager.maskMACAddress(address) + "]," + "pid:[" + pid
                + "]");
        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG, "updateRemoteVersion not handled for invalid device address:[" + address + "]," + "pid:[" + pid + "]");
            return;
        }

        if (!mRdmConnected.get()) {
            Log.d(TAG, "RDM not initialized.");
            initializeRdmManager();
        }
        // The version stays 0 when the address is unknown or the stored version is not a plain
        // integer. For example, "12a" or a null version makes parseInt throw
        // NumberFormatException, and 0 is sent.
        int currentVer = 0;

        try {
            if (mRemoteDeviceMap.get(address) != null) {
                currentVer = Integer.parseInt(mRemoteDeviceMap.get(address).getVersion());
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while parsing version " + e);
        }

        Intent intent = new Intent(ACTION_START_DFU);
        intent.putExtra(REMOTE_DFU_MANUAL_EQUALS, true);
        intent.putExtra(REMOTE_CURRENT_VERSION_EQUALS, currentVer);
        RemoteDeviceData remoteDeviceData = new RemoteDeviceData(address, pid, vid);
        mRDMManager.requestAction(intent, remoteDeviceData);
    }

    /**
     * Perform Remote wipe over RDM request
     *
     * @param address - device address to wipe
     * @param pid     - pid of the device to wipe
     * @param vid     - vid of the device to wipe
     */
    private void remoteWipeDevice(final String address, final int pid, final int vid) {
        Log.d(TAG, "remoteWipe for device address:[" + ConnectivityManager.maskMACAddress(address) + "]," + "pid:[" + pid
                + "]");
        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG, "remoteWipe not handled for invalid device address:[" + address + "]," + "pid:[" + pid + "]");
            return;
        }

        if (!mRdmConnected.get()) {
            Log.d(TAG, "RDM not initialized.");
            initializeRdmManager();
        }

        Intent intent = new Intent(ACTION_REMOTE_WIPE);
        RemoteDeviceData remoteDeviceData = new RemoteDeviceData(address, pid, vid);
        mRDMManager.requestAction(intent, remoteDeviceData);
    }

    /**
     * Perform Remote factory reset over RDM request
     *
     * @param address - device address to wipe
     * @param pid     - pid of the device to wipe
     * @param vid     - vid of the device to wipe
     */
    private void remoteFactoryWipe(final String address, final int pid, final int vid) {
        Log.d(TAG, "remoteWipe for device address:[" + ConnectivityManager.maskMACAddress(address) + "]," + "pid:[" + pid
                + "]");
        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG, "remoteWipe not handled for invalid device address:[" + address + "]," + "pid:[" + pid + "]");
            return;
        }

        if (!mRdmConnected.get()) {
            Log.d(TAG, "RDM not initialized.");
            initializeRdmManager();
        }

        Intent intent = new Intent(ACTION_FACTORY_RESET);
        RemoteDeviceData remoteDeviceData = new RemoteDeviceData(address, pid, vid);
        mRDMManager.requestAction(intent, remoteDeviceData);
    }

    private void sendIRId(final String address, final int pid, final int vid) {
        if (DEBUG) Log.d(TAG, "sendIRId for device address:[" + ConnectivityManager.maskMACAddress(address)
                + "]," + "pid:[" + pid + "]");
        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG, "sendIRId not handled for invalid device address:[" + address + "]," + "pid:[" + pid + "]");
            return;
        }

        if (!mRdmConnected.get()) {
            Log.d(TAG, "RDM not initialized.");
            initializeRdmManager();
        }
        // Matching is exact and case-sensitive. "rc-5" sends 0x02 and "nec" sends 0x01. Any other
        // value, or an unset property, returns without a request, although RDM may already have
        // been initialized above.
        String irID = SystemProperties.get(IR_ID_PROPERTY, "");
        Intent intent = new Intent(ACTION_REMOTE_IR_ID_CHANGE);
        Log.d(TAG, "sendIRId..sendIrIDProperty:" + irID);
        if (REMOTE_ID_RC5.equals(irID)) {
            Log.d(TAG, "Sending IR RC5 Id setup for the host device");
            intent.putExtra(ACTION_REMOTE_IR_ID_VALUE, IR_ID_RC5);
        } else if (REMOTE_ID_NEC.equals(irID)) {
            Log.d(TAG, "Sending IR NEC Id setup for the host device");
            intent.putExtra(ACTION_REMOTE_IR_ID_VALUE, IR_ID_NEC);
        } else {
            Log.e(TAG, "No Valid IR Id setup for the host device");
            return;
        }
        RemoteDeviceData remoteDeviceData = new RemoteDeviceData(address, pid, vid);
        mRDMManager.requestAction(intent, remoteDeviceData);
    }

    /**
     * Send Proceed IR switch command to the remote over RDM
     * @param rd
     * @param mode
     */
    public synchronized void proceedIRSwitch(RemoteDeviceInternal rd, int mode)  {
        // rd must not be null; it is dereferenced before any check.
        String address = rd.getAddress();
        int deviceType = rd.getPid();
        Log.i(TAG, "proceedIRSwitch for device address:[" + ConnectivityManager.maskMACAddress(rd.getAddress()) + "]," + "pid:["
                + rd.getPid() + "]");

        // Type 2 is rejected before the address check. Every other type is cast to
        // RemoteBluetoothDevice below, so a device of another class throws ClassCastException.
        if (rd.getType() == 2) {
            Log.e(TAG, "Proceed IR switch not applicable for WifiRemote");
            return;
        }
        if (TextUtils.isEmpty(address) || deviceType <= 0) {
            Log.e(TAG, "proceedIRSwitch not handled for invalid device address:[" + address + "]," + "pid:["
                    + deviceType + "]");
            return;
        }
        // Both the wrapper and its inner device must be non-null before anything is sent.
        RemoteBluetoothDevice device = (RemoteBluetoothDevice) rd.getDevice();
        if (device != null && device.getDevice() != null ) {
            if (!mRdmConnected.get()) {
                Log.d(TAG, "RDM not initialized.");
                initializeRdmManager();
            }
            Intent irSwitchIntent = new Intent(ACTION_REMOTE_IR_SWITCH);
            irSwitchIntent.putExtra(ACTION_REMOTE_IR_SWITCH_MODE, mode);
            RemoteDeviceData remoteDeviceData = new RemoteDeviceData(rd.getAddress(), rd.getPid(), rd.getVid());
            mRDMManager.requestAction(irSwitchIntent, remoteDeviceData);
        } else {
            Log.e(TAG, "Ignoring ProceedIRSwitch for invalid BT device");
            return;
        }
    }

    /**
     * Send Embedded mode switch command for remote
     * Mode   : 0 - Non embedded mode
     * @param rd
     */
    public synchronized void proceedEmbeddedModeSwitch(RemoteDeviceInternal rd)  {
        String address = rd.getAddress();
        int deviceType = rd.getPid();

        if (rd.getType() == 2) {
            Log.e(TAG, "EmbeddedModeSwitch not applicable for WifiRemote");
            return;
        }
        Log.i(TAG,"proceedEmbeddedModeSwitch for device address:[" + ConnectivityManager.maskMACAddress(rd.getAddress()) + "], pid:[" + deviceType + "]");

        if (TextUtils.isEmpty(address) || deviceType <= 0) {
            Log.e(TAG,"proceedEmbeddedModeSwitch not handled for invalid device address:[" + address + "]," + " pid:[" + deviceType + "]");
            return;
        }
        // PIDs not in the set return without a request or log.
        if (EMBEDDED_MODE_SUPPORT_REMOTE_PIDS.contains(deviceType)) {
            RemoteBluetoothDevice device = (RemoteBluetoothDevice)rd.getDevice();

            if (device != null && device.getDevice() != null) {
                Intent embeddedModeSwitchIntent = new Intent(ACTION_REMOTE_EMBEDDED_MODE_SWITCH);
                Log.i(TAG, "Host request non-embedded mode support");
                // The value is always 0, so this method only ever requests non-embedded mode.
                embeddedModeSwitchIntent.putExtra(ACTION_REMOTE_EMBEDDED_MODE_SWITCH_VALUE, 0);
                RemoteDeviceData remoteDeviceData = new RemoteDeviceData(rd.getAddress(), deviceType, rd.getVid());
                mRDMManager.requestAction(embeddedModeSwitchIntent, remoteDeviceData);
            } else {
                Log.e(TAG, "Ignoring proceedEmbeddedModeSwitch for invalid BT device");
                return;
            }
        }
    }

    private void IRFallBack() {
        // The metric is recorded on the handler's thread, one count per IR fallback event.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            Log.d(TAG, "broadcast received for IR event");

            recordKdmMetricCounter(IR_EVENT_PROGRAM, IR_SWITCH_COUNTER, 1);
            }
        });
    }

    /**
     * mStorageMetric holds only the most recently recorded event; each call replaces it.
     */
    private void recordKdmMetricCounter(final String program, final String operation, final int counter) {

        mStorageMetric = KdmRecorder.createEvent(program, operation, counter, COUNTER_STRING);
        mStorageMetric.record();
    }

    private void recordKdmMetricRemoteConnected(final String program, final String operation,
            final int counter, final int autoConneectCount, final int byforceConnectCount,
            final int totalConnectCount) {

        mStorageMetric = KdmRecorder.createEvent(program, operation, counter, COUNTER_STRING);
        mStorageMetric.setDimension("automatic", Integer.toString(autoConneectCount));
        mStorageMetric.setDimension("byforce", Integer.toString(byforceConnectCount));
        mStorageMetric.setDimension(TOTAL_COUNT_STRING, Integer.toString(totalConnectCount));
        mStorageMetric.record();
    }

    private void sendRemoteActionComplete(final String mac) {
        Log.d(TAG, "Sending Remote action completed broadcast");
        Intent intent = new Intent(ACTION_REMOTE_ACTION_COMPLETE);
        intent.putExtra(ACTION_REMOTE_ACTION_COMPLETE_MAC_EXTRA, mac);
        // Only receivers holding this permission get the broadcast.
        sendBroadcast(intent, "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU");
    }


    private void updateBatteryLevel(final RemoteDeviceInternal dd, final int value,
            final boolean checkBatteryLevel) {
        Log.d(TAG, "updateBatteryLevel..for remote device: [" + dd + "][newLevel:[" + value + "]");
        if (dd == null) {
            Log.e(TAG, "Ignoring battery level update for invalid remote device");
        } else {
            // The new level is stored before the low-battery check, even when checkBatteryLevel is
            // false.
            dd.updateBatteryLevel(value);
            // Notify only once for each new low battery level
            if (checkBatteryLevel && dd.isLowOnBattery() && mShowedBatteryLevel != value) {
                mShowedBatteryLevel = value;
                Log.d(TAG, "handling low battery event for value " + value);
                UXUtility.handleLowBatteryEvent();
            }
        }

    }

    private void handleSilentDFU() {
        final List<RemoteDeviceInternal> updatableList = new ArrayList<RemoteDeviceInternal>();
        List<String> addrList = mWifiControllerManager.getAwakeDevicesList(null);
        // Awake Wifi devices are collected first, then connected Bluetooth ones. Addresses missing
        // from mRemoteDeviceMap, or devices not updatable, are skipped. An address in both lists
        // is added twice.
        for (String addr : addrList) {
            RemoteDeviceInternal rd = mRemoteDeviceMap.get(addr);
            if (rd != null && rd.isUpdatable()) {
                updatableList.add(rd);
            }
        }
        addrList = mBTControllerManager.getConnectedDevicesAddressList(null);
        for (String addr : addrList) {
            RemoteDeviceInternal rd = mRemoteDeviceMap.get(addr);
            if (rd != null && rd.isUpdatable()) {
                updatableList.add(rd);
            }
        }
        Utils.updateAllDevices(this, updatableList);
    }

    private boolean internalStopDiscovery() {
        // Both discovery flags are cleared before the managers are called, so they read false even
        // if a stop fails.
        mDiscoveryStarted.set(false);
        mBTDiscoveryStarted.set(false);
        boolean btres = mBTControllerManager.stopDiscovery();
        // Stop Wifi discovery regardless of the Bluetooth result
        boolean wifires = mWifiControllerManager.stopDiscovery();
        // The result is true if either manager reported a stop.
        return btres || wifires;
    }
        
    /**
     * Method which checks whether the pid provided can support DFU or not. For the
     * KRAPP_PID it requires a current version of at least 100 and a new version above 101.
     * @param pid
     * @return
     */
    private boolean checkUpdatable(int pid, int currentVersion, int newVersion) {
        // Only KRAPP_PID is gated, and it needs both conditions. Current 100 with new 102 gives
        // true. Current 99 with new 102 gives false. Current 150 with new 101 gives false. Any
        // other pid is always updatable.
        if (pid == KRAPP_PID ) {
            if (currentVersion >= 100 && newVersion > 101) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }



    /**
     * checks whether the remote device reported as updatable is present in the
     * list of connected remotes
     *
     * @param list
     * @param rd
     * @return
     */
    private RemoteDeviceInternal checkDeviceInList(List<RemoteDeviceInternal> list, RemoteDevice rd) {
        // A null or empty list, or a null rd, gives null, the same as no match.
        if (list == null || list.size() <= 0 || rd == null) {
            Log.e(TAG, "No remote device to be updated");
            return null;
        }
        for (RemoteDeviceInternal remote : list) {
            // Matching is by address with equals, and the first match is returned.
            if (remote.getAddress().equals(rd.getAddress())) {
                return remote;
            }
        }
        Log.e(TAG, "No remote device to be updated");
        return null;
    }
}
