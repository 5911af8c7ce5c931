package com.amazon.connectivitycontroller.service;

import android.app.Service;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.amazon.android.hardware.input.AmazonInputManager;
import com.amazon.android.hardware.input.KeyEventCallback;
import com.amazon.android.metrics.KdmEvent;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.dfu.DFUManager;
import com.amazon.connectivitycontroller.managers.BTControllerManager;
import com.amazon.connectivitycontroller.managers.LightningManager;
import com.amazon.connectivitycontroller.managers.RemoteErrorHandleManager;
import com.amazon.connectivitycontroller.managers.WifiControllerManager;
import com.amazon.connectivitycontroller.utility.MetricBus;
import com.amazon.connectivitycontroller.utility.MetricsUtility;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.IStreamingEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmframework.IRMgrInfoCallback;
import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.device.rdmframework.RDMFrameworkStatusCallback;
import com.amazon.device.rdmframework.RemoteDeviceInfo;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Background service that tracks remote devices and receives key events. It also reacts to RDM
 * framework connection and action callbacks, handling each one on its own handler thread.
 */
public final class ConnectivityControllerService extends Service implements KeyEventCallback {
    private static final String TAG = "ConnectivityCtrlService";
    /**
     * This is evaluated once, when the class loads. A later change to the log level for TAG has no
     * effect until the process restarts.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Permission required for the app to interact with the ConnectivityController module.
     */
    public static final String CONNECTIVITY_PERMISSION = "com.amazon.device.permission.CONNECTIVITY";
    private static final String SWITCH_DEMO_MODE_ENABLE_PERMISSION = "com.amazon.device.controller.permission.DEMO_MODE";
    public static final String SWITCH_DEMO_MODE_ENABLE_ACTION = "com.amazon.device.action.ENABLE_DEMO_MODE";
    private static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
    /**
     * The max. number of controller to connect.
     */
    private static final int CONTROLLER_MAX = 2;

    private static final int HOME_MODE = 0;
    private static final int DEMO_MODE = 1;
    private static final String REMOTE_CONNECTED_TOTAL = "total";
    private static final String REMOTE_CONNECTED_AUTOMATICALLY = "automatic";
    private static final String REMOTE_CONNECTED_BY_FORCE = "byforce";
    private static final Set<String> DEVICE_TYPE_IDS_SOUNDBAR = new HashSet<String>(Arrays.asList(
        "A2WV8TTM37P2CB"
    ));
    private static Set<Integer> EMBEDDED_MODE_SUPPORT_REMOTE_PIDS = new HashSet<Integer>(Arrays.asList(
        1044
    ));
    private static Set<String> EMBEDDED_DEVICE_TYPES = new HashSet<String>(Arrays.asList(
        "A2WV8TTM37P2CB"
    ));

    private static final int EMBEDDED_MODE_HOST = 1;
    private static final int NON_EMBEDDED_MODE_HOST = 0;

    private static final String DEMO_MODE_PREF_KEY = "demo_mode_enabled";

    private static final String HANDLER_THREAD_NAME = "ConnectivityCtrlHandler";
    private static final String HANDLER_THREAD_BATTERY_LEVEL_DROP_NAME = "BatteryLevelDropThread";

    /**
     * Timeouts and delays are in milliseconds: 30 * 1000 = 30,000 ms for a scan, 60,000 ms for a
     * DFU.
     */
    private static final int SCAN_TIMEOUT = 30 * 1000;
    private static final int DFU_TIMEOUT = 60 * 1000;
    /**
     * A 2,000 ms delay before the remote connectivity check runs.
     */
    private static final int DELAY_REMOTE_CONNECTIVITY_CHECK = 2000;
    private static final int IR_FALLBACK_REPEAT_TIMER = 1000;            // one second.
    public static final String IR_FALLBACK_INTENT = "com.amazon.policy.keypolicymanager.IRFallback";

    /* CONSTANTS */
    private static final String IR_ID_PROPERTY = "ro.odm.ir.protocol";
    public static final String EXTRA_DFU_VERSION = "version";
    public static final String EXTRA_ADDRS = "addrs";
    public static final String EXTRA_SERIAL = "dsn";
    public static final String EXTRA_DEVICE_ADDRESS = "mac";
    public static final String EXTRA_BATTERY = "battery";
    private static final String DFU_COMPLETE_EVENT = "com.amazon.device.connectivitycontroller.DFU_COMPLETED";
    private static final String EXTRA_FORCE_DFU_STARTED = "started";
    private static final String DFU_PACKAGE_REPLACED_INTENT_DATA = "package:com.amazon.device.bluetoothdfu";
    private static final String FORCE_DFU_CHECKED_ACTION = "com.amazon.device.connectivitycontroller.FORCE_DFU_CHECKED";
    private static final int INVALID_REMOTE_VERSION = 0x00000000;
    private static final int AMZ_BLE_REMOTE_VID = 0x0171;
    private static final String PROGRAM_NAME = "IRfallback";
    private static final String KDM_COUNTER = "counter";

    public static final String DFU_UPDATED_ACTION = "com.amazon.device.DFU_UPDATED_ACTION";
    private static final String ACTION_DFU_GET_PIDS = "com.amazon.device.bluetoothdfu.action.GET_PIDS";
    public static final String ACTION_DFU_NEW_VERSION_MAP = "com.amazon.device.bluetoothdfu.action.NEW_IMAGE_VERSIONS";
    public static final String DEVICE_VERSION_QUERY_ACTION = "com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO";
    public static final String DFU_QUERY_PERMISSION = "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU";

    public static final String REMOTE_BATTERY_LEVEL_ACTION = "com.amazon.device.action.BATTERY_LEVEL";
    private static final String LIGHTNING_REMOTE_ACTION = "com.amazon.device.ACTION_LIGHTNING_UPDATE";

    private static final String IR_ID_NEC = "nec";
    private static final int IR_ID_NEC_VALUE = 1;
    private static final String IR_ID_RC5 = "rc-5";
    private static final int IR_ID_RC5_VALUE = 2;
    private static final String OPERATION_NAME_IR_RECEIVED = "IREvent";
    private static final String OPERATION_NAME_IR_RECEIVED_NO_PAIRED_REMOTE = "NoPairedRemote";
    private static final String OPERATION_NAME_IR_RECEIVED_BT_CAN_NOT_TURN_ON = "BTUnAvailable";
    private static final String OPERATION_NAME_REMOTE_CONNECTED = "IRRemoteConnectivity";

    private AmazonInputManager mAmazonInputManager;
    private boolean mDemoMode;
    private List<Integer> mDiscoverModes;
    private ReentrantLock mDiscoverModesLock;

    private BTControllerManager mBTControllerManager;
    private MetricBus mBus;
    private List<Integer> mDiscoverableModes;
    private AtomicBoolean mDiscoverable;
    private AtomicInteger mDiscoveryStartCount = new AtomicInteger(0);
    private AtomicBoolean mDiscoveryStarted;
    private AtomicBoolean mRdmConnected;
    private LightningManager mLightningManager;

    private RDMFrameworkManager mRDMManager;

    private Map<String, Integer> mRemoteConnectCounterMap;

    private Map<String, Integer> mCurrentSessionRemotePairMap;

    private Map<String, RemoteDeviceInternal> mRemoteDeviceMap;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private int mShowedBatteryLevel = 0;

    private HandlerThread mBatteryLevelDropHandlerThread;
    private BatteryLevelDropHandler mBatteryLevelDropHandler;
    private RemoteErrorHandleManager mRemoteErrHandleManager;
    private DFUManager mDFUManager;
    private WifiControllerManager mWifiControllerManager;

    private RemoteDeviceInternal mCurrentDFURemote = null;
    private KdmEvent mStorageMetric;

    private RemoteDevice mForcedDFUDevice;
    private final ReentrantLock mForcedDFUDeviceLock = new ReentrantLock();

    private AtomicBoolean mBTDiscoveryStarted;

    private AtomicBoolean mPairingInitiated;
    private AtomicBoolean mDeviceInPairingState;
    private AtomicBoolean mDeviceInConnectingState;
    private RemoteDeviceInternal mPairingRequestDevice;
    private RemoteDeviceInternal mConnectionRequestDevice;
    private Runnable mResetPairing;

    private AtomicBoolean mConnectToAnyDeviceEnabled = new AtomicBoolean(false);
    private List<Integer> mConnectToAnyDeviceCategories = null;
    private Map<String, RemoteDeviceInternal> mCurrentConnectAnyDeviceList = new HashMap<>();

    private List<IConnectivityEventCallback> mClientCallbacks;
    private Map<IBinder, IConnectivityEventCallback> mBinderToCallbackMap;

    /**
     * Streaming events support.
     */
    private List<IStreamingEventCallback> mStreamingClientCallbacks;
    private RemoteDeviceInternal mStreamingDevice;

    private Runnable mLogDFUMetrics;

    private LightningManager.Callback mLightningCallback = new LightningManager.Callback() {

        @Override
        public void updateRemoteDevice(RemoteDeviceInternal remoteDevice) {
            // Entries are keyed by address, so an update from the lightning manager replaces any
            // earlier entry for the same remote.
            mRemoteDeviceMap.put(remoteDevice.getAddress(), remoteDevice);
        }
    };

    /**
     * Handles RDM results and errors, keyed by action name. Actions this code does not name are
     * ignored.
     */
    private IRMgrInfoCallback mRdmInfoCallback = new IRMgrInfoCallback.Stub() {
        @Override
        public void onActionResult(final String action, final RemoteDeviceInfo deviceInfo) {
            // RDM callbacks arrive on a binder thread. Posting to mHandler runs every handler on
            // the handler thread, in arrival order, so they never race with each other over the
            // device map or the DFU fields.
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "onActionResult..action:["+action+"]");
                            // RESET_CONNECTION is the only action handled without device info. All
                            // other actions are dropped unless both deviceInfo and its remote data
                            // are non-null.
                            if ("RESET_CONNECTION".equals(action)) {
                                handleScreenOffDisconnectRemote();
                            } else {
                                // Every other action needs a valid device.
                                if (deviceInfo != null && deviceInfo.getRemoteData() != null) {
                                    if ("GET_DEVICE_INFO".equals(action)) {
                                        // remote information obtained.
                                        handleDeviceQueryInfo(deviceInfo);
                                    } else if ("REMOTE_WIPE_COMPLETE".equals(action)) {
                                        handleRemoteWipeCompleted(deviceInfo);
                                    } else if ("FACTORY_RESET_COMPLETE".equals(action)) {
                                        handleRemoteFactoryWipeCompleted(deviceInfo);
                                    } else if ("DFU_COMPLETED".equals(action)) {
                                        // Completion handling runs before the device info is
                                        // queried again, and the query passes false. A START_DFU
                                        // error takes this same path.
                                        handleDfuComplete();
                                        handleDeviceQueryInfo(deviceInfo , false);
                                    } else if ("START_DFU".equals(action)) {
                                        // This is null when the address has no entry in
                                        // mRemoteDeviceMap. The delayed check then only logs and
                                        // records no metric.
                                        mCurrentDFURemote = mRemoteDeviceMap.get(deviceInfo.getRemoteData().getAddress());
                                        Log.i(TAG, "Current DFU remote is " + mCurrentDFURemote);
                                        // The runnable reads mCurrentDFURemote when it fires, not
                                        // when it is posted. If a later START_DFU replaces the
                                        // field, this check reports on that newer remote.
                                        mLogDFUMetrics = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Nothing is recorded when the manager is missing or
                                                // the adapter is off. A failure is recorded only if
                                                // the adapter is up and the remote has not
                                                // reconnected once the timeout has passed; a
                                                // reconnected remote counts as success.
                                                if ((mBTControllerManager != null) && mBTControllerManager.isAdapterEnabled()) {
                                                    if (mCurrentDFURemote != null) {
                                                        if (!mBTControllerManager.isRemoteConnected(mCurrentDFURemote)) {
                                                            Log.i(TAG, "DFU failed as remote not connected after " + DFU_TIMEOUT + " secs");
                                                            MetricsUtility.recordKdmMetricForDfu("Failure",
                                                                    mCurrentDFURemote.getPid(), mCurrentDFURemote.getVid());
                                                        } else {
                                                            Log.i(TAG, "DFU Success!");
                                                            MetricsUtility.recordKdmMetricForDfu("Success",
                                                                    mCurrentDFURemote.getPid(), mCurrentDFURemote.getVid());
                                                        }
                                                    } else {
                                                        Log.d(TAG, "Current DFU remote is null");
                                                    }
                                            } else {
                                                Log.e(TAG, "Adapter not available");
                                            }
                                            }
                                        };
                                        // postDelayed takes milliseconds, so the outcome is judged
                                        // 60,000 ms after START_DFU.
                                        mHandler.postDelayed(mLogDFUMetrics, DFU_TIMEOUT);
                                    }
                                } else {
                                    Log.e(TAG, "Ignoring RDM onActionResult for invalid device");
                                }
                            }
                        }
                    });
        }

        @Override
        public void onActionError(final String action, final RemoteDeviceInfo deviceInfo) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "onActionError..action:[" + action + "]" + ", deviceInfo[" + deviceInfo + "]");
                            if (deviceInfo != null && deviceInfo.getRemoteData() != null) {
                                // An error on either the request action or its completion action
                                // goes through the same completion handling. A failed wipe, reset
                                // or update therefore ends its flow the same way a successful one
                                // does.
                                if ("REMOTE_WIPE_COMPLETE".equals(action)
                                        || "REMOTE_WIPE".equals(action)) {
                                    handleRemoteWipeCompleted(deviceInfo);
                                } else if ("FACTORY_RESET_COMPLETE".equals(action)
                                        || "FACTORY_RESET".equals(action)) {
                                    handleRemoteFactoryWipeCompleted(deviceInfo);
                                } else if ("DFU_COMPLETED".equals(action)
                                        || "START_DFU".equals(action)) {
                                    handleDfuComplete();
                                    handleDeviceQueryInfo(deviceInfo , false);
                                }
                            } else {
                                Log.e(TAG, "Ignoring RDM onActionError for invalid device");
                            }
                        }
                    });
        }
    };

    /**
     * Registers the RDM event callback when the RDM service connects, and unregisters it and
     * cleans up when the service disconnects.
     */
    private RDMFrameworkStatusCallback mRdmConnectionCallback = new RDMFrameworkStatusCallback() {
        @Override
        public void onRdmServiceConnected(final boolean connected) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "mRdmConnectionCallback..onRdmServiceConnected..connected:"+connected);
                            // The flag is updated before the callback is registered or removed.
                            // Code reading it on this thread sees the new state first.
                            mRdmConnected.set(connected);
                            //registers and unregisters rdm callbacks
                            if (connected) {
                                mRDMManager.registerRemoteManagerEventCallback(mRdmInfoCallback);
                            } else {
                                // The event callback is unregistered before cleanup() is called on
                                // the manager, never after.
                                mRDMManager.unregisterRemoteManagerEventCallback(mRdmInfoCallback);
                                mRDMManager.cleanup();
                            }
                        }
                    });
        }
    };

}
