package com.amazon.connectivitycontroller.service;

import android.app.Service;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.amazon.android.hardware.input.KeyEventCallback;
import com.amazon.android.metrics.MetricEvent;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.dfu.DFUManager;
import com.amazon.connectivitycontroller.utility.ConnMetricEvent;
import com.amazon.connectivitycontroller.utility.MetricBus;
import com.amazon.connectivitycontroller.utility.MetricsUtility;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service that keeps per-device firmware state keyed by address, reports pairing and firmware
 * metrics, and drives forced and silent firmware updates through DFUManager and the RDM framework
 * manager.
 */
public final class ConnectivityControllerService extends Service implements KeyEventCallback {

    /**
     * Guards mForcedDFUDevice while it is read, compared and cleared, and while a forced update is
     * being started.
     */
    private final ReentrantLock mForcedDFUDeviceLock = new ReentrantLock();
    private BatteryLevelDropHandler mBatteryLevelDropHandler;
    private MetricBus mBus;

    // Handles device information delivered through an intent
    private void handleDeviceQueryInfo(Intent intent) {
        Log.d("ConnectivityCtrlService", "handleDeviceQueryInfo.." + "intent[" + intent + "]");
        String address = intent.getStringExtra("mac");
        if (address == null || address.isEmpty()) {
            Log.e("ConnectivityCtrlService", "Ignoring device info received for device with invalid address");
            return;
        }
        RemoteDeviceInternal dd = mRemoteDeviceMap.get(address);
        if (dd == null) {
            Log.e("ConnectivityCtrlService", "Null remote device for handleDeviceQueryInfo");
            return;
        }
        final MetricEvent deviceMetric = MetricsUtility.createMetricEvent("dfu", "device_firmware");

        // An error report records only the error metric; version, battery and update state are
        // left unchanged.
        if (intent.hasExtra("error")) {
            String error = intent.getStringExtra("error");
            Log.e("ConnectivityCtrlService", "Error retrieving remote data: " + error);
            deviceMetric.addString("error", error);
            MetricsUtility.recordMetric(deviceMetric);
            return;
        }

        // A missing version reads as 0, which skips the pairing metrics and never makes the device
        // updatable, though "0" is still recorded in the firmware metric.
        int currentVersion = intent.getIntExtra("version", 0);
        String version = String.valueOf(currentVersion);
        if (currentVersion > 0) {
            ConnMetricEvent connectionEvent = new ConnMetricEvent(dd.getPid(), dd.getVid(), version, dd.getAddress(), 25, 0);
            connectionEvent.setType(dd.getType());
            boolean isGameController = false;
            for (int remoteCategory : dd.getCategory()) {
                Log.d("ConnectivityCtrlService", "remote category is " + remoteCategory);

                // category 3 marks a game controller
                if (3 == remoteCategory) {
                    isGameController = true;
                }
            }
            mBus.recordRemotePairedStatus(connectionEvent, isGameController);
            // The pairing counters grow only when pairRemote returns true; types other than 1 and
            // 2 add no counter.
            if (mBus.pairRemote(connectionEvent, isGameController)) {
                switch (dd.getType()) {
                    case 1:
                        mBus.addCounter("bt_paired");
                        break;
                    case 2:
                        mBus.addCounter("wifi_paired");
                        break;
                }
            }
            mBus.deviceTrackingOff(connectionEvent);
        }
        deviceMetric.addString("version", version);
        MetricsUtility.recordMetric(deviceMetric);

        // -1 marks a missing battery level; clients are notified only when a level was reported.
        int batteryLevel = intent.getIntExtra("battery", -1);
        updateBatteryLevel(dd, batteryLevel, false);

        if (batteryLevel != -1) {
            Log.d("ConnectivityCtrlService", "Sending battery update to callbacks");
            RemoteDevice rd = new RemoteDevice(dd);
            try {
                // A RemoteException from any client ends the loop, so clients later in the list
                // are not notified.
                for (IConnectivityEventCallback callback : mClientCallbacks) {
                    callback.onBatteryLevelChange(rd, batteryLevel);
                }
            } catch (RemoteException e) {
                Log.e("ConnectivityCtrlService", "RemoteException handleRemoteBatteryEvent in deviceQueryInfo");
            }
        }

        // Handle update ready feature
        int availableVersion = mDFUManager.getAvailableVersion(dd.getUpdateKey());
        Log.i("ConnectivityCtrlService", "Handling remote information for device [" + dd + "]" + ",currentVersion:" + version + ",availableVersion:"
                + availableVersion);

        // Updatable is recomputed from scratch on every report. Example: current 3, available 5
        // gives true only if checkUpdatable agrees; a current of 0 always gives false.
        if (currentVersion > 0 && currentVersion < availableVersion && checkUpdatable(dd.getPid(), currentVersion, availableVersion)) {
            dd.setUpdatable(true);
        } else {
            dd.setUpdatable(false);
        }

        String dsn = intent.getStringExtra("dsn");
        String currentDsn = dd.getDSN();
        boolean sendClientUpdate = false;

        String remoteVersion = dd.getVersion();
        // A new version is stored and reported only when it is positive. Example: stored "3",
        // reported 4 updates to "4"; a reported 0 never replaces a stored value.
        if (((remoteVersion == null && version.length() > 0) || !remoteVersion.equals(version)) && currentVersion > 0) {
            dd.setVersion(version);
            sendClientUpdate = true;
        }

        // The DSN is filled in only once; an existing non-empty DSN is never replaced by a later
        // report.
        if ((currentDsn == null || currentDsn.isEmpty()) && (dsn != null && !dsn.isEmpty())) {
            dd.setDSN(dsn);
            sendClientUpdate = true;
        }

        Utils.updateInputDescriptor(dd);
        mForcedDFUDeviceLock.lock();
        if (mForcedDFUDevice != null && mForcedDFUDevice.getAddress().equals(dd.getAddress())) {
            Log.d("ConnectivityCtrlService", "remote device version.." + "mClientCallbacks count:" + mClientCallbacks.size());
            Intent dfucheck = new Intent("com.amazon.device.connectivitycontroller.FORCE_DFU_CHECKED");
            dfucheck.putExtra("mac", mForcedDFUDevice.getAddress());

            // If either version is unknown (0 or less), no update is started and the forced device
            // stays set, but FORCE_DFU_CHECKED is still broadcast without the "started" extra.
            if (currentVersion > 0 && availableVersion > 0) {
                if (currentVersion < availableVersion) {
                    Log.d("ConnectivityCtrlService", "Calling manuallyUpdateDevice for device[" + dd + "]");
                    dfucheck.putExtra("started", true);

                    // initializeDFU takes mForcedDFUDeviceLock again; ReentrantLock lets the
                    // thread that already holds it re-enter without blocking.
                    initializeDFU(mForcedDFUDevice);
                } else {
                    Log.d("ConnectivityCtrlService", "Sending forced dfu update to client");
                    // Clearing the forced device ends the forced check once the device is at or
                    // above the available version; in the update branch it stays set.
                    mForcedDFUDevice = null;
                    RemoteDevice rd = new RemoteDevice(dd);
                    try {

                        for (IConnectivityEventCallback callback : mClientCallbacks) {
                            callback.onVersionUpdated(rd, currentVersion);
                        }
                    } catch (RemoteException e) {
                        Log.e("ConnectivityCtrlService", "RemoteException onHeadphonePlugged");
                    }

                }
            }
            sendBroadcast(dfucheck, "com.amazon.device.permission.CONNECTIVITY");
        } else {

            if (!dd.isUpdatable()) {
                Log.d("ConnectivityCtrlService", "Remote already version updated [" + dd + "]");
                Intent dfuActionIntent = new Intent("com.amazon.device.DFU_UPDATED_ACTION");
                dfuActionIntent.putExtra("mac", dd.getAddress());
                sendBroadcast(dfuActionIntent, "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU");
            }
            Log.d("ConnectivityCtrlService", "remote device version.." + "mClientCallbacks count normal");
            if (sendClientUpdate || dd.isUpdatable()) {
                Log.d("ConnectivityCtrlService", "Sending remote device version updated callback");

                RemoteDevice rd = new RemoteDevice(dd);
                try {
                    for (IConnectivityEventCallback callback : mClientCallbacks) {
                        callback.onVersionUpdated(rd, currentVersion);
                    }
                } catch (RemoteException e) {
                    Log.e("ConnectivityCtrlService", "RemoteException onHeadphonePlugged");
                }
            }
            // The lock is released before the silent update and the broadcasts below, so they run
            // without holding it.
            mForcedDFUDeviceLock.unlock();

            if ((sendClientUpdate || dd.isUpdatable())) {
                RemoteDevice rd = new RemoteDevice(dd);
                try {
                    for (IConnectivityEventCallback callback : mClientCallbacks) {
                        callback.onVersionUpdated(rd, currentVersion);
                    }
                } catch (RemoteException e) {
                    Log.e("ConnectivityCtrlService", "RemoteException onHeadphonePlugged");
                }
            }
            // A silent update starts only when the device is updatable and Utils.isDFUReady allows
            // it; otherwise the device is announced as already updated.
            if (dd.isUpdatable() && Utils.isDFUReady(this)) {
                Log.i("ConnectivityCtrlService", "Calling silentDFU for device[" + dd + "]");
                Utils.silentlyUpdateDevice(this, dd);

            } else {
                Log.d("ConnectivityCtrlService", "Remote already version updated [" + dd + "]");
                Intent dfuActionIntent = new Intent("com.amazon.device.DFU_UPDATED_ACTION");
                dfuActionIntent.putExtra("mac", dd.getAddress());
                sendBroadcast(dfuActionIntent, "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU");
            }
        }
    }

    /**
     * Same handling as the two-argument form, with battery handling on.
     */
    private void handleDeviceQueryInfo(RemoteDeviceInfo device) {
        handleDeviceQueryInfo(device, true);
    }

    /**
     * With checkBattery false, the battery level is neither stored nor sent to clients.
     */
    private void handleDeviceQueryInfo(RemoteDeviceInfo device, boolean checkBattery) {
        Log.d("ConnectivityCtrlService", "handleDeviceQueryInfo.." + "device[" + device + "]");

        if (device == null || device.getRemoteData() == null) {
            Log.e("ConnectivityCtrlService", "handleDeviceQueryInfo..Invalid remote device");
            return;
        }
        RemoteDeviceData remoteData = device.getRemoteData();
        String address = remoteData.getAddress();
        if (TextUtils.isEmpty(address)) {
            Log.e("ConnectivityCtrlService", "Ignoring device info received for device with invalid address");
            return;
        }
        RemoteDeviceInternal dd = mRemoteDeviceMap.get(address);
        if (dd == null) {
            Log.e("ConnectivityCtrlService", "Null remote device for handleDeviceQueryInfo");
            return;
        }

        final MetricEvent deviceMetric = MetricsUtility.createMetricEvent("dfu", "device_firmware");

        int currentVersion = device.getFirmwareVersion();
        String version = String.valueOf(currentVersion);
        dd.setVersion(version);
        // The drop handler is told the version on every report, including a version of 0.
        mBatteryLevelDropHandler.updateDeviceVersion(dd, currentVersion);
        if (currentVersion > 0) {
            Log.i("ConnectivityCtrlService", "current version is greater than zero, so recording Remote Paired Status");
            ConnMetricEvent connectionEvent = new ConnMetricEvent(dd.getPid(), dd.getVid(), version, dd.getAddress(), 25, 0);
            connectionEvent.setBatteryLevel(device.getBatteryLevel());
            connectionEvent.setDSN(device.getSerialNumber());
            connectionEvent.setType(dd.getType());
            boolean isGameController = false;
            for (int remoteCategory : dd.getCategory()){
                Log.d("ConnectivityCtrlService", "remote category is " + remoteCategory);
                // category 3 marks a game controller
                if (3 == remoteCategory){
                    isGameController = true;
                }}
            mBus.recordRemotePairedStatus(connectionEvent, isGameController);
            if (mBus.pairRemote(connectionEvent, isGameController)) {
                switch (dd.getType()) {
                    case 1:
                        mBus.addCounter("bt_paired");
                        break;
                    case 2:
                        mBus.addCounter("wifi_paired");
                        break;
                }
            }
            mBus.deviceTrackingOff(connectionEvent);
        }
        deviceMetric.addString("version", version);
        MetricsUtility.recordMetric(deviceMetric);

        if (checkBattery) {
            int batteryLevel = device.getBatteryLevel();
            updateBatteryLevel(dd, batteryLevel, false);

            if (batteryLevel != -1) {
                Log.d("ConnectivityCtrlService", "Sending battery update to callbacks");
                RemoteDevice rd = new RemoteDevice(dd);
                try {
                    for (IConnectivityEventCallback callback : mClientCallbacks) {
                        callback.onBatteryLevelChange(rd, batteryLevel);
                    }
                } catch (RemoteException e) {
                    Log.e("ConnectivityCtrlService", "RemoteException handleRemoteBatteryEvent in deviceQueryInfo");
                }
            }
        }

        // Handle update ready feature
        int availableVersion = device.getAvailableVersion();
        Log.i("ConnectivityCtrlService", "Handling remote information for device [" + dd + "]" + ",currentVersion:" + version + ",availableVersion..1:"
                + availableVersion);

        // A device already marked updatable keeps that flag when this report lacks a usable
        // version (0 or less), so incomplete info does not clear an earlier positive result.
        if (dd.isUpdatable() && (availableVersion <= 0 || currentVersion <= 0)) {
            Log.d("ConnectivityCtrlService", "Remote device updatable");
            dd.setUpdatable(true);
        } else {
            if (currentVersion > 0 && availableVersion > 0 && currentVersion < availableVersion && checkUpdatable(dd.getPid(),
                    currentVersion, availableVersion)) {
                Log.d("ConnectivityCtrlService", "Remote device updatable based on updated info");
                dd.setUpdatable(true);
            } else {
                Log.d("ConnectivityCtrlService", "Remote device not updatable");
                dd.setUpdatable(false);
            }
        }

        String dsn = device.getSerialNumber();
        String currentDsn = dd.getDSN();
        boolean sendClientUpdate = false;

        String remoteVersion = dd.getVersion();
        if (((remoteVersion == null && version.length() > 0) || !remoteVersion.equals(version)) && currentVersion > 0) {
            dd.setVersion(version);
            sendClientUpdate = true;
        }

        if ((currentDsn == null || currentDsn.isEmpty()) && (dsn != null && !dsn.isEmpty())) {
            dd.setDSN(dsn);
            sendClientUpdate = true;
        }

        Utils.updateInputDescriptor(dd);
        mForcedDFUDeviceLock.lock();
        if (mForcedDFUDevice != null && mForcedDFUDevice.getAddress().equals(dd.getAddress())) {
            Log.d("ConnectivityCtrlService", "remote device version.." + "mClientCallbacks count:" + mClientCallbacks.size());
            Intent dfucheck = new Intent("com.amazon.device.connectivitycontroller.FORCE_DFU_CHECKED");
            dfucheck.putExtra("mac", mForcedDFUDevice.getAddress());

            if (currentVersion > 0 && availableVersion > 0) {
                if (currentVersion < availableVersion) {
                    Log.d("ConnectivityCtrlService", "Calling manuallyUpdateDevice for device[" + dd + "]");
                    dfucheck.putExtra("started", true);

                    initializeDFU(mForcedDFUDevice);
                } else {
                    Log.d("ConnectivityCtrlService", "Sending forced dfu update to client");
                    mForcedDFUDevice = null;
                    RemoteDevice rd = new RemoteDevice(dd);
                    try {

                        for (IConnectivityEventCallback callback : mClientCallbacks) {
                            callback.onVersionUpdated(rd, currentVersion);
                        }
                    } catch (RemoteException e) {
                        Log.e("ConnectivityCtrlService", "RemoteException onHeadphonePlugged");
                    }

                }
            }
            sendBroadcast(dfucheck, "com.amazon.device.permission.CONNECTIVITY");
        } else {

            if (!dd.isUpdatable()) {
                Log.d("ConnectivityCtrlService", "Remote already version updated [" + dd + "]");
                Intent dfuActionIntent = new Intent("com.amazon.device.DFU_UPDATED_ACTION");
                dfuActionIntent.putExtra("mac", dd.getAddress());
                sendBroadcast(dfuActionIntent, "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU");
            }
            Log.d("ConnectivityCtrlService", "remote device version.." + "mClientCallbacks count normal");
            if (sendClientUpdate || dd.isUpdatable()) {
                Log.d("ConnectivityCtrlService", "Sending remote device version updated callback");

                RemoteDevice rd = new RemoteDevice(dd);
                try {
                    for (IConnectivityEventCallback callback : mClientCallbacks) {
                        callback.onVersionUpdated(rd, currentVersion);
                    }
                } catch (RemoteException e) {
                    Log.e("ConnectivityCtrlService", "RemoteException onHeadphonePlugged");
                }
            }
            mForcedDFUDeviceLock.unlock();

            // connection state 2: connected
            if (dd.getConnectionState() == 2) {
                Log.d("ConnectivityCtrlService", "Handling SwitchIR and logging mDemoMode:[" + mDemoMode + "]");
                if (!mDemoMode) {
                    Log.d("ConnectivityCtrlService", "Calling proceedIRSwitch for device[" + dd + "]");

                    proceedIRSwitch(dd, 0);
                }
                proceedEmbeddedModeSwitch(dd);
                sendIRId(dd.getAddress(), dd.getPid(), dd.getVid());
                startLogging(dd.getAddress(), dd.getPid(), dd.getVid(),false);

            }

        }


    }

    /**
     * Connects the RDM manager on demand, then requests a connection reset with no device data
     * attached.
     */
    private void resetRemoteDevice() {
        Log.i("ConnectivityCtrlService", "resetRemoteDevice");
        if (!mRdmConnected.get()) {
            Log.d("ConnectivityCtrlService", "RDM not initialized.");
            initializeRdmManager();
        }
        Intent remoteResetIntent = new Intent("RESET_CONNECTION");
        mRDMManager.requestAction(remoteResetIntent, null);
    }

    /**
     * Returns false when the RDM manager is not connected instead of connecting it.
     */
    private boolean isDfuInSession() {
        boolean result = false;

        if (!mRdmConnected.get()) {
            Log.e("ConnectivityCtrlService", "isDfuInSession..RDM not initialized.");
        } else {
            result = mRDMManager.isDfuInProgress();
        }

        return result;
    }

    /**
     * Returns true only after the START_DFU request has been sent for a known, connected device.
     */
    private boolean initializeDFU(RemoteDevice device) {
        boolean result = false;
        mForcedDFUDeviceLock.lock();
        if (device == null || device.getAddress() == null) {
            Log.e("ConnectivityCtrlService", "initializeDFU failed for invalid remote device");
            return result;
        }

        RemoteDeviceInternal rd = mRemoteDeviceMap.get(device.getAddress());
        if (rd == null) {
            Log.e("ConnectivityCtrlService", "DFU being initialized for an invalid remote device");
            return result;
        }

        // connection state 2: connected
        if (rd.getConnectionState() != 2) {
            Log.e("ConnectivityCtrlService", "Remote device is not connected :[" + rd + "]");
            return result;
        }
        if (!mRdmConnected.get()) {
            Log.d("ConnectivityCtrlService", "RDM not initialized.");
            initializeRdmManager();
        }
        Log.d("ConnectivityCtrlService", "initializeDFU for remote device:[" + device + "]");

        Intent dfuIntent = new Intent("START_DFU");
        dfuIntent.putExtra("hide_dfu_ux", true);
        // A version that does not parse as an integer is sent as 0.
        int version = 0;
        try {
            version = Integer.parseInt(device.getVersion());
        } catch (NumberFormatException e) {
            Log.e("ConnectivityCtrlService", "Error while parsing version " + e);
        }
        dfuIntent.putExtra("current_version", version);
        RemoteDeviceData remote = new RemoteDeviceData(rd.getAddress(), rd.getPid(), rd.getVid());
        mRDMManager.requestAction(dfuIntent, remote);
        mForcedDFUDeviceLock.unlock();
        result = true;
        return result;
    }

    /**
     * Connects the RDM manager on demand, then requests a reset for this one device by address,
     * pid and vid.
     */
    private void resetRemoteDevice(RemoteDeviceInternal rd) {
        if (!mRdmConnected.get()) {
            Log.d("ConnectivityCtrlService", "RDM not initialized.");
            initializeRdmManager();
        }
        Intent dfuIntent = new Intent("REMOTE_DEVICE_RESET");
        RemoteDeviceData remote = new RemoteDeviceData(rd.getAddress(), rd.getPid(), rd.getVid());
        mRDMManager.requestAction(dfuIntent, remote);
    }

    /**
     * Keyed by device address; incoming reports whose address is not here are ignored.
     */
    private Map<String, RemoteDeviceInternal> mRemoteDeviceMap;

    private List<IConnectivityEventCallback> mClientCallbacks;

    /**
     * Device awaiting a forced firmware check; read and written under mForcedDFUDeviceLock.
     */
    private RemoteDevice mForcedDFUDevice;

    private DFUManager mDFUManager;

    private boolean mDemoMode;

    private RDMFrameworkManager mRDMManager;

    /**
     * Tells whether the RDM manager is connected; checked before each request to mRDMManager.
     */
    private AtomicBoolean mRdmConnected;
}
