package com.amazon.connectivitycontroller.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.amazon.android.hardware.input.AmazonInputManager;
import com.amazon.android.hardware.input.KeyEventCallback;
import com.amazon.android.metrics.MetricEvent;
import com.amazon.connectivitycontroller.R;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.dfu.DFUManager;
import com.amazon.connectivitycontroller.managers.BTControllerManager;
import com.amazon.connectivitycontroller.managers.LightningManager;
import com.amazon.connectivitycontroller.managers.RemoteDeviceManager;
import com.amazon.connectivitycontroller.managers.RemoteErrorHandleManager;
import com.amazon.connectivitycontroller.managers.WifiControllerManager;
import com.amazon.connectivitycontroller.utility.ConnMetricEvent;
import com.amazon.connectivitycontroller.utility.KeyCodeUtility;
import com.amazon.connectivitycontroller.utility.MetricBus;
import com.amazon.connectivitycontroller.utility.MetricsUtility;
import com.amazon.connectivitycontroller.utility.UXUtility;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.IStreamingEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmframework.RDMFrameworkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class ConnectivityControllerService extends Service implements KeyEventCallback {

    private Map<String, Integer> mCurrentSessionRemotePairMap;
    private Map<String, RemoteDeviceInternal> mRemoteDeviceMap;
    private Map<String, Integer> mRemoteConnectCounterMap;

    private ReentrantLock mDiscoverModesLock;
    private List<Integer> mDiscoverModes;

    private List<IConnectivityEventCallback> mClientCallbacks;
    private Map<IBinder, IConnectivityEventCallback> mBinderToCallbackMap;

    private List<IStreamingEventCallback> mStreamingClientCallbacks;

    private BTControllerManager mBTControllerManager;

    private WifiControllerManager mWifiControllerManager;

    private RDMFrameworkManager mRDMManager;

    private DFUManager mDFUManager;

    private LightningManager mLightningManager;

    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private AtomicBoolean mDiscoveryStarted;
    private AtomicBoolean mDeviceInPairingState;
    private AtomicBoolean mDeviceInConnectingState;
    private AtomicBoolean mDiscoverable;
    private AtomicBoolean mBTDiscoveryStarted;
    private AtomicBoolean mPairingInitiated;
    private boolean mDemoMode;
    private AtomicBoolean mRdmConnected;
    private AtomicBoolean mConnectToAnyDeviceEnabled = new AtomicBoolean(false);

    // MetricBus used to track device connect stats
    private MetricBus mBus;

    private RemoteErrorHandleManager mRemoteErrHandleManager;

    private BatteryLevelDropHandler mBatteryLevelDropHandler;
    private HandlerThread mBatteryLevelDropHandlerThread;
    private AmazonInputManager mAmazonInputManager;

    private LightningManager.Callback mLightningCallback = new LightningManager.Callback() {

        @Override
        public void updateRemoteDevice(RemoteDeviceInternal dd) {
            // Replaces any entry with the same address, so the latest object wins.
            mRemoteDeviceMap.put(dd.getAddress(), dd);
        }

    };

    // Connectivity events are only handled here while user setup is not complete
    private BroadcastReceiver mConnectivityEventsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Utils.isUserSetupComplete(ConnectivityControllerService.this)) {
                handleIntent(intent);
            }
        }

    };

    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }

    };

    private void deviceConnectionState(RemoteDeviceInternal dd, int newstate) {
        int state = newstate;
        boolean firstTime = false;
        boolean isAmazonRemote = false;
        RemoteDeviceInternal rd = null;
        String address = dd.getAddress();
        rd = mRemoteDeviceMap.get(address);
        Log.i("ConnectivityCtrlService", "deviceConnectionState for device:" + dd + ", newstate:" + newstate);
        if (rd != null) {
            Log.d("ConnectivityCtrlService", "onConnectStateChanged received for device:" + rd);
            updateName(rd, dd);
            rd.updateCategory(dd.getCategory());
        } else {
            // case when device is not discovered and connection notification is received
            Log.d("ConnectivityCtrlService", "onConnectStateChanged device not present");
            mRemoteDeviceMap.put(address, dd);
            rd = dd;
            firstTime = true;
        }

        // States: 0 disconnected, 1 connecting, 2 connected
        if (1 == state) {
            Log.d("ConnectivityCtrlService", "Ignoring CONNECTING state");
            mDeviceInConnectingState.set(true);
            return;
        } else {
            if (state == 0 || state == 2) {
                mDeviceInConnectingState.set(false);
            }

            if(state == 0){
                Log.d("ConnectivityCtrlService", "resetting battery state to unknown");
                rd.resetBattery();
                // Setting 1 here makes the next PLAY event for this device acceptable to
                // handleStreamingEvent.
                rd.setStreamingState(1);

                ConnMetricEvent metricEvent = new ConnMetricEvent(rd.getPid(), rd.getVid(),
                        rd.getVersion(), rd.getAddress(), 24,
                        0);
                // Disconnect metrics are recorded only for Amazon remotes. Connect metrics,
                // further down, are keyed on category 10 instead.
                isAmazonRemote = isAmazonRemote(rd);
                if (isAmazonRemote) {
                    metricEvent.setType(rd.getType());
                    mBus.deviceTrackingOff(metricEvent);
                    mBus.addCounter("remote_disconnected", metricEvent);
                }
            }

            // This runs before any client is told. While connect-to-any is enabled, everything
            // below is skipped for this event, including the UX update, the callbacks, metrics,
            // recording the state on rd and serving a pending connection request.
            connectToAnyDeviceNext(dd);
            if (mConnectToAnyDeviceEnabled.get()) {

                Log.i("ConnectivityCtrlService",
                        "onConnectStateChanged..more connection requests to follow..returning");
                return;
            }

            UXUtility.getInstance(this);
            UXUtility.handleEvent(rd, state, firstTime);

            RemoteDevice device = new RemoteDevice(rd);

            Log.d("ConnectivityCtrlService", "onConnectStateChanged..mClientCallbacks count:" + mClientCallbacks.size());
            // A single try wraps the whole loop. A RemoteException from one client stops delivery
            // to every client after it in the list.
            try {
                for (IConnectivityEventCallback callback : mClientCallbacks) {
                    callback.onConnectStateChanged(device, state);
                }
            } catch (RemoteException ex) {
                Log.e("ConnectivityCtrlService", "RemoteException onConnectStateChanged");
            }

            // The state is stored on rd only after all callbacks have run. A callback that reads
            // the device back still sees the previous state.
            rd.setConnectionState(state);

            if (state == 2) {
                // Only devices matching category 10 get the connect metrics and the IR switch.
                // Demo mode skips the IR switch but still starts tracking.
                if (ConnectivityManager.matchCategory(rd.getCategory(),
                        new ArrayList<>(Arrays.asList(
                                Integer.valueOf(10))))) {

                    ConnMetricEvent metricEvent = new ConnMetricEvent(rd.getPid(), rd.getVid(),
                            rd.getVersion(), rd.getAddress(),
                            23,
                            0);

                    mBus.deviceTrackingOff(metricEvent);
                    mBus.addCounter("remote_connected", metricEvent);

                    if (!mDemoMode) {
                        Log.i("ConnectivityCtrlService", "Calling proceedIRSwitch for device[" + rd + "] on device connected");
                        proceedIRSwitch(rd, 0);
                    }

                    Log.i("ConnectivityCtrlService", "Calling proceedEmbeddedModeSwitch for device [" + rd + "] on device connected");
                    metricEvent = new ConnMetricEvent(rd.getPid(), rd.getVid(),
                            rd.getVersion(), rd.getAddress(),
                            5,
                            25);

                    mBus.deviceTrackingOn(metricEvent);
                }
            }

            // Record device usage metrics
            MetricEvent deviceMetric = null;
            int deviceType = rd.getType();
            // Type 2 is logged as Wi-Fi and types 1 and 4 as Bluetooth. Any other type records no
            // usage metric. The "connected" field is set only for states 0 and 2.
            if (deviceType == 2) {
                deviceMetric = MetricsUtility.createMetricEvent("ConnectivityControllerService",
                        "wifi_device");
            } else if (deviceType == 1 || deviceType == 4) {
                deviceMetric = MetricsUtility.createMetricEvent("ConnectivityControllerService",
                        "bluetooth_device");
            }

            if (deviceMetric != null) {
                deviceMetric.addString(
                        "device_name", rd.getName());
                if (state == 2) {
                    deviceMetric.addString(
                            "connected", "true");
                } else if (state == 0) {
                    deviceMetric.addString(
                            "connected", "false");
                }
                MetricsUtility.recordMetric(deviceMetric);
            }

            // A queued connection request is served only after some device disconnects. If a
            // pairing is in progress, it goes to the pairing path instead and the request stays
            // queued.
            if (state == 0) {
                RemoteDeviceInternal newDev = getConnectionRequestDevice();
                if (newDev != null) {
                    String deviceAddress = newDev.getAddress();
                    if (!mDeviceInPairingState.get()) {
                        Log.d("ConnectivityCtrlService", "Initiate pending connection request for device:" + newDev);
                        boolean connectionState = false;
                        int connectionType = device.getType();
                        if (connectionType == 1) {
                            connectionState = mBTControllerManager.connectDevice(deviceAddress,
                                    null);
                        } else if (connectionType == 2) {
                            connectionState = mWifiControllerManager.connectDevice(deviceAddress,
                                    null);
                        }
                        // The connecting flag follows the result of connectDevice. The request is
                        // cleared whether or not the connect call succeeded. Types other than 1
                        // (Bluetooth) and 2 (Wi-Fi) leave the flag false.
                        mDeviceInConnectingState.set(connectionState);
                        setConnectionRequestDevice(null);
                    } else {
                        Log.d("ConnectivityCtrlService", "Calling handle pairing");
                        handleA2dpPairingRequest(newDev, newDev.getPairedState());

                    }
                }
            }
        }
    }

    /**
     * Handles the streaming event for the remote devices.
     */
    private void handleStreamingEvent(RemoteDeviceInternal device, int state) {
        Log.d("ConnectivityCtrlService", "handleStreamingEvent for device:" + device + ", new state:" + state);
        if (device == null) {
            Log.e("ConnectivityCtrlService", "Invalid handleStreamingEvent");
            return;
        }

        // State 0 is playing
        if (state == 0) {
            if (1 != device.getStreamingState() &&
                    2 != device.getStreamingState()) {
                Log.d("ConnectivityCtrlService", "Ignoring PLAY state for the remote device..:"
                        + device.getStreamingState());
                return;
            }
            device.setStreamingState(0);
            Log.d("ConnectivityCtrlService", "Remote device in ACTIVE state: " + device);
        } else {
            if (device.getStreamingState() != 0) {
                Log.d("ConnectivityCtrlService", "Ignoring PAUSED state for the remote device..:"
                        + device.getStreamingState());
                return;
            }
            device.setStreamingState(2);
            Log.d("ConnectivityCtrlService", "Remote device in PAUSED state: " + device);
        }

        RemoteDevice dd = new RemoteDevice(device);
        Log.i("ConnectivityCtrlService",
                "onA2DPPlayingStateChanged..mStreamingClientCallbacks count:"
                        + mStreamingClientCallbacks.size());
        try {
            for (IStreamingEventCallback callback : mStreamingClientCallbacks) {
                // Clients receive the raw event state. Any non-zero value means paused here, even
                // though the stored state is always 2.
                callback.onStreamingStateUpdate(dd, state);
            }
        } catch (RemoteException ex) {
            Log.e("ConnectivityCtrlService", "Remote exception in onA2DPPlayingStateChanged..");
        }

        if (state != 0) {
            Log.d("ConnectivityCtrlService", "No need to send AVRCP broadcast if this is NOt a playing state");
            return;
        }

        /*
         * Broadcast would be sent only when playing event is received.
         */
        String avrcp_intent = "";
        String avrcp_package = "";
        String avrcp_receiver = "";
        // Property overrides are read only on non-user builds.
        if (!Build.TYPE.equals("user")) {
            avrcp_intent = SystemProperties.get("persist.sys.conn.avrcp_intent", "");
            avrcp_package = SystemProperties.get("persist.sys.conn.avrcp_package", "");
            avrcp_receiver = SystemProperties.get("persist.sys.conn.avrcp_receiver", "");
        }

        // The three values are used only as a set. If any one is empty, all three come from
        // resources, so a partial override is ignored completely.
        if (avrcp_intent.isEmpty() || avrcp_package.isEmpty() || avrcp_receiver.isEmpty()) {
            avrcp_intent = getResources().getString(R.string.avrcp_intent);
            avrcp_package = getResources().getString(R.string.avrcp_package);
            avrcp_receiver = getResources().getString(R.string.avrcp_receiver);
        }

        if (!avrcp_intent.isEmpty() && !avrcp_package.isEmpty() && !avrcp_receiver.isEmpty()) {
            Log.d("ConnectivityCtrlService", "Sending avrcp broadcast.");
            Intent avrcp_broadcast_intent = new Intent(avrcp_intent);
            avrcp_broadcast_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            avrcp_broadcast_intent.setClassName(avrcp_package, avrcp_receiver);
            // Only receivers holding this permission get the broadcast. It is sent only for PLAY
            // transitions.
            sendBroadcast(avrcp_broadcast_intent, "com.amazon.device.permission.CONNECTIVITY");
        }
    }

    private void updateName(RemoteDeviceInternal old, RemoteDeviceInternal updated) {

        String oldName = old.getName();
        String newName = updated.getName();
        // Only a placeholder name equal to the address is replaced, and only by a non-empty name
        // that is not itself the address. For example, "AA:BB:.." becomes "Remote" but never the
        // reverse. old must have a non-null name.
        if (oldName.equals(old.getAddress()) && newName != null && !newName.isEmpty()
                && !newName.equals(updated.getAddress())) {
            old.setName(newName);
        }
    }

    private int countConnectedHeadPhones() {
        int connectedHeadPhones = 0;
        for (Map.Entry<String, RemoteDeviceInternal> entry : mRemoteDeviceMap.entrySet()) {
            RemoteDeviceInternal dd = entry.getValue();
            if (dd.isHeadphoneConnected()) {
                connectedHeadPhones++;
            }
        }
        return connectedHeadPhones;
    }

    /**
     * Matches by input descriptor and returns the first hit in map iteration order. A null device
     * or null descriptor yields null.
     */
    private RemoteDeviceInternal getRemoteDevice(InputDevice id) {
        if (id != null) {
            String inputDescriptor = id.getDescriptor();
            if(inputDescriptor == null)
                return null;
            for (Map.Entry<String, RemoteDeviceInternal> entry : mRemoteDeviceMap.entrySet()) {
                RemoteDeviceInternal dd = entry.getValue();
                String ddInput = dd.getInputDescriptor();
                if(ddInput != null && ddInput.equals(inputDescriptor)) {
                    return dd;
                }
            }
        }
        return null;
    }

    private void incrementRemoteConnectCounter(String name) {
        // An unseen name starts at 1. getRemoteConnectCounter returns 0 for it.
        int count = 0;
        if (mRemoteConnectCounterMap.containsKey(name)) {
            count = mRemoteConnectCounterMap.get(name);
            mRemoteConnectCounterMap.put(name, ++count);
        } else {
            mRemoteConnectCounterMap.put(name, 1);
        }
    }

    private int getRemoteConnectCounter(String name) {
        int count = 0;
        if (mRemoteConnectCounterMap.containsKey(name)) {
            count = mRemoteConnectCounterMap.get(name);
        }
        return count;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ConnectivityCtrlService", "Starting service");

        // The handler thread must be running before anything posts to mHandler, including the
        // preference read below.
        mHandlerThread = new HandlerThread("ConnectivityCtrlHandler");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        RemoteDeviceManager.getInstance(this);
        RemoteDeviceManager.init();

        mBTControllerManager = new BTControllerManager(this);
        mWifiControllerManager = new WifiControllerManager(this);
        mClientCallbacks = new CopyOnWriteArrayList<>();
        mBinderToCallbackMap = new ConcurrentHashMap<IBinder, IConnectivityEventCallback>();
        mCurrentSessionRemotePairMap = new ConcurrentHashMap<String, Integer>();
        mRemoteConnectCounterMap = new ConcurrentHashMap<String, Integer>();
        mStreamingClientCallbacks = new CopyOnWriteArrayList<>();

        mBTControllerManager.initialize(mEventCallback);
        mWifiControllerManager.initialize(mEventCallback);

        mRemoteDeviceMap = new ConcurrentHashMap<String, RemoteDeviceInternal>();
        mDiscoverModesLock = new ReentrantLock();
        mDiscoverModes = new ArrayList<Integer>();

        UXUtility.getInstance(this);
        UXUtility.initialize(mUXStatusCallback);

        mDFUManager = new DFUManager(this);
        mDFUManager.updateFirmwareVersionsFromDfu();

        initializeRdmManager();
        mRdmConnected = new AtomicBoolean(false);
        mBTDiscoveryStarted = new AtomicBoolean(false);

        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction("com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO");
        eventFilter.addAction("amazon.intent.action.ENTERING_STR_MODE");
        eventFilter.addAction("com.amazon.device.bluetoothdfu.action.GET_PIDS");
        eventFilter.addAction("com.amazon.device.bluetoothdfu.action.NEW_IMAGE_VERSIONS");
        // Only senders holding the DFU permission can deliver these actions.
        registerReceiver(mEventReceiver, eventFilter,
                "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU", null);

        mBus = new MetricBus(this);

        mLightningManager = new LightningManager(this, mLightningCallback);

        mDiscoveryStarted = new AtomicBoolean(false);
        mPairingInitiated = new AtomicBoolean(false);
        mDeviceInPairingState = new AtomicBoolean(false);
        mDeviceInConnectingState = new AtomicBoolean(false);
        mDiscoverable = new AtomicBoolean(false);
        mDemoMode = false;
        mRdmConnected = new AtomicBoolean(false);

        // Get settings from shared preference
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                        ConnectivityControllerService.this
                );

                boolean isUserSetupCompleted = Utils.isUserSetupComplete(
                        ConnectivityControllerService.this
                );

                if (isUserSetupCompleted) {
                    pref.edit().putBoolean("demo_mode_enabled", false).apply();
                }
                mDemoMode = pref.getBoolean("demo_mode_enabled", true);
            }
        });

        mRemoteErrHandleManager = new RemoteErrorHandleManager(this, mRemoteErrorHandleCallback);

        IntentFilter connectivityEventsFilter = new IntentFilter();
        // The input-profile action is added only if setup is incomplete when the service starts.
        // The receiver also checks setup on every broadcast, so after setup completes none of
        // these intents reach handleIntent.
        if (!Utils.isUserSetupComplete(this)) {
            connectivityEventsFilter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
        }
        connectivityEventsFilter.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
        connectivityEventsFilter.addAction("android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED");
        connectivityEventsFilter.addAction("android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED");
        connectivityEventsFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        connectivityEventsFilter.addAction("android.bluetooth.avrcp-controller.profile.action.TRACK_EVENT");

        registerReceiver(mConnectivityEventsReceiver, connectivityEventsFilter);

        mAmazonInputManager = (AmazonInputManager) getSystemService("amazon_input");

        // The battery handler must be started before the key listener is registered, because
        // onKeyEvent forwards to it straight away.
        mBatteryLevelDropHandlerThread = new HandlerThread("BatteryLevelDropThread");
        mBatteryLevelDropHandlerThread.start();
        mBatteryLevelDropHandler = new BatteryLevelDropHandler(mBatteryLevelDropHandlerThread.getLooper(), getApplicationContext());
        mBatteryLevelDropHandler.start();

        if(mAmazonInputManager != null) {
            mAmazonInputManager.registerKeyEventListListener(this,
                    KeyCodeUtility.loadBatteryLevelDropKeyCodes(getApplicationContext()));
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mEventReceiver);

        // The key listener is removed before the battery thread quits, so no key event is
        // forwarded to a stopped looper.
        if(mAmazonInputManager != null) {
            mAmazonInputManager.unRegisterKeyEventListListener();
        }
        mBatteryLevelDropHandlerThread.quit();

        unregisterReceiver(mConnectivityEventsReceiver);
        mBTControllerManager.cleanup();
        mWifiControllerManager.cleanup();
        mLightningManager.cleanup();
        // The RDM manager may not exist if initialization did not create it.
        if (mRDMManager != null) {
            mRDMManager.unregisterRemoteManagerEventCallback(mRdmInfoCallback);
            mRDMManager.cleanup();
        }
    }

    @Override
    public void onKeyEvent(final KeyEvent keyEvent) {

        // Only key releases are forwarded, so each press counts once.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            mBatteryLevelDropHandler.updateKeyEvent(keyEvent);
        }
    }

}
