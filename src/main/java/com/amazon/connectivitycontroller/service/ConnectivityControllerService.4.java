package com.amazon.connectivitycontroller.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import com.amazon.android.hardware.input.KeyEventCallback;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.managers.BTControllerManager;
import com.amazon.connectivitycontroller.utility.MetricBus;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmframework.RDMFrameworkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class ConnectivityControllerService extends Service implements
        KeyEventCallback {

    /** Global debug flag */
    private static final boolean DEBUG = Log.isLoggable("ConnectivityCtrlService", Log.DEBUG);

    private Map<String, RemoteDeviceInternal> mRemoteDeviceMap;

    private Runnable mLogDFUMetrics;

    // Instance of metrics bus
    private MetricBus mBus;

    //BT controller manager
    private BTControllerManager mBTControllerManager;

    private BatteryLevelDropHandler mBatteryLevelDropHandler;

    //Callbacks from client
    private List<IConnectivityEventCallback> mClientCallbacks;

    private Handler mHandler;

    private RDMFrameworkManager mRDMManager;

    // Used for tracking BT Discovery
    private AtomicInteger mDiscoveryStartCount = new AtomicInteger(0);

    // Lock while updating forced DFU device information.
    private final ReentrantLock mForcedDFUDeviceLock = new ReentrantLock();

    // Connected BT device which fires start discovery.
    private RemoteDeviceInternal mConnectionRequestDevice;

    // Connected BT device which fires bond request.
    private RemoteDeviceInternal mPairingRequestDevice;

    // Current DFU remote.
    private RemoteDeviceInternal mCurrentDFURemote = null;

    // Indicates which device is forced to do DFU by customer.
    private RemoteDevice mForcedDFUDevice;

    /**
     * On TV devices the system redelivers the last intent if the service is killed. Elsewhere it
     * restarts the service with a null intent, which handleIntent rejects.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        handleIntent(intent);
        // Redeliver the intent on TV devices, otherwise stay sticky
        return (getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen"))
                ? Service.START_REDELIVER_INTENT : Service.START_STICKY;
    }

    /**
     * Most actions are posted to mHandler, so they run one at a time on the handler's thread in
     * arrival order. New image versions, BT profile events, IRFallback, REMOTE_LOGGING and RSSI
     * updates run at once on the calling thread instead.
     */
    private void handleIntent(final Intent intent) {
        // A sticky restart delivers a null intent. An intent without an action is also dropped
        // here.
        if (intent == null || intent.getAction() == null) {
            Log.e("ConnectivityCtrlService", "Invalid intent");
            return;
        }
        String action = intent.getAction();
        Log.i("ConnectivityCtrlService", "handle intent action:" + intent.getAction());

        if ("amazon.intent.action.USER_SCREEN_ON".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleDeviceStatusOnScreenOn();
                }
            });

        } else if ("com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleDeviceQueryInfo(intent);
                }
            });
        } else if ("com.amazon.device.action.BATTERY_LEVEL".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleRemoteBatteryEvent(intent);
                }
            });

        } else if ("amazon.intent.action.USER_SCREEN_OFF".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) Log.d("ConnectivityCtrlService", "Handling Screen off");
                    // On non-TV devices a screen-off intent resets the remote. TV devices reset
                    // only on STR entry. The interactive check skips the reset if the device is
                    // interactive again by the time this runs.
                    if (!getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (!pm.isInteractive()) {
                            resetRemoteDevice();
                        } else {
                            Log.i("ConnectivityCtrlService", "Ignore screen off as device is in interactive state");
                        }
                    }
                }
            });
        //Reset the remote device when we enter STR mode
        }  else if ("amazon.intent.action.ENTERING_STR_MODE".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) Log.d("ConnectivityCtrlService", "Handling ACTION_ENTERING_STR_MODE");
                    // This mirrors the screen-off path but applies only to TV devices.
                    if (getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (!pm.isInteractive()) {
                            resetRemoteDevice();
                        } else {
                            Log.i("ConnectivityCtrlService", "Ignore screen off as device is in interactive state");
                        }
                    }
                }
            });
        } else if ("com.amazon.device.bluetoothdfu.action.GET_PIDS".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleGetPids(intent);
                }
            });
        } else if ("com.amazon.device.action.ENABLE_DEMO_MODE".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    enableDemoMode(intent);
                }
            });
        } else if ("com.amazon.device.bluetoothdfu.action.NEW_IMAGE_VERSIONS".equals(action)) {
            handleUpdatedDFUMapping();

         //If the action is related to BT profile Connect / disconnect  handle bluetooth events
        } else if ("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED".equals(action) ||
                "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action) ||
                "android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED".equals(action) ||
                "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED".equals(action) ||
                "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED".equals(action) ||
                "android.bluetooth.avrcp-controller.profile.action.TRACK_EVENT".equals(action) ||
                BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            //Redirect the event to  BTController Manager
            Log.d("ConnectivityCtrlService", "BT Connectivity events received");
            // BT profile events are dropped while the manager is absent.
            if(mBTControllerManager != null)
                mBTControllerManager.handleConnectivityEvents(intent);

        } else if ("com.amazon.policy.keypolicymanager.IRFallback".equals(action)) {
            if (DEBUG) Log.d("ConnectivityCtrlService", "IRFallback Intent received");
            IRFallBack();

        } else if ("REMOTE_LOGGING".equals(action)) {
            //Find out Ringable and Ring request to logger

            List<RemoteDevice> ringableRemotes =
                    getConnectedDeviceListInternal(1, new int[] {14});
            // Only the first ringable remote is logged. A null or empty list just logs an error.
            if ((ringableRemotes != null) && (ringableRemotes.size() != 0) && (ringableRemotes.get(0) != null)) {
                //Assuming only one Remote will be connected
                String address = ringableRemotes.get(0).getAddress();
                RemoteDeviceInternal rd = mRemoteDeviceMap.get(address);

                int pid = rd.getPid();
                int vid = rd.getVid();

                startLogging(address, pid, vid, true);
            } else {
                Log.e("ConnectivityCtrlService", "No Ringable Devices found");
            }
        } else if ("amazon.bluetooth.device.action.RSSI_UPDATE".equals(action)) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // If the extra is missing, an RSSI of 0 is passed on.
            final int rssi = intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, 0);
            mBatteryLevelDropHandler.updateDeviceRssi(device, rssi);
        }  
    }

    /**
     * Looks up the PIDs of the known devices whose addresses the intent lists.
     * @param intent The intent with action 'GET_PIDS'.
     *               The extra value in the intent has a list of address of devices.
     */
    private void handleGetPids(final Intent intent) {
        if (DEBUG) Log.d("ConnectivityCtrlService", "handleGetPids");
        final HashMap<String, Integer> mapPids = new HashMap<String, Integer>();
        //list of device addresses for which map is required
        ArrayList<String> listAddrs = intent.getStringArrayListExtra("addrs");
        if (listAddrs == null && DEBUG) Log.d("ConnectivityCtrlService", "handleGetPids listAddrs is null");
        // A missing address list gives an empty map. Unknown addresses are skipped and logged with
        // the MAC masked.
        for (int i = 0; listAddrs != null && i < listAddrs.size(); i++) {
            String address = listAddrs.get(i);
            RemoteDeviceInternal dd = mRemoteDeviceMap.get(address);
            if (dd != null) {
                mapPids.put(address, dd.getPid());
                if (DEBUG) Log.d("ConnectivityCtrlService", "pair " + address + mapPids.get(address));
            } else {
                if (DEBUG) Log.d("ConnectivityCtrlService", " address " +
                        ConnectivityManager.maskMACAddress(address) + " is not found");
            }
        }
    }

    /**
     * Disconnects every address the manager returns for the type filter 10, passing null as the
     * second argument.
     */
    private void handleScreenOff() {
        Log.i("ConnectivityCtrlService", "handleScreenOff");
        //Get connected devices
        List<String> connectedAddressList = mBTControllerManager.getConnectedDevicesAddressList(
                new ArrayList<Integer>(Arrays.asList(
                        Integer.valueOf(10))));
        for (String address : connectedAddressList) {
            Log.i("ConnectivityCtrlService", "Disconnecting BT device with address:[" + ConnectivityManager.maskMACAddress(address) + "]");
            mBTControllerManager.disconnectDevice(address,null);
        }
    }

    private void handleScreenOffDisconnectRemote() {
        Log.i("ConnectivityCtrlService", "handleScreenOffDisconnectRemote");
        //Get connected devices
        List<String> connectedAddressList = mBTControllerManager.getConnectedDevicesAddressList(
                new ArrayList<Integer>(Arrays.asList(
                        Integer.valueOf(10))));
        for (String address : connectedAddressList) {
            Log.i("ConnectivityCtrlService", "Disconnecting BT device with address:[" + ConnectivityManager.maskMACAddress(address) + "]");
            mBTControllerManager.disconnectDevice(address,null);
        }
    }

    private void handleRemoteBatteryEvent(final Intent intent) {
        // A missing battery extra gives -1, and -1 is handled like any other level.
        int newLvl = intent.getIntExtra("battery", -1);
        String address = intent.getStringExtra("mac");

        Log.i("ConnectivityCtrlService", "handleRemoteBatteryEvent..." + "device address [" +
                ConnectivityManager.maskMACAddress(address) +
                "],newLevel:" + "[" + newLvl + "]");

        RemoteDeviceInternal dd = null;

        // A null or empty address returns before anything is cached or reported.
        if (address != null && !address.isEmpty()) {
            dd = mRemoteDeviceMap.get(address);
            //remote might be Connected before device created
            //We may need to add connected devices
            if (dd == null) {
                // The remote may have connected before it was cached. If it is in the manager's
                // connected list, it is added to mRemoteDeviceMap under its address.
                List<RemoteDeviceInternal> connectedDevices = mBTControllerManager.getConnectedDevicesList(
                        new ArrayList<Integer>(Arrays.asList(
                                Integer.valueOf(10))));
                for (RemoteDeviceInternal device : connectedDevices) {
                    String deviceAddress = device.getAddress();
                    if (deviceAddress.equals(address)) {
                        dd = device;
                        mRemoteDeviceMap.put(deviceAddress, dd);
                        Log.i("ConnectivityCtrlService", "Udpating device cache with the connected remote");
                        break;
                    }
                }

            }
        } else {
            Log.e("ConnectivityCtrlService", "Battery event for device with invalid address");
            return;
        }

        if (dd != null) {
            // The old level is read before updateBatteryLevel overwrites it. The stored level is
            // always updated, but an unchanged level skips the drop handler, metrics and
            // callbacks.
            int origLevel = dd.getBatteryLevel();

            updateBatteryLevel(dd, newLvl, true);

            if (origLevel == newLvl) {
                Log.e("ConnectivityCtrlService", "Ignoring  battery level as it is same as current battery level");
                return;
            }

            mBatteryLevelDropHandler.updateBatteryLevel(dd, newLvl);

            // Only the extremes are tracked. For example, 90 and 10 are reported, while 50, 85 and
            // 15 are not.
            if (newLvl > 85 || newLvl < 15) {
                mBus.trackBattery(dd, newLvl);
            }
            RemoteDevice rd = new RemoteDevice(dd);
            // One try wraps the whole loop, so a RemoteException from one client stops
            // notification of the clients after it.
            try {
                for (IConnectivityEventCallback callback : mClientCallbacks) {
                    callback.onBatteryLevelChange(rd, newLvl);
                }
            } catch (RemoteException e) {
                Log.e("ConnectivityCtrlService", "RemoteException handleRemoteBatteryEvent");
            }
        } else {
            Log.e("ConnectivityCtrlService", "Ignoring battery level event for a device with invalid address");
        }
    }
    /**
     * The connection and pairing accessors share the service's monitor with initDiscoveryStarted.
     */
    private synchronized RemoteDeviceInternal getConnectionRequestDevice() {
        return mConnectionRequestDevice;
    }

    private synchronized void setConnectionRequestDevice(RemoteDeviceInternal device) {
        mConnectionRequestDevice = device;
    }

    private synchronized RemoteDeviceInternal getPairingRequestDevice() {
        return mPairingRequestDevice;
    }

    private synchronized void setPairingRequestDevice(RemoteDeviceInternal device) {
        mPairingRequestDevice = device;
    }
    /**
     * The count stays between 0 and 2. Increasing at 2 leaves 2, and decreasing at 0 leaves 0.
     */
    private void increaseDiscoveryCount() {
        if (getDiscoveryStartCount() < 2) {
            mDiscoveryStartCount.incrementAndGet();
        }
    }

    private void decreaseDiscoveryCount() {
        if (getDiscoveryStartCount() > 0) {
            mDiscoveryStartCount.decrementAndGet();
        }
    }

    private int getDiscoveryStartCount() {
        return mDiscoveryStartCount.get();
    }

    private void setCurrentDFURemote(final RemoteDeviceInternal remoteDeviceInternal) {
        mCurrentDFURemote = remoteDeviceInternal;
    }

    private RemoteDeviceInternal getCurrentDFURemote() {
        return mCurrentDFURemote;
    }

    /**
     * This cancels a pending metrics post. It does nothing if the runnable was never set.
     */
    private void resetDFUMetricsCallback() {
        if (mLogDFUMetrics != null) {
            mHandler.removeCallbacks(mLogDFUMetrics);
        }
    }

    /**
     * Passing true keeps only cached devices whose paired state is 1. Passing false only logs.
     */
    private synchronized void initDiscoveryStarted(boolean state) {
        Log.d("ConnectivityCtrlService", "initDiscoveryStarted state:" + state);

        if (state) {
            // Remove non paired devices whenever a discover is triggered.
            for (String address : mRemoteDeviceMap.keySet()) {
                RemoteDeviceInternal device = mRemoteDeviceMap.get(address);
                if (device.getPairedState() != 1) {
                    mRemoteDeviceMap.remove(address);
                }
            }
        }
    }

    private void initializeRdmManager() {
        mRDMManager = new RDMFrameworkManager(this, mRdmConnectionCallback, null);
    }

    private void handleDfuComplete() {
        Log.d("ConnectivityCtrlService", "Sending DFU broadcast");
        // Only receivers holding the CONNECTIVITY permission get the broadcast. The forced DFU
        // device is cleared after it is sent, under mForcedDFUDeviceLock.
        Intent completeIntent = new Intent("com.amazon.device.connectivitycontroller.DFU_COMPLETED");
        // We broadcast the intent.
        sendBroadcast(completeIntent, "com.amazon.device.permission.CONNECTIVITY");

        // Clear the forced DFU device.
        mForcedDFUDeviceLock.lock();
        mForcedDFUDevice = null;
        mForcedDFUDeviceLock.unlock();
    }
}
