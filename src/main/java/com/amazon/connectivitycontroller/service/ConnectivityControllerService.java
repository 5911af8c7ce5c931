/*
 * Sits between binder clients of IControllerManager and the Bluetooth, Wi-Fi and Lightning
 * managers. Client calls arrive on binder threads; manager events come back through mEventCallback
 * and are mostly re-posted to one handler thread, which updates mRemoteDeviceMap and sends each
 * change to every registered client callback. A set of atomic flags gates discovery, pairing and
 * connecting: discovery started, pairing initiated, device pairing or connecting, and
 * connect-to-any enabled. Binder methods check these flags and event handlers clear them, so the
 * order in which managers report state matters. A pairing requested during a scan is parked in
 * mPairingRequestDevice and runs when the last scan-stopped event arrives. Firmware, wipe and IR
 * work goes out as RDM requestAction intents and returns through mRdmInfoCallback, where
 * handleDeviceQueryInfo decides the version, DSN and updatable state and whether a forced or
 * silent update starts.
 */
package com.amazon.connectivitycontroller.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.amazon.android.hardware.input.AmazonInputManager;
import com.amazon.android.hardware.input.KeyEventCallback;
import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.android.metrics.MetricEvent;
import com.amazon.connectivitycontroller.R;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.devices.RemoteBluetoothDevice;
import com.amazon.connectivitycontroller.dfu.DFUManager;
import com.amazon.connectivitycontroller.dfu.DFUManagerCallback;
import com.amazon.connectivitycontroller.managers.BTControllerManager;
import com.amazon.connectivitycontroller.managers.ConnectivityEventCallback;
import com.amazon.connectivitycontroller.managers.LightningManager;
import com.amazon.connectivitycontroller.managers.RemoteDeviceManager;
import com.amazon.connectivitycontroller.managers.RemoteErrorHandleManager;
import com.amazon.connectivitycontroller.managers.WifiControllerManager;
import com.amazon.connectivitycontroller.utility.ConnMetricEvent;
import com.amazon.connectivitycontroller.utility.KeyCodeUtility;
import com.amazon.connectivitycontroller.utility.MetricBus;
import com.amazon.connectivitycontroller.utility.MetricState;
import com.amazon.connectivitycontroller.utility.MetricsUtility;
import com.amazon.connectivitycontroller.utility.UXUtility;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.IControllerManager;
import com.amazon.connectivitymanager.IStreamingEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmframework.IRMgrInfoCallback;
import com.amazon.device.rdmframework.RDMFrameworkManager;
import com.amazon.device.rdmframework.RDMFrameworkStatusCallback;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Connectivity controller service, implementing IControllerManager. It pairs, connects and tracks
 * remote devices over Bluetooth and Wi-Fi, reports state changes to registered binder clients and
 * forwards requests for the remotes to the RDM framework. It also keeps per-device firmware state
 * keyed by address, reports pairing and firmware metrics, drives forced and silent firmware
 * updates through DFUManager and the RDM framework manager, and receives key events.
 *
 * Most manager and RDM callbacks are posted to mHandler, so the device maps and client list they
 * touch are updated on the handler's thread. onPairingRequest and initiateDiscovery run directly
 * on the caller's thread.
 */
public final class ConnectivityControllerService extends Service implements KeyEventCallback {
    private static final String TAG = "ConnectivityCtrlService";
    /**
     * Evaluated once when the class is loaded, so changing the log level for TAG afterwards does
     * not change which DEBUG-guarded logs appear until the process restarts.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Permission required for the app to interact with the ConnectivityController module.
     */
    public static final String CONNECTIVITY_PERMISSION = "com.amazon.device.permission.CONNECTIVITY";
    private static final String SWITCH_DEMO_MODE_ENABLE_PERMISSION = "com.amazon.device.controller.permission.DEMO_MODE";
    /**
     * handleIntent routes this action to enableDemoMode on the handler thread; the intent's
     * "demo_mode_enabled" int extra selects demo or home mode.
     */
    public static final String SWITCH_DEMO_MODE_ENABLE_ACTION = "com.amazon.device.action.ENABLE_DEMO_MODE";
    /**
     * Input-profile connection action; it is added to mConnectivityEventsReceiver's filter only
     * when user setup is not yet complete, and handleIntent forwards it to mBTControllerManager.
     */
    private static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
    /**
     * The max. number of controller to connect.
     */
    private static final int CONTROLLER_MAX = 2;

    /**
     * Home and demo values of the "demo_mode_enabled" extra; enableDemoMode treats DEMO_MODE as
     * demo, and any other value, this one included, as home.
     */
    private static final int HOME_MODE = 0;
    private static final int DEMO_MODE = 1;
    /**
     * Dimension names on the IR fallback remote-connected KDM event written by
     * recordKdmMetricRemoteConnected.
     */
    private static final String REMOTE_CONNECTED_TOTAL = "total";
    private static final String REMOTE_CONNECTED_AUTOMATICALLY = "automatic";
    private static final String REMOTE_CONNECTED_BY_FORCE = "byforce";
    private static final Set<String> DEVICE_TYPE_IDS_SOUNDBAR = new HashSet<String>(Arrays.asList(
        "A2WV8TTM37P2CB"
    ));
    // Supported Remote PIDs for Embedded mode switch. Add the PIDs here.
    private static Set<Integer> EMBEDDED_MODE_SUPPORT_REMOTE_PIDS = new HashSet<Integer>(Arrays.asList(
        1044
    ));
    private static Set<String> EMBEDDED_DEVICE_TYPES = new HashSet<String>(Arrays.asList(
        "A2WV8TTM37P2CB"
    ));

    private static final int EMBEDDED_MODE_HOST = 1;
    /**
     * Value sent in ACTION_REMOTE_EMBEDDED_MODE_SWITCH_VALUE by proceedEmbeddedModeSwitch; that
     * method sends only this value.
     */
    private static final int NON_EMBEDDED_MODE_HOST = 0;

    /**
     * Key in the default shared preferences; onCreate writes false once user setup is complete and
     * reads it back with a default of true, so a device whose setup is not finished and that has
     * no stored value starts in demo mode.
     */
    private static final String DEMO_MODE_PREF_KEY = "demo_mode_enabled";

    /**
     * Name of the thread behind mHandler, which runs nearly every state change posted by the
     * callbacks and binder methods.
     */
    private static final String HANDLER_THREAD_NAME = "ConnectivityCtrlHandler";
    private static final String HANDLER_THREAD_BATTERY_LEVEL_DROP_NAME = "BatteryLevelDropThread";

    private static final int SCAN_TIMEOUT = 30 * 1000;
    /**
     * Delay in milliseconds (60000, one minute) between an RDM START_DFU result and the
     * mLogDFUMetrics check that records DFU success or failure.
     */
    private static final int DFU_TIMEOUT = 60 * 1000;
    private static final int DELAY_REMOTE_CONNECTIVITY_CHECK = 2000;
    /**
     * Period in milliseconds of IrFallbackTimerTask; with MAX_COUNTER at 15 the task gives the
     * adapter up to about 15 seconds to come on.
     */
    private static final int IR_FALLBACK_REPEAT_TIMER = 1000;            // one second.
    /**
     * No receiver filter in onCreate includes this action, so it reaches handleIntent through
     * onStartCommand.
     */
    public static final String IR_FALLBACK_INTENT = "com.amazon.policy.keypolicymanager.IRFallback";

    /* CONSTANTS */
    private static final String IR_ID_PROPERTY = "ro.odm.ir.protocol";
    /**
     * Firmware version extra read by handleDeviceQueryInfo(Intent), with 0 as the default when it
     * is absent.
     */
    public static final String EXTRA_DFU_VERSION = "version";
    /**
     * String list extra of device addresses in an ACTION_DFU_GET_PIDS intent, read by
     * handleGetPids.
     */
    public static final String EXTRA_ADDRS = "addrs";
    public static final String EXTRA_SERIAL = "dsn";
    /**
     * Device address extra, used both when reading incoming intents and when filling outgoing DFU
     * broadcasts.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "mac";
    /**
     * Battery level extra; readers use -1 as the default, which handleDeviceQueryInfo treats as
     * "no battery report".
     */
    public static final String EXTRA_BATTERY = "battery";
    /**
     * Broadcast by handleDfuComplete, limited to receivers holding CONNECTIVITY_PERMISSION.
     */
    private static final String DFU_COMPLETE_EVENT = "com.amazon.device.connectivitycontroller.DFU_COMPLETED";
    /**
     * Boolean extra on FORCE_DFU_CHECKED_ACTION holding the result of initializeDFU; it is present
     * only when the forced check found a newer version.
     */
    private static final String EXTRA_FORCE_DFU_STARTED = "started";
    private static final String DFU_PACKAGE_REPLACED_INTENT_DATA = "package:com.amazon.device.bluetoothdfu";
    /**
     * Broadcast whenever a version query answers for the device held in mForcedDFUDevice, whether
     * or not an update was started.
     */
    private static final String FORCE_DFU_CHECKED_ACTION = "com.amazon.device.connectivitycontroller.FORCE_DFU_CHECKED";
    private static final int INVALID_REMOTE_VERSION = 0x00000000;
    private static final int AMZ_BLE_REMOTE_VID = 0x0171;
    private static final String PROGRAM_NAME = "IRfallback";
    private static final String KDM_COUNTER = "counter";

    /**
     * Broadcast with DFU_QUERY_PERMISSION for a device that is found not updatable, or that is not
     * sent a silent update.
     */
    public static final String DFU_UPDATED_ACTION = "com.amazon.device.DFU_UPDATED_ACTION";
    /**
     * The handler answers this action through handleGetPids, which replies with a map from address
     * to PID.
     */
    private static final String ACTION_DFU_GET_PIDS = "com.amazon.device.bluetoothdfu.action.GET_PIDS";
    /**
     * Handled inline, not posted: it makes mDFUManager reload firmware versions with the true
     * argument.
     */
    public static final String ACTION_DFU_NEW_VERSION_MAP = "com.amazon.device.bluetoothdfu.action.NEW_IMAGE_VERSIONS";
    /**
     * Version report from the DFU app; handleDeviceQueryInfo(Intent) parses it on the handler
     * thread.
     */
    public static final String DEVICE_VERSION_QUERY_ACTION = "com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO";
    /**
     * Senders must hold this permission for mEventReceiver, and receivers must hold it for
     * DFU_UPDATED_ACTION and ACTION_REMOTE_ACTION_COMPLETE.
     */
    public static final String DFU_QUERY_PERMISSION = "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU";

    /**
     * Not in any receiver filter registered in onCreate, so this battery report reaches
     * handleIntent through onStartCommand.
     */
    public static final String REMOTE_BATTERY_LEVEL_ACTION = "com.amazon.device.action.BATTERY_LEVEL";
    private static final String LIGHTNING_REMOTE_ACTION = "com.amazon.device.ACTION_LIGHTNING_UPDATE";

    private static final int IR_ID_NEC_VALUE = 1;
    private static final int IR_ID_RC5_VALUE = 2;
    private static final String OPERATION_NAME_IR_RECEIVED = "IREvent";
    private static final String OPERATION_NAME_IR_RECEIVED_NO_PAIRED_REMOTE = "NoPairedRemote";
    /**
     * KDM operation recorded when the Bluetooth adapter is still off after the 15 runs of
     * IrFallbackTimerTask.
     */
    private static final String OPERATION_NAME_IR_RECEIVED_BT_CAN_NOT_TURN_ON = "BTUnAvailable";
    /**
     * KDM operation name for the event holding the automatic, forced and total reconnect counts
     * after an IR fallback.
     */
    private static final String OPERATION_NAME_REMOTE_CONNECTED = "IRRemoteConnectivity";

    /**
     * RDM request that asks a remote for version, DSN and battery; its answer returns as an
     * onActionResult with the same action name.
     */
    private static final String ACTION_GET_DEVICE_INFO = "GET_DEVICE_INFO";
    /**
     * RDM request that starts a firmware update; as an onActionResult it arms the DFU outcome
     * check, and as an onActionError it is handled like DFU_COMPLETED.
     */
    private static final String ACTION_START_DFU = "START_DFU";
    /**
     * Sent by startLogging only when the request is not a remote feature metric, before the
     * ACTION_REMOTE_LOG_METRIC request.
     */
    private static final String ACTION_REMOTE_LOG_METRIC_DEBUG = "REMOTE_LOG_METRICS_DEBUG";
    private static final String ACTION_REMOTE_LOG_METRIC = "REMOTE_LOGGING";
    /**
     * Wipe and reset request names; onActionError also accepts them as completion signals, so a
     * failed request still unpairs or continues the wipe chain.
     */
    private static final String ACTION_REMOTE_WIPE = "REMOTE_WIPE";
    private static final String ACTION_FACTORY_RESET = "FACTORY_RESET";
    /**
     * RDM request carrying the IR protocol ID chosen from the IR_ID_PROPERTY system property.
     */
    private static final String ACTION_REMOTE_IR_ID_CHANGE = "REMOTE_IR_ID_CHANGE";
    /**
     * RDM request carrying a mode in ACTION_REMOTE_IR_SWITCH_MODE: callers pass 0 in home mode and
     * 1 in demo mode.
     */
    private static final String ACTION_REMOTE_IR_SWITCH = "REMOTE_IR_SWITCH";
    /**
     * RDM request that tells a remote whose PID is supported the host's embedded mode value.
     */
    private static final String ACTION_REMOTE_EMBEDDED_MODE_SWITCH = "REMOTE_EMBEDDED_MODE_SWITCH";
    /**
     * KDM operation counted once for each IR fallback intent.
     */
    private static final String IR_SWITCH_COUNTER = "IREvent";
    private static final String IR_EVENT_PROGRAM = "IRfallback";
    /**
     * Counter key passed to KdmRecorder.createEvent by both KDM helpers.
     */
    private static final String COUNTER_STRING = "counter";
    /**
     * Dimension name for the total number of remotes connected during an IR fallback.
     */
    private static final String TOTAL_COUNT_STRING = "total";
    private static final String ACTION_REMOTE_IR_ID_VALUE = "REMOTE_IR_ID_VALUE";
    private static final String ACTION_REMOTE_IR_SWITCH_MODE = "REMOTE_IR_SWITCH_MODE";
    private static final String ACTION_REMOTE_EMBEDDED_MODE_SWITCH_VALUE = "REMOTE_EMBEDDED_MODE_SWITCH_VALUE";
    /**
     * Values of IR_ID_PROPERTY that sendIRId recognises; any other value, including the empty
     * default, means no IR ID request is sent.
     */
    private static final String REMOTE_ID_RC5 = "rc-5";
    private static final String REMOTE_ID_NEC = "nec";
    /**
     * Values put in ACTION_REMOTE_IR_ID_VALUE for the NEC and RC5 property values.
     */
    private static final int IR_ID_NEC = 0x01;
    private static final int IR_ID_RC5 = 0x02;
    /**
     * PID with extra version limits in checkUpdatable.
     */
    private static final int KRAPP_PID = 1043;

    /**
     * Starting value of mShowedBatteryLevel, so a first low-battery report at level 0 does not
     * raise the dialog.
     */
    private static final int DEFAULT_BATTERY_LEVEL = 0;

    /**
     * Boolean extra set true on the START_DFU intent sent by updateRemoteVersion, next to the
     * current version.
     */
    private static final String REMOTE_DFU_MANUAL_EQUALS = "manual_dfu";
    /**
     * Broadcast by sendRemoteActionComplete with the device address in the "mac" extra.
     */
    private static final String ACTION_REMOTE_ACTION_COMPLETE = "com.amazon.device.action.REMOTE_ACTION_COMPLETE";

    /**
     * Int extra with the remote's parsed current version on a manual START_DFU request; 0 when
     * parsing fails.
     */
    private static final String REMOTE_CURRENT_VERSION_EQUALS = "current_version";
    private static final String ACTION_REMOTE_ACTION_COMPLETE_MAC_EXTRA = "mac";

    /**
     * Null when the system service is missing; onCreate and onDestroy both check before
     * registering or unregistering the key listener.
     */
    private AmazonInputManager mAmazonInputManager;

    /**
     * Flag to indicate whether the service is run in demo mode
     */
    private boolean mDemoMode;

    /**
     * Discovery modes requested by the client
     */
    private List<Integer> mDiscoverModes;

    /**
     * Guards mDiscoverModes, which startDiscovery and stopDiscovery change on binder threads while
     * onDeviceAdded and onScanStateChanged read it on the handler thread.
     */
    private ReentrantLock mDiscoverModesLock;

    /**
     * Bluetooth controller
     */
    private BTControllerManager mBTControllerManager;

    /**
     * MetricBus used to track device connect stats
     */
    private MetricBus mBus;
    /**
     * Categories whose incoming pairing requests onPairingRequest confirms directly through
     * mBTControllerManager instead of showing the pairing UX.
     */
    private List<Integer> mDiscoverableModes;

    /**
     * Flag to indicate whether the device is in discoverable mode
     */
    private AtomicBoolean mDiscoverable;

    // Used for tracking BT Discovery
    private AtomicInteger mDiscoveryStartCount = new AtomicInteger(0);

    /**
     * Flag to indicate the status of current discovery
     */
    private AtomicBoolean mDiscoveryStarted;

    /**
     * Mirrors the latest RDM status callback; request paths that find it false call
     * initializeRdmManager before sending their request.
     */
    private AtomicBoolean mRdmConnected;
    /**
     * Receives mLightningCallback, which writes Lightning devices into mRemoteDeviceMap.
     */
    private LightningManager mLightningManager;

    /**
     * Replaced by every initializeRdmManager call; requests always go to the latest instance.
     */
    private RDMFrameworkManager mRDMManager;

    /**
     * Number of connected transitions per address in this process; cleared for an address when its
     * pair state becomes 2, and read by getDeviceVersion to decide whether DFU may start.
     */
    private Map<String, Integer> mRemoteConnectCounterMap;

    /**
     * Map of remote devices that have been paired for the current launcher session.
     */
    private Map<String, Integer> mCurrentSessionRemotePairMap;

    /**
     * Remote devices which are peers of the CCS and can be controlled by CCS, keyed by device
     * address; incoming reports whose address is not here are ignored.
     * getConnectedDeviceListInternal adds devices on first sight and keeps that first instance
     * afterwards.
     */
    private Map<String, RemoteDeviceInternal> mRemoteDeviceMap;

    /**
     * Thread whose looper backs mHandler; onDestroy quits it last.
     */
    private HandlerThread mHandlerThread;

    /**
     * Handler for running logic outside UI thread
     */
    private Handler mHandler;

    /**
     * Battery level at which we notified customer my displaying a modal dialog
     */
    private int mShowedBatteryLevel = DEFAULT_BATTERY_LEVEL;

    /**
     * Separate thread for BatteryLevelDropHandler, which gets RSSI, battery level, version and
     * key-up events from this service.
     */
    private HandlerThread mBatteryLevelDropHandlerThread;
    private BatteryLevelDropHandler mBatteryLevelDropHandler;
    /**
     * Built with mRemoteErrorHandleCallback; it reports validated connections back through
     * deviceConnectionState.
     */
    private RemoteErrorHandleManager mRemoteErrHandleManager;
    /**
     * Supplies available firmware versions and PID replies to the DFU app, and notifies
     * versionMapUpdated when its map changes.
     */
    private DFUManager mDFUManager;

    /**
     * Wifi controller
     */
    private WifiControllerManager mWifiControllerManager;

    // Current DFU remote.
    private RemoteDeviceInternal mCurrentDFURemote = null;

    /**
     * Holds the last KDM event created by either record helper; each call overwrites it before
     * recording.
     */
    private KdmEvent mStorageMetric;

    /**
     * Device forced to do DFU by the customer, awaiting a forced firmware check; read and written
     * under mForcedDFUDeviceLock.
     */
    private RemoteDevice mForcedDFUDevice;

    /**
     * Guards mForcedDFUDevice across checkAndStartDfu, initializeDFU, handleDfuComplete and both
     * handleDeviceQueryInfo versions; it is reentrant, so initializeDFU can lock it again while a
     * query handler holds it.
     */
    private final ReentrantLock mForcedDFUDeviceLock = new ReentrantLock();

    /**
     * Flag to indicate the status of current Bluetooth discovery
     */
    private AtomicBoolean mBTDiscoveryStarted;

    /**
     * Flag to indicate that a pairing request is pending
     */
    private AtomicBoolean mPairingInitiated;

    /**
     * Flag to indicate whether the device is in pairing state, true if cc is pairing the device
     */
    private AtomicBoolean mDeviceInPairingState;

    /**
     * Flag to indicate whether a connection request is currently in progress, true if cc is
     * connecting the remote
     */
    private AtomicBoolean mDeviceInConnectingState;

    // Connected BT device which fires bond request.
    private RemoteDeviceInternal mPairingRequestDevice;

    // Connected BT device which fires start discovery.
    private RemoteDeviceInternal mConnectionRequestDevice;

    /**
     * Clears mPairingInitiated 30 seconds after a pairing is deferred; onScanStateChanged removes
     * it once the scan has ended.
     */
    private Runnable mResetPairing;

    /**
     * Boolean to capture connect to any device
     */
    private AtomicBoolean mConnectToAnyDeviceEnabled = new AtomicBoolean(false);

    /**
     * Categories used to select paired devices while connecting to any device.
     * Null or empty when no categories were requested.
     */
    private List<Integer> mConnectToAnyDeviceCategories = null;

    /**
     * Paired devices matching the requested category during a connect to any device call.
     * Candidates still to be tried by connectToAnyDeviceNext, keyed by address. Entries leave only
     * when their device reports disconnected or when the whole map is cleared on success.
     */
    private Map<String, RemoteDeviceInternal> mCurrentConnectAnyDeviceList =
            new HashMap<String, RemoteDeviceInternal>();

    /**
     * List clients callbacks
     */
    private List<IConnectivityEventCallback> mClientCallbacks;

    /**
     * Map to hold client callbacks and the death certificate binder
     */
    private Map<IBinder, IConnectivityEventCallback> mBinderToCallbackMap;

    /**
     * List of streaming callbacks
     */
    private List<IStreamingEventCallback> mStreamingClientCallbacks;
    /**
     * Device of the last device-specific A2DP playing-state callback; the callback without a
     * device applies its state to this one.
     */
    private RemoteDeviceInternal mStreamingDevice;

    /**
     * Latest DFU outcome check scheduled on mHandler; resetDFUMetricsCallback removes it when the
     * current DFU remote is reset.
     */
    private Runnable mLogDFUMetrics;

    /**
     * Puts the Lightning device into mRemoteDeviceMap and replaces any entry with that address,
     * unlike the other paths that keep the first cached instance.
     */
    private LightningManager.Callback mLightningCallback = new LightningManager.Callback() {

        @Override
        public void updateRemoteDevice(RemoteDeviceInternal remoteDevice) {
            mRemoteDeviceMap.put(remoteDevice.getAddress(), remoteDevice);
        }
    };

    /**
     * RDM result and error callbacks arrive on binder threads and are re-posted to mHandler, so
     * they touch mRemoteDeviceMap in order with the other handler work.
     */
    private IRMgrInfoCallback mRdmInfoCallback = new IRMgrInfoCallback.Stub() {
        @Override
        public void onActionResult(final String action, final RemoteDeviceInfo deviceInfo) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "onActionResult..action:["+action+"]");
                            // RESET_CONNECTION is the only result that needs no device; it
                            // disconnects every connected category-10 Bluetooth remote.
                            if ("RESET_CONNECTION".equals(action)) {
                                handleScreenOffDisconnectRemote();
                            } else {
                                // Every other action needs a valid device.
                                if (deviceInfo != null && deviceInfo.getRemoteData() != null) {
                                    // A GET_DEVICE_INFO result updates version, DSN, battery and
                                    // updatable state, then may start forced or silent DFU.
                                    if (ACTION_GET_DEVICE_INFO.equals(action)) {
                                        // remote information obtained.
                                        handleDeviceQueryInfo(deviceInfo);
                                    } else if ("REMOTE_WIPE_COMPLETE".equals(action)) {
                                        handleRemoteWipeCompleted(deviceInfo);
                                    } else if ("FACTORY_RESET_COMPLETE".equals(action)) {
                                        handleRemoteFactoryWipeCompleted(deviceInfo);
                                    } else if ("DFU_COMPLETED".equals(action)) {
                                        // The completion broadcast and clearing of
                                        // mForcedDFUDevice come first, so the following query sees
                                        // no forced device and takes the normal path; battery
                                        // handling is skipped for this report.
                                        handleDfuComplete();
                                        handleDeviceQueryInfo(deviceInfo , false);
                                    } else if (ACTION_START_DFU.equals(action)) {
                                        // The remote may be null when the address is not cached;
                                        // the delayed check then only logs.
                                        mCurrentDFURemote = mRemoteDeviceMap.get(deviceInfo.getRemoteData().getAddress());
                                        Log.i(TAG, "Current DFU remote is " + mCurrentDFURemote);
                                        // DFU_TIMEOUT later the remote counts as updated if it is
                                        // connected again: connected gives "Success", disconnected
                                        // gives "Failure", and nothing is recorded while the
                                        // adapter is off.
                                        mLogDFUMetrics = new Runnable() {
                                            @Override
                                            public void run() {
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
                                        // Each START_DFU result assigns a new runnable to
                                        // mLogDFUMetrics before posting it, so
                                        // resetDFUMetricsCallback removes only the latest one.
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
            // Errors for both the request name and its completion name lead to the same handling
            // as a success, so wipe chains and DFU cleanup continue when a step fails.
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "onActionError..action:[" + action + "]" + ", deviceInfo[" + deviceInfo + "]");
                            if (deviceInfo != null && deviceInfo.getRemoteData() != null) {
                                if ("REMOTE_WIPE_COMPLETE".equals(action)
                                        || ACTION_REMOTE_WIPE.equals(action)) {
                                    handleRemoteWipeCompleted(deviceInfo);
                                } else if ("FACTORY_RESET_COMPLETE".equals(action)
                                        || ACTION_FACTORY_RESET.equals(action)) {
                                    handleRemoteFactoryWipeCompleted(deviceInfo);
                                } else if ("DFU_COMPLETED".equals(action)
                                        || ACTION_START_DFU.equals(action)) {
                                    // A failed DFU still broadcasts completion and clears the
                                    // forced device, then refreshes the cached version without
                                    // changing battery state.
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
     * Registration follows the reported state: the info callback is registered on connect, and on
     * disconnect it is unregistered and the manager cleaned up.
     */
    private RDMFrameworkStatusCallback mRdmConnectionCallback = new RDMFrameworkStatusCallback() {
        @Override
        public void onRdmServiceConnected(final boolean connected) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "mRdmConnectionCallback..onRdmServiceConnected..connected:"+connected);
                            // Set before registering, so request paths stop creating new managers
                            // as soon as the connection is known.
                            mRdmConnected.set(connected);
                            //registers and unregisters rdm callbacks
                            if (connected) {
                                mRDMManager.registerRemoteManagerEventCallback(mRdmInfoCallback);
                            } else {
                                mRDMManager.unregisterRemoteManagerEventCallback(mRdmInfoCallback);
                                mRDMManager.cleanup();
                            }
                        }
                    });
        }
    };

    /**
     * Passes the user's answer from the pairing UX, including typed text and accept or reject,
     * back to mBTControllerManager.
     */
    private UXUtility.UXCallback mUXStatusCallback = new UXUtility.UXCallback() {
        @Override
        public void handleUXAction(String deviceName, String deviceAddress, int pairingKey,
                int type, boolean secured, String inputText, boolean disposition) {
            mBTControllerManager.devicePairingConfirmation(
                    deviceName, deviceAddress, pairingKey, type, secured, inputText, disposition);
        }
    };

    /**
     * Callbacks from mRemoteErrHandleManager; connect and disconnect requests go straight to
     * Bluetooth on the calling thread, and validated connections go through deviceConnectionState.
     */
    private RemoteErrorHandleManager.RemoteConnectivityHandleCallback mRemoteErrorHandleCallback =
            new RemoteErrorHandleManager.RemoteConnectivityHandleCallback() {

        @Override
        public void onRemoteValidatedSuccessfully(RemoteDeviceInternal device, int state) {
            deviceConnectionState(device, state);
        }

        @Override
        public void onRemoteConnectRequest(String deviceAddress) {
            mBTControllerManager.connectDevice(deviceAddress, null);
        }

        @Override
        public void onRemoteDisconnectRequest(String deviceAddress) {
            mBTControllerManager.disconnectDevice(deviceAddress, null);
        }
    };

    /**
     * Single listener for both mBTControllerManager and mWifiControllerManager; most methods post
     * to mHandler, while onPairingRequest, onDiscoverabilityComplete, initiateDiscovery and the
     * DFU accessors run on the caller's thread.
     */
    private ConnectivityEventCallback mEventCallback = new ConnectivityEventCallback() {
        @Override
        public void onPairStateChanged(final RemoteDeviceInternal rd, final int state) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onPairStateChanged..state:" + state);
                    String address = rd.getAddress();
                    // Only the cached instance is changed for a known device, so clients see the
                    // name and category it already carries plus the new pair state.
                    RemoteDeviceInternal updateDevice = mRemoteDeviceMap.get(rd.getAddress());
                    if (updateDevice != null) {
                        updateName(updateDevice, rd);
                        updateDevice.updateCategory(rd.getCategory());
                        int pairedState = updateDevice.getPairedState();

                        // A repeated state is dropped, but a repeated 2 is let through; for
                        // example a second report of 1 returns here, while 2 after 2 goes on to
                        // notify clients.
                        if (pairedState == state && pairedState != 2) {
                            Log.w(TAG, "onPairingStateChanged.Redundant state [" + state + "]");
                            return;
                        } else {
                            Log.d(TAG, "onPairStateChanged..mDeviceInPairingState.get()" +
                                    mDeviceInPairingState.get());
                        }

                        // Pair state 1 marks the address as paired in this session;
                        // getDeviceVersion then holds DFU back until the second connect.
                        if (state == 1) {
                            mCurrentSessionRemotePairMap.put(address, 1);
                        }
                        // Pair state 2 removes the address from the session map and resets its
                        // connect counter, so a later pairing starts counting again.
                        if (state == 2) {
                            mCurrentSessionRemotePairMap.remove(address);
                            mRemoteConnectCounterMap.remove(address);
                        }

                        // Going from pair state 1 to 2 while a pairing request is parked means the
                        // unpair step finished; the parked device is now paired again.
                        if (state == 2
                                && pairedState == 1) {
                            RemoteDeviceInternal dev = getPairingRequestDevice();
                            Log.d(TAG, "onPairStateChanged..trying to pair previously" +
                                    " paired remote" + dev);
                            if (dev != null) {
                                Log.i(TAG, "onPairingStateChanged..Pairing to device ["+ dev + "]");
                                // On failure only the pairing flag is cleared here;
                                // handleA2dpPairingRequest has already sent a pair state 2
                                // callback for a classic device.
                                boolean pairingState = handleA2dpPairingRequest(dev, state);
                                if (!pairingState) {
                                    Log.e(TAG, "Pairing request failed for " + dev);
                                    mDeviceInPairingState.set(false);
                                }
                                // The parked request is cleared on both success and failure, so
                                // the next transition does not start another pairing.
                                setPairingRequestDevice(null);
                            } else {
                                Log.d(TAG, "onPairStateChanged..no device to repair");
                            }
                        } else {
                           Log.d(TAG, "onPairStateChanged..not in valid state to repair");
                        }
                    } else {
                        // adding device to the list so notify clients from here
                        if (state == 1) {
                            Log.d(TAG, "onPairStateChanged..adding the device as its not present " +
                                    "in the map");
                            // An unknown device is cached only when it reports pair state 1; other
                            // states are passed on to clients without storing the device.
                            mRemoteDeviceMap.put(address, rd);
                        }
                        updateDevice = rd;
                    }

                    // Any non-zero pair state ends the pairing phase, which lets discovery and new
                    // pairings start again.
                    if (state != 0)
                        mDeviceInPairingState.set(false);

                    // The state is written before the snapshot for clients is built, so the
                    // RemoteDevice carries the new pair state.
                    updateDevice.setPairingState(state);
                    RemoteDevice dd = new RemoteDevice(updateDevice);
                    Log.d(TAG, "onPairStateChanged..mClientCallbacks count:" + mClientCallbacks.size());
                    // Each client has its own try, so a RemoteException from one client does not
                    // stop delivery to the clients after it in mClientCallbacks.
                    for (IConnectivityEventCallback callback : mClientCallbacks) {
                        try {
                            callback.onPairStateChanged(dd, state);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote exception in onPairStateChanged..");
                        }
                    }
                }
            });
        }

        @Override
        public void onConnectStateChanged(final RemoteDeviceInternal dd, final int newstate) {
            // Receives connection changes from the managers; states are 0 disconnected, 1
            // connecting and 2 connected.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onConnectStateChanged new state:" + newstate +
                            ",for device:" + String.valueOf(dd));
                    boolean notPresent = false;
                    String address = dd.getAddress();
                    // An unknown device is cached and marked notPresent, which tells
                    // UXUtility.handleEvent this is its first report.
                    RemoteDeviceInternal rd = mRemoteDeviceMap.get(address);
                    if (rd != null) {
                        if (DEBUG) Log.d(TAG, "onConnectStateChanged received for device:" + rd);
                        updateName(rd, dd);
                        rd.updateCategory(dd.getCategory());
                    } else {
                        Log.d(TAG, "onConnectStateChanged device not present");
                        mRemoteDeviceMap.put(address, dd);
                        notPresent = true;
                        rd = dd;
                    }

                    // Connecting only raises mDeviceInConnectingState, which blocks new discovery
                    // and connection requests; clients are not notified and the cached state stays
                    // as it was.
                    if (1 == newstate) {
                        if (DEBUG) Log.d(TAG, "Ignoring CONNECTING state");
                        mDeviceInConnectingState.set(true);
                        return;
                    }

                    // Both final states end the connecting phase.
                    if (newstate == 0 ||
                            2 == newstate) {
                        mDeviceInConnectingState.set(false);
                    }
                    if (2 == newstate) {
                        // Connects are counted per address; getDeviceVersion lets DFU start for a
                        // device paired in this session only when this count is above 1.
                        incrementRemoteConnectCounter(address);
                    }
                    // disconnection tracking metrics
                    if (newstate == 0) {
                        // On disconnect the battery is reset and the streaming state set to 1, the
                        // value getMediaStreamingState also returns for unknown devices.
                        if (DEBUG) Log.d(TAG, "resetting battery state to unknown");
                        rd.resetBattery();
                        rd.setStreamingState(1);
                        ConnMetricEvent metricEvent = new ConnMetricEvent(rd.getPid(),
                                rd.getVid(), rd.getVersion(), rd.getAddress(),
                                MetricState.RD_DISCONNECTED, 0);
                        // Disconnect metrics are kept only for devices in category 10.
                        if (isAmazonRemote(rd)) {
                            metricEvent.setType(rd.getType());
                            mBus.deviceTrackingOff(metricEvent);
                            mBus.addCounter(MetricState.REMOTE_DISCONNECTED, metricEvent);
                        }
                    }

                    // connect to next device in the list
                    connectToAnyDeviceNext(dd);

                    // While connect-to-any is still trying candidates, intermediate events reach
                    // neither clients nor UX; connectToAnyDeviceNext clears the flag on success
                    // and on final failure, so the event that ends the session is delivered.
                    if (mConnectToAnyDeviceEnabled.get()) {
                        Log.d(TAG, "onConnectStateChanged..more connection requests to follow" +
                                "..returning");
                        return;
                    }

                    // The instance is set up before the static handleEvent call, which also
                    // receives notPresent to tell first sightings apart.
                    UXUtility.getInstance(ConnectivityControllerService.this);
                    UXUtility.handleEvent(rd, newstate, notPresent);

                    // Clients are called before rd.setConnectionState, so during the callbacks the
                    // cached device still holds its previous connection state.
                    RemoteDevice device = new RemoteDevice(rd);
                    Log.d(TAG, "onConnectStateChanged..mClientCallbacks count:" + mClientCallbacks.size());
                    for (IConnectivityEventCallback callback : mClientCallbacks) {
                        try {
                            callback.onConnectStateChanged(device, newstate);
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onConnectStateChanged");
                        }
                    }
                    rd.setConnectionState(newstate);
                    /**
                     * Request remote device version after connection
                     */
                    if (newstate == 2) {
                        // A newly connected category-10 device closes its connect tracking, starts
                        // version tracking and asks for its version with DFU allowed.
                        if (ConnectivityManager.matchCategory(rd.getCategory(),
                            new ArrayList<Integer>(Arrays.asList(10)))) {
                            ConnMetricEvent metricEvent = new ConnMetricEvent(rd.getPid(),
                                    rd.getVid(), rd.getVersion(), rd.getAddress(),
                                    MetricState.RD_CONNECTED, 0);
                            mBus.deviceTrackingOff(metricEvent);
                            mBus.addCounter(MetricState.REMOTE_CONNECTED, metricEvent);

                            mBus.deviceTrackingOn(new ConnMetricEvent(rd.getPid(),
                                    rd.getVid(), rd.getVersion(), rd.getAddress(),
                                    MetricState.GET_DFU_VERSION,
                                    MetricState.GOT_DFU_VERSION));
                            getDeviceVersion(rd.getAddress(), rd.getPid(), rd.getVid(), true);
                        }
                    }

                    MetricEvent deviceMetric = null;
                    int deviceType = rd.getType();
                    // Device type 2 gives a Wi-Fi metric, types 1 and 4 a Bluetooth metric, and
                    // any other type no usage metric.
                    if (deviceType == 2) {
                        deviceMetric = MetricsUtility.createMetricEvent(
                                "ConnectivityControllerService", "wifi_device");
                    } else if (deviceType == 1
                            || deviceType == 4) {
                        deviceMetric = MetricsUtility.createMetricEvent(
                                "ConnectivityControllerService", "bluetooth_device");
                    }
                    if (deviceMetric != null) {
                        deviceMetric.addString("device_name", rd.getName());
                        if (newstate == 2) {
                            deviceMetric.addString("connected", "true");
                        } else if (newstate == 0) {
                            deviceMetric.addString("connected", "false");
                        }
                        MetricsUtility.recordMetric(deviceMetric);
                    }

                    // A disconnect may be the one connectDevice or handleA2dpPairingRequest waited
                    // for; the parked device is connected now, or paired when a pairing phase is
                    // active.
                    if (newstate == 0) {
                        RemoteDeviceInternal newDev = getConnectionRequestDevice();
                        if (newDev != null) {
                            if (!mDeviceInPairingState.get()) {
                                Log.d(TAG, "Initiate pending connection request for device:" + newDev);
                                boolean connectionState = false;
                                int connectionType = newDev.getType();
                                if (connectionType == 1) {
                                    connectionState = mBTControllerManager.connectDevice(
                                            newDev.getAddress(), null);
                                } else if (connectionType == 2) {
                                    connectionState = mWifiControllerManager.connectDevice(
                                            newDev.getAddress(), null);
                                }
                                // The connecting flag follows the manager's answer, so a refused
                                // connect leaves new requests unblocked.
                                mDeviceInConnectingState.set(connectionState);
                                setConnectionRequestDevice(null);
                            } else {
                                Log.d(TAG, "Calling handle pairing");
                                handleA2dpPairingRequest(newDev, newDev.getPairedState());
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onDeviceAdded(final RemoteDeviceInternal device) {
            // Devices found by a scan; they are dropped unless a scan started through
            // startDiscovery is running and no pairing is underway.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (device == null) {
                        Log.e(TAG, "onDeviceAdded..Invalid RemoteDevice");
                        return;
                    }
                    if (DEBUG) Log.d(TAG, "onDeviceAdded..device :" + String.valueOf(device));
                    if (!mDiscoveryStarted.get()) {
                        Log.e(TAG, "Ignoring device discovered as controller not in scanning mode");
                        return;
                    }
                    if (mDeviceInPairingState.get()) {
                        Log.e(TAG, "Ignoring device discovered as controller in pending pairing" +
                                " state");
                        return;
                    }

                    boolean isMatching = false;
                    int discoverModeSize = 0;
                    mDiscoverModesLock.lock();
                    try {
                        discoverModeSize = mDiscoverModes.size();
                        isMatching = ConnectivityManager.matchCategory(device.getCategory(),
                                mDiscoverModes);
                    } finally {
                        mDiscoverModesLock.unlock();
                    }

                    // With no discover modes every device is accepted; otherwise its category must
                    // match one of them, for example modes [10] accept a category-10 device and
                    // drop a category-3 one.
                    if (discoverModeSize <= 0 || isMatching) {
                        mRemoteDeviceMap.put(device.getAddress(), device);
                    } else {
                        Log.e(TAG, "Type of scanned device do not match the scan styles");
                        return;
                    }

                    // A paired (state 1) and connected device is not a discovery result; it only
                    // gets the IR and embedded mode setup, and clients are not told about it.
                    if (device.getPairedState() == 1 &&
                            device.getConnectionState() == 2) {
                        Log.i(TAG, "ondeviceAdded..switching IR mode based on demoMode:" + mDemoMode);
                        if (!mDemoMode) {
                            proceedIRSwitch(device, 0);
                        }

                        Log.i(TAG, "onDeviceAdded calling proceedEmbeddedModeSwitch");
                        proceedEmbeddedModeSwitch(device);
                    } else {
                        if (DEBUG) Log.d(TAG, "Total remote devices added:" + mRemoteDeviceMap.size());
                        // only notify clients once BT discovery has started
                        RemoteDevice rd = new RemoteDevice(device);
                        // Clients hear about the device only after Bluetooth discovery has really
                        // started, while the usage metric below is recorded either way.
                        if (mBTDiscoveryStarted.get()) {
                            for (IConnectivityEventCallback callback : mClientCallbacks) {
                                try {
                                    callback.onDeviceAdded(rd);
                                } catch (RemoteException e) {
                                    Log.e(TAG, "RemoteException onDeviceDeleted");
                                }
                            }
                        }
                        MetricEvent deviceMetric = null;
                        int deviceType = rd.getType();
                        if (deviceType == 2) {
                            deviceMetric = MetricsUtility.createMetricEvent(
                                    "ConnectivityControllerService", "wifi_device");
                        } else if (deviceType == 1
                                || deviceType == 4) {
                            deviceMetric = MetricsUtility.createMetricEvent(
                                    "ConnectivityControllerService", "bluetooth_device");
                        }
                        if (deviceMetric != null) {
                            deviceMetric.addString("device_name", rd.getName());
                            MetricsUtility.recordMetric(deviceMetric);
                        }

                    }
                }
            });
        }

        @Override
        public void onDeviceDeleted(final String address) {
            // Clients get the device before it leaves the cache, so they can still read its
            // details; an unknown address is ignored.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onDeviceDeleted");
                    RemoteDeviceInternal device;
                    RemoteDevice rd;
                    if (!mRemoteDeviceMap.containsKey(address)) {
                        Log.e(TAG, "No remote device to be deleted");
                        return;
                    }

                    device = mRemoteDeviceMap.get(address);
                    rd = new RemoteDevice(device);
                    for (IConnectivityEventCallback callback : mClientCallbacks) {
                        try {
                            callback.onDeviceDeleted(rd);
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onDeviceDeleted");
                        }
                    }
                    mRemoteDeviceMap.remove(address);
                }
            });
        }

        @Override
        public void onScanStateChanged(final boolean started) {
            // Scan started and stopped events from both managers are counted, and only the stop
            // that brings the count to zero finishes discovery.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                Log.i(TAG, "onScanStateChanged..state:" + started + " mRemoteDeviceMap size:" +
                        mRemoteDeviceMap.size());
                // During a pairing phase scan events are dropped and the counter is left
                // unchanged.
                if (mDeviceInPairingState.get()) {
                    Log.e(TAG, " Ignoring scan callback as controller is in Pairing mode");
                    return;
                }
                // A count of 0 means no scan this service started is still running, so late or
                // extra events are ignored.
                if (getDiscoveryStartCount() <= 0) {
                    Log.e(TAG, " Ignoring out of state scan callback");
                    return;
                }
                if (!started) {
                    // For example, with Bluetooth and Wi-Fi both started the count is 2; the first
                    // stop leaves 1 and returns, and the second reaches 0 and finishes the scan.
                    decreaseDiscoveryCount();
                    if (getDiscoveryStartCount() == 0) {
                        int[] modes;
                        mDiscoverModesLock.lock();
                        try {
                            if (DEBUG) Log.d(TAG, "mDiscoverModes size:" + mDiscoverModes.size() );
                            modes = Utils.convertToArray(mDiscoverModes);
                        } finally {
                            mDiscoverModesLock.unlock();
                        }

                        // The scan is over, so a deferred pairing no longer needs its 30-second
                        // reset and startDiscovery may be called again.
                        mPairingInitiated.set(false);

                        // remove pending pairing reset
                        if (mResetPairing != null) {
                            mHandler.removeCallbacks(mResetPairing);
                        }

                        mDiscoveryStarted.set(false);
                        // A pairing requested during the scan runs now, in place of reporting scan
                        // results.
                        RemoteDeviceInternal dev = getPairingRequestDevice();
                        if (dev != null) {
                            Log.i(TAG, "Pair with device [" + dev + "]");
                            boolean state = true;
                            String addr = dev.getAddress();
                            if (dev.getType() == 1) {
                                // A device already paired (state 1) but disconnected is unpaired
                                // first; it stays parked, and onPairStateChanged pairs it again
                                // when the state moves from 1 to 2.
                                if (dev.getPairedState() == 1
                                        && dev.getConnectionState()
                                        == 0) {
                                    Log.i(TAG, "onScanStateChanged..Unpairing from the device [" +
                                            dev + "]");
                                    state = mBTControllerManager.unPairDevice(addr);
                                    if (!state) {
                                       setPairingRequestDevice(null);
                                    }
                                } else if (dev.getPairedState() == 2) {
                                    Log.i(TAG, "onScanStateChanged..Pairing to device [" + dev
                                            + "]");
                                    state = handleA2dpPairingRequest(dev, dev.getPairedState());
                                    setPairingRequestDevice(null);
                                }
                                // A failed unpair or pairing ends the pairing phase so the service
                                // is not left blocked.
                                if (!state) {
                                    Log.e(TAG, "onScanStateChanged..Pairing unsuccessful " +
                                            "device [" + dev + "]");
                                   mDeviceInPairingState.set(false);
                                }
                            } else {
                                // A non-Bluetooth device is paired through Wi-Fi, and the pairing
                                // flag follows the result; on failure clients get pair state 2 at
                                // once.
                                if (DEBUG) Log.d(TAG, "onScanStateChanged.." +
                                        "Pairing to device [" + dev + "]");
                                state = mWifiControllerManager.pairDevice(addr);
                                mDeviceInPairingState.set(state);
                                setPairingRequestDevice(null);
                                if (!state) {
                                    Log.i(TAG, "onScanStateChanged..Sending unpaired callback");
                                    sendPairCallback(dev, 2);
                                }
                            }
                        } else if (mRemoteDeviceMap != null && mRemoteDeviceMap.size() > 0) {
                            List<RemoteDevice> list;
                            RemoteDeviceInternal device;
                            RemoteDevice rd;
                            if (DEBUG) Log.d(TAG, "Sending back remote devices list to clients");
                            list = new ArrayList<RemoteDevice>();
                            for (String address : mRemoteDeviceMap.keySet()) {
                                device = mRemoteDeviceMap.get(address);
                                if (device.getConnectionState() == 2) {
                                    // skip adding connected devices as part of discovery
                                    continue;
                                }
                                rd = new RemoteDevice(device);
                                list.add(rd);
                            }
                            for (IConnectivityEventCallback callback : mClientCallbacks) {
                                try {
                                    callback.onScanComplete(modes, list);
                                } catch (RemoteException e) {
                                    Log.e(TAG, "RemoteException onScanComplete");
                                }
                            }
                        } else {
                            // Clients always get onScanComplete, with an empty list when nothing
                            // is cached.
                            if (DEBUG) Log.d(TAG, "Empty scanned list sent to clients");
                            for (IConnectivityEventCallback callback : mClientCallbacks) {
                                try {
                                    callback.onScanComplete(modes, new ArrayList<RemoteDevice>());
                                } catch (RemoteException e) {
                                    Log.e(TAG, "RemoteException onScanComplete");
                                }
                            }
                        }
                    }
                }
                }
            });
        }

        @Override
        public void onPairingRequest(final RemoteDeviceInternal rd, final int pairingKey,
                int type, boolean secured) {
            // Runs on the manager's thread; devices whose category matches mDiscoverableModes are
            // confirmed without UX, with no input text and a false disposition.
            if (ConnectivityManager.matchCategory(rd.getCategory(), mDiscoverableModes)) {
                mBTControllerManager.devicePairingConfirmation(rd.getName(), rd.getAddress(),
                        pairingKey, type, secured, null, false);
            } else {
                UXUtility.getInstance(ConnectivityControllerService.this);
                UXUtility.handlePairingRequest(rd, pairingKey, type, secured);
            }
        }

        @Override
        public void onDiscoverabilityComplete() {
            // Runs directly on the manager's thread, ending the discoverable state that
            // enterPairingMode started.
            mDiscoverable.set(false);
        }

        @Override
        public void onHeadphonePlugged(final InputDevice device, final boolean plugged) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                Log.d(TAG, "onHeadphonePlugged..device:[" + device  + "], plugged:[" +
                        plugged + "]");
                if (device == null) {
                    Log.e(TAG, "Input device is invalid");
                } else {
                    // The InputDevice is matched by its input descriptor against the cached
                    // devices.
                    RemoteDeviceInternal dd = getRemoteDevice(device);
                    if (dd == null) {
                        Log.d(TAG, "Headphone plugged event for invalid device");
                        return;
                    }
                    // A plug into a device without headphone support only shows a notice; the
                    // state is not stored and clients are not told.
                    if (!dd.isHeadphoneSupported() && plugged) {
                        UXUtility.handleHeadphoneNotSupportedEvent();
                    }
                    // The stored state changes before clients and UX are told, so
                    // countConnectedHeadPhones already includes this device.
                    if (dd.isHeadphoneSupported()) {
                        dd.setHeadPhoneConnectedState(plugged);
                        Log.d(TAG, "Sending plugged state for the remote device to clients");
                        RemoteDevice rd = new RemoteDevice(dd);
                        for (IConnectivityEventCallback callback : mClientCallbacks) {
                            try {
                                callback.onHeadphonePlugged(rd, plugged);
                            } catch (RemoteException e) {
                                Log.e(TAG, "RemoteException onHeadphonePlugged");
                            }
                        }
                        UXUtility.handleHeadphonePluggedEvent(plugged,
                                countConnectedHeadPhones());
                    }
                }
                }
            });
        }

        @Override
        public void onA2DPPlayingStateChanged(final int playingState) {
            // Playing-state report without a device; it applies to mStreamingDevice, set by the
            // device-specific variant, and is dropped when none has been seen.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                   Log.d(TAG, "onA2DPPlayingStateChanged.. new state:" + playingState);
                   if (mStreamingDevice == null) {
                       Log.e(TAG, "Invalid onA2DPPlayingStateChanged callback..mStreamingDevice null");
                   } else {
                       handleStreamingEvent(mStreamingDevice, playingState);
                   }
                }
            });
        }

        @Override
        public void onA2DPPlayingStateChanged(final RemoteDeviceInternal device,
                final int playingState) {
            // Caches an unknown device, makes it the current streaming device and applies the
            // state.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onA2DPPlayingStateChanged for device:" +
                            String.valueOf(device) + ", new state:" + playingState);
                    if (device == null) {
                        Log.e(TAG, "Invalid onA2DPPlayingStateChanged callback");
                        return;
                    }
                    RemoteDeviceInternal rd = mRemoteDeviceMap.get(device.getAddress());
                    if (rd == null) {
                        Log.d(TAG, "onA2DPPlayingStateChanged..device not present..");
                        mRemoteDeviceMap.put(device.getAddress(), device);
                        rd = device;
                    }
                    mStreamingDevice = rd;
                    handleStreamingEvent(mStreamingDevice, playingState);
                }
            });
        }

        @Override
        public void initiateDiscovery() {
            Log.wtf(TAG, "Discovery started late due to BT adapter was not enabled on time");
            mBTDiscoveryStarted.set(true);
            increaseDiscoveryCount();
        }

        @Override
        public void setCurrentDFURemoteInternal(RemoteDeviceInternal remoteDeviceInternal) {
            // A null remote means the DFU was reset, so the pending DFU outcome check is removed
            // as well.
            setCurrentDFURemote(remoteDeviceInternal);
            if (remoteDeviceInternal == null) {
                // when DFU is getting reset -> reset corresponding metrics as well
                resetDFUMetricsCallback();
            }
        }

        @Override
        public RemoteDeviceInternal getCurrentDFURemoteInternal() {
            return getCurrentDFURemote();
        }

        @Override
        public boolean isDfuInProgress() {
            // Reports false while RDM is not connected, whatever the framework's state.
            return isDfuInSession();
        }
    };


    // Connectivity events are only handled here while user setup is not complete
    private BroadcastReceiver mConnectivityEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The check runs for every event, so once setup completes these broadcasts are ignored
            // even though the receiver stays registered.
            if (!Utils.isUserSetupComplete(ConnectivityControllerService.this)) {
                handleIntent(intent);
            }
        }
    };

    /**
     * Receives the DFU app actions registered in onCreate with DFU_QUERY_PERMISSION, so only
     * senders holding that permission reach handleIntent.
     */
    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    /** Death recipient that removes the callback of a dead client */
    private class ClientUndertaker implements IBinder.DeathRecipient {

        /** Callbacks */
        private IConnectivityEventCallback mCallback;

        /**
         * Constructor
         * @param callback
         */
        public ClientUndertaker(IConnectivityEventCallback callback) {
            // One undertaker per registration, linked to that client's binder.
            mCallback = callback;
        }

        @Override
        public void binderDied() {
            // Runs on a binder thread; the map is keyed by the callback's binder, so the same key
            // registerEventCallback used is removed.
            if (!mClientCallbacks.contains(mCallback))
                Log.e(TAG, "ClientUndertaker callback:[" + mCallback +
                        "] do not exist");
            Log.d(TAG, "ClientUndertaker removing callback:[" + mCallback + "]");
            mClientCallbacks.remove(mCallback);
            mBinderToCallbackMap.remove(mCallback.asBinder());
        }
    }

    /** Death recipient that removes the streaming callback of a dead client */
    private class StreamingClientUndertaker implements IBinder.DeathRecipient {

        /** Callbacks */
        private IStreamingEventCallback mCallback;

        /**
         * Constructor
         * @param callback
         */
        public StreamingClientUndertaker(IStreamingEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void binderDied() {
            // Runs on a binder thread; it removes the callback by object equality, since streaming
            // callbacks have no binder map.
            if (!mStreamingClientCallbacks.contains(mCallback))
                Log.e(TAG, "StreamingClientUndertaker callback:[" + mCallback +
                        "] do not exist");
            Log.d(TAG, "StreamingClientUndertaker removing callback:[" + mCallback + "]");
            mStreamingClientCallbacks.remove(mCallback);
        }
    }

    /**
     * Binder interface implementation
     */
    private final IControllerManager.Stub mBinder =
            new IControllerManager.Stub() {

        // Refuses, in this order: a running scan, a pending deferred pairing, no styles, an active
        // connect-to-any session, and a pairing or connect in progress; each refusal returns
        // false.
        @Override
        public boolean startDiscovery(int remotedevicetype, int[] discoverystyles)
                throws RemoteException {
            Log.i(TAG, "startDiscovery called by client..remotedevicetype:" +
                    remotedevicetype);
            boolean status = false;
            if(mDiscoveryStarted.get()) {
                Log.e(TAG, "Discovery already started");
            } else if (mPairingInitiated.get()) {
                Log.e(TAG, "Pairing already started");
            } else if (discoverystyles == null || discoverystyles.length <= 0) {
                Log.e(TAG, "Discovery styles invalid for discovery !!!");
            } else if (mConnectToAnyDeviceEnabled.get()) {
                Log.e(TAG, "A connectivity session is already in progress. Dropping new discovery" +
                        " request");
            } else if (mDeviceInPairingState.get() || mDeviceInConnectingState.get()) {
                Log.e(TAG, "Device current in device pairing state. Ignoring new discovery");
            } else {
                // Clears every cached device whose pair state is not 1 before the new scan fills
                // the cache again.
                initDiscoveryStarted(true);
                int discoverModesCount = 0;
                mDiscoverModesLock.lock();
                try {
                    mDiscoverModes.clear();
                    // The styles replace the previous modes under the lock that onDeviceAdded and
                    // onScanStateChanged take.
                    for (int i : discoverystyles) mDiscoverModes.add(i);
                    discoverModesCount = mDiscoverModes.size();
                } finally {
                    mDiscoverModesLock.unlock();
                }

                if (discoverModesCount <= 0) {
                    Log.e(TAG, "startDiscovery failed");
                } else {
                    // Set before the managers start, so onDeviceAdded accepts devices reported
                    // while startDiscovery is still running.
                    mDiscoveryStarted.set(true);
                    // Category 10 in the requested styles puts Bluetooth discovery into its
                    // remote-scan variant.
                    boolean isAmazonRemoteDiscovery = ConnectivityManager.matchCategory(mDiscoverModes,
                            new ArrayList<Integer>(Arrays.asList(10)));

                    Log.d(TAG, "Calling startDiscovery..isAmazonRemoteDiscovery:" +
                            isAmazonRemoteDiscovery);

                    // Metric timing runs from this start until stopDiscovery records
                    // STOP_DISCOVERY.
                    mBus.eventOn(MetricState.STOP_DISCOVERY, new ConnMetricEvent(MetricState.START_DISCOVERY));
                    // device type 1: Bluetooth, 2: WiFi, otherwise both
                    if(remotedevicetype == 1) {
                        // Only a start the manager accepts is counted, so onScanStateChanged waits
                        // only for scans that really began.
                        status = mBTControllerManager.startDiscovery(isAmazonRemoteDiscovery);
                        mBTDiscoveryStarted.set(status);
                        if (status)
                            increaseDiscoveryCount();
                    } else if (remotedevicetype == 2) {
                        status = mWifiControllerManager.startDiscovery();
                        if (status)
                            increaseDiscoveryCount();
                    } else {
                        boolean btstatus = mBTControllerManager.startDiscovery(
                                isAmazonRemoteDiscovery);
                        mBTDiscoveryStarted.set(btstatus);
                        if (btstatus)
                            increaseDiscoveryCount();
                        boolean wifistatus = mWifiControllerManager.startDiscovery();
                        if (wifistatus)
                            increaseDiscoveryCount();
                        // Succeeds when either transport started; the count then holds 1 or 2
                        // scans to wait for.
                        status = (btstatus || wifistatus);
                    }
                }
            }
            return status;
        }

        @Override
        public boolean stopDiscovery() throws RemoteException {
            boolean ok = false;
            Log.i(TAG, "stopDiscovery");
            // The metric is closed even when no scan is running.
            mBus.eventOff(new ConnMetricEvent(MetricState.STOP_DISCOVERY));
            if (!mDiscoveryStarted.get()) {
                Log.e(TAG, "Device not scanning. No need to stop discovery");
            } else {
                // Stopping by hand also drops a parked pairing and clears the pairing flag.
                mDeviceInPairingState.set(false);
                setPairingRequestDevice(null);
                mDiscoverModesLock.lock();
                try {
                    mDiscoverModes.clear();
                } finally {
                    mDiscoverModesLock.unlock();
                }
                // With false, initDiscoveryStarted leaves the cache unchanged; only a start clears
                // unpaired devices.
                initDiscoveryStarted(false);
                // Clears both discovery flags before the managers stop, so onDeviceAdded ignores
                // results still arriving.
                ok = internalStopDiscovery();
            }
            return ok;
        }

        @Override
        public boolean enterPairingMode(int discoverableTime, int[] discoverystyles) throws RemoteException {
            // Refused while pairing or already discoverable; returns the manager's result.
            Log.d(TAG, "enterPairingMode");
            boolean ok = false;
            if (mDeviceInPairingState.get()) {
                Log.e(TAG, "Device already in pairing state");
            } else if (mDiscoverable.get()) {
                Log.e(TAG, "Device already in discoverable mode");
            } else {
                // This is set before the controller call and cleared again when that call
                // returns false. exitPairingMode and the end of discoverability clear it.
                mDiscoverable.set(true);
                Log.d(TAG, "Calling enterPairingMode");
                ok = mBTControllerManager.enterPairingMode(discoverableTime);
                mDiscoverable.set(ok);
            }
            return ok;
        }

        @Override
        public boolean exitPairingMode() throws RemoteException {
            Log.d(TAG, "exitPairingMode");
            mDiscoverable.set(false);
            // The flag is cleared whatever the manager answers.
            return mBTControllerManager.exitPairingMode();
        }

        @Override
        public boolean connectToAnyDevice(int devicetype, int[] devicecategories) throws RemoteException {
            // When a session is already enabled nothing new starts and true is returned.
            Log.d(TAG, "connectToAnyDevice");
            boolean ok = true;
            if (!mConnectToAnyDeviceEnabled.get()) {
                // Categories of a previous call are cleared first; when this call has none, the
                // list stays empty or null, which connectToAnyDeviceNext treats as accepting every
                // category.
                if (mConnectToAnyDeviceCategories != null) {
                    mConnectToAnyDeviceCategories.clear();
                }
                if (devicecategories != null && devicecategories.length > 0) {
                    mConnectToAnyDeviceCategories = new ArrayList<Integer>();
                    for (int i : devicecategories) mConnectToAnyDeviceCategories.add(i);
                }

                final List<RemoteDeviceInternal> pairedList = mBTControllerManager.
                        getPairedDevicesList(mConnectToAnyDeviceCategories);
                // Returns false at once when no paired device matches; the session flag is left
                // unchanged.
                if (pairedList == null || pairedList.size() <= 0) {
                    Log.e(TAG, "There is no paired device");
                    ok = false;
                } else {
                    Log.d(TAG, "mCurrentConnectAnyDeviceList size:" + mCurrentConnectAnyDeviceList.size());
                    // The map is filled on the handler thread, and connecting starts only after
                    // every paired device is in it. Devices sharing an address collapse to the
                    // last one in pairedList.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            for (RemoteDeviceInternal rd : pairedList) {
                                mCurrentConnectAnyDeviceList.put(rd.getAddress(), rd);
                            }
                            // Now that mCurrentConnectAnyDeviceList is initialized
                            // initiate connection to the devices in the map.
                            connectToAnyDeviceNext(null);
                        }
                     });
                }
            }
            return ok;
        }

        @Override
        public boolean connectDevice(RemoteDevice device, String servicename) {
            // Refused while connect-to-any runs or another connection is in progress; the device
            // must already be cached.
            Log.i(TAG, "connectDevice..device:" + device);
            boolean connState = false;
            if (mConnectToAnyDeviceEnabled.get() || mDeviceInConnectingState.get()) {
                Log.e(TAG, "Host device in connecting state. Ignoring new connection request");
            } else {
                RemoteDeviceInternal rd = getRemoteDeviceInternal(device);
                if (rd == null) {
                    Log.e(TAG, "connectDevice failed to validate device [" + device + "]");
                } else if (rd.getConnectionState() == 2) {
                    connState = true;
                    Log.i(TAG, "Connection request not processed as the device is already connected");
                } else {
                    // Only one device of categories 12, 5, 6 or 9 is kept connected: when one is
                    // already connected it is disconnected, and the requested device is parked
                    // until the disconnect event.
                    boolean isA2dpDevice = ConnectivityManager.matchCategory(rd.getCategory(),
                            new ArrayList<Integer>(Arrays.asList(12, 5, 6, 9)));

                    List<RemoteDeviceInternal> connectedList =
                            mBTControllerManager.getConnectedDevicesList(new ArrayList<Integer>(Arrays.asList(
                            12, 5, 6, 9)));

                    Log.d(TAG, "Connected a2dp count:" + connectedList.size());

                    if (isA2dpDevice && (connectedList.size() > 0)) {
                        Log.i(TAG, "Pending connection request initialized");
                        setConnectionRequestDevice(rd);
                        // Disconnect the connected A2DP device first, the pending request follows
                        connState = mBTControllerManager.disconnectDevice(
                                connectedList.get(0).getAddress(), null);
                        Log.i(TAG, "connection request..disconnectionState state:" + connState);
                    } else {
                        Log.i(TAG, "No Pending connection request..proceeding");
                        // Device type 1 connects over Bluetooth and 2 over Wi-Fi; other types
                        // leave connState false.
                        int deviceType = rd.getType();
                        if (deviceType == 1) {
                            connState = mBTControllerManager.connectDevice(rd.getAddress(), null);
                        } else if (deviceType == 2) {
                                connState = mWifiControllerManager.
                                        connectDevice(rd.getAddress(), null);
                        }
                        mDeviceInConnectingState.set(connState);
                        Log.i(TAG, "connection request..connection state:" + connState);
                    }
                }
            }
            return connState;
        }

        @Override
        public boolean disconnectDevice(RemoteDevice device, String servicename) {
            // Unlike connectDevice there is no gate on connecting state; type 1 or 2 picks the
            // manager, and other types fail.
            Log.i(TAG, "disconnectDevice..device:" + device);
            boolean status = false;
            RemoteDeviceInternal rd = getRemoteDeviceInternal(device);
            if (rd == null) {
                Log.e(TAG, "disconnectDevice failed to validate device [" + device + "]");
            } else {
                int deviceType = rd.getType();
                if (deviceType == 1) {
                    status = mBTControllerManager.disconnectDevice(rd.getAddress(), null);
                } else if (deviceType == 2) {
                    status = mWifiControllerManager.
                            disconnectDevice(rd.getAddress(), null);
                } else {
                    Log.e(TAG, "disconnectDevice failed for the device [" + device + "]");
                }
            }
            return status;
        }

        @Override
        public boolean pairDevice(RemoteDevice device) {
            Log.i(TAG, "pairDevice..device:" + device);
            boolean status = false;
            // Refused while a pairing phase is active.
            if (mDeviceInPairingState.get()) {
                Log.e(TAG, "Device already in pairing state..returning");
                return status;
            }
            status = true;
            RemoteDeviceInternal rd = getRemoteDeviceInternal(device);
            if (rd == null) {
                Log.e(TAG, "pairDevice failed to validate device [" + device + "]");
                return false;
            }
            String address = rd.getAddress();
            // A cached device with an empty address fails after the lookup, with no metric or
            // pairing started.
            if (TextUtils.isEmpty(address)) {
                Log.e(TAG, "PairDevice failed for null address");
                status = false;
            } else {
                // Tracking starts at the pairing request and ends when the remote connects.
                mBus.deviceTrackingOn(new ConnMetricEvent(rd.getPid(),
                        rd.getVid(), rd.getVersion(), address,
                        MetricState.PAIRING_REQUEST,
                        MetricState.RD_CONNECTED));

                int deviceType = rd.getType();

                // A pairing during a scan is deferred: it is parked, the scan stopped, and
                // onScanStateChanged runs it once every scan reports stopped; true is returned
                // now.
                if(mDiscoveryStarted.get()) {
                    Log.i(TAG, "Pending pairing request initialized");
                    mPairingInitiated.set(true);
                    setPairingRequestDevice(rd);
                    internalStopDiscovery();
                    mHandler.removeCallbacks(mResetPairing);
                    mResetPairing = new Runnable() {
                        @Override
                        public void run() {
                            mPairingInitiated.set(false);
                        }
                    };
                    // After 30000 ms (30 s), mPairingInitiated is cleared so startDiscovery stops
                    // refusing. Each deferred pairing replaces mResetPairing with a new runnable,
                    // and the one posted earlier is removed first.
                    mHandler.postDelayed(mResetPairing, 30000L);
                } else if (deviceType != 1) {
                    // A non-Bluetooth device pairs over Wi-Fi at once, and the result drives the
                    // pairing flag.
                    Log.i(TAG, "Pairing to the WiFi device [" + device + "]");
                    status = mWifiControllerManager.pairDevice(address);
                    mDeviceInPairingState.set(status);
                    return status;
                } else if ((device.getPairedState() == 1) &&
                        (device.getConnectionState() == 0)){
                    // Paired and connection state come from the client's RemoteDevice here, not
                    // from the cached rd.
                    Log.i(TAG, "Unpairing from the device [" + device + "]");
                    status = mBTControllerManager.unPairDevice(address);
                    if (!status) {
                        Log.e(TAG, "Unpairing unsuccessful for the device [" + device + "]");
                        return false;
                    } else {
                        Log.i(TAG, "Pending pairing for the device [" + device + "]");
                        // After a successful unpair the device is parked, and onPairStateChanged
                        // starts the new pairing when the state goes from 1 to 2.
                        setPairingRequestDevice(rd);
                        return status;
                    }
                } else {
                    // Every other Bluetooth device goes through handleA2dpPairingRequest, which
                    // may itself disconnect another A2DP device first.
                    status = handleA2dpPairingRequest(rd, rd.getPairedState());
                }
                if (!status) {
                    Log.e(TAG, "Pairing failed for the device [" + device + "]");
                }
            }
            return status;
        }

        @Override
        public boolean unPairDevice(RemoteDevice device) {
            // A connected Bluetooth device of category 10 is not unpaired directly: a remote wipe
            // is requested, and handleRemoteWipeCompleted unpairs it when RDM answers; true is
            // returned without waiting for that answer.
            Log.i(TAG, "unPairDevice..device:" + device);
            boolean status = false;
            RemoteDeviceInternal rd = getRemoteDeviceInternal(device);
            if (rd == null) {
                Log.e(TAG, "unPair failed to validate device [" + device + "]");
            } else {
                int deviceType = rd.getType();
                if (rd.getConnectionState() == 2
                        && deviceType == 1
                        && (ConnectivityManager.matchCategory(rd.getCategory(),
                                new ArrayList<Integer>(Arrays.asList(10))))) {
                    Log.d(TAG, "Unpairing connected amazon remote devices [" + device + "]");
                    remoteWipeDevice(rd.getAddress(), rd.getPid(), rd.getVid());
                    status = true;
                } else if(deviceType == 1) {
                    Log.d(TAG, "Unpairing successful for BT device [" + device + "]");
                    status = mBTControllerManager.unPairDevice(rd.getAddress());
                } else if (deviceType == 2) {
                    Log.d(TAG, "Unpairing successful for wifi device [" + device + "]");
                    status = mWifiControllerManager.unPairDevice(rd.getAddress());
                } else {
                    Log.d(TAG, "unPairDevice not successful the device [" + device + "]");
                }
            }
            return status;
        }

        @Override
        public List<RemoteDevice> getPairedDeviceList(int deviceType,
                int[] styles) throws RemoteException {
            // Merges paired Bluetooth devices, connected Wi-Fi devices and Lightning devices into
            // one list, filtered by styles where the managers use them.
            Log.i(TAG, "getPairedDeviceList");
            List<Integer> list = null;
            if (styles != null && styles.length > 0) {
                list = new ArrayList<Integer>();
                for (int i : styles) list.add(i);
            }
            List<RemoteDeviceInternal> internaldevicelist = mBTControllerManager.
                    getPairedDevicesList(list);
            internaldevicelist.addAll(mWifiControllerManager.getConnectedDevicesList(list));
            internaldevicelist.addAll(
                    Utils.getLightningDeviceList(getApplicationContext()));

            if (internaldevicelist == null) {
                Log.i(TAG, "getPairedDeviceList==null");
                return null;
            }

            List<RemoteDevice> pairedDevices = new ArrayList<RemoteDevice>();
            for (RemoteDeviceInternal device : internaldevicelist) {
                String address = device.getAddress();
                // Cached instances win, so state kept by this service, such as version or battery,
                // is what clients see.
                RemoteDeviceInternal deviceInternal = mRemoteDeviceMap.get(address);
                if (deviceInternal == null) {
                    Log.i(TAG, " Remote Device null");
                    mRemoteDeviceMap.put(address, device);
                    deviceInternal = device;
                }
                // Queues a version query on the handler for a connected category-10 device that
                // has no DSN yet.
                updateRemoteDetails(deviceInternal);

                if (DEBUG) Log.d(TAG, "getPairedDeviceList..rd:" + deviceInternal);

                RemoteDevice d = new RemoteDevice(deviceInternal);
                pairedDevices.add(d);
                Log.d(TAG, "Remote device not present in dd map:[" + deviceInternal + "]");

                if (DEBUG) Log.d(TAG, "getPairedDeviceList.switching IR mode based on demoMode:" +
                        mDemoMode);
                // Connected non-Wi-Fi devices get the IR setup (home mode only) and the embedded
                // mode request on every listing call.
                if (deviceInternal.getConnectionState() == 2 &&
                        deviceInternal.getType() != 2) {
                    if (!mDemoMode) {
                        Log.i(TAG, "Calling proceedIRSwitch for device[" + deviceInternal +
                                "] on getPairedDevice call");
                        proceedIRSwitch(deviceInternal, 0);
                    }
                    Log.i(TAG, "Calling proceedEmbeddedModeSwitch for device[" + deviceInternal +
                            "] on getPairedDevice call");
                    proceedEmbeddedModeSwitch(deviceInternal);
                }
            }
            Log.i(TAG, "getPairedDeviceList size[" + pairedDevices.size() + "]");
            return pairedDevices;
        }

        @Override
        public List<RemoteDevice> getConnectedDeviceList(int deviceType,
                int[] styles) throws RemoteException {
            // Runs on the binder thread and may add devices to mRemoteDeviceMap and send RDM
            // requests as a side effect.
            return getConnectedDeviceListInternal(deviceType, styles);
        }

        @Override
        public boolean getConnectedDeviceListAsync(final int deviceType, final int[] styles)
                throws RemoteException {
            // Returns false at once when the Bluetooth adapter is off; otherwise the list is built
            // later on the handler thread and sent to every client.
            Log.i(TAG, "getConnectedDeviceListAsync");
            boolean state = true;
            if (!mBTControllerManager.isAdapterEnabled()) state = false;
            else {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        List<RemoteDevice> devices =
                                getConnectedDeviceListInternal(deviceType, styles);
                        // Each client has its own try, so a RemoteException from one client does
                        // not stop delivery to the clients after it.
                        for (IConnectivityEventCallback c : mClientCallbacks) {
                            try {
                                c.onConnectedDevicesList(styles, devices);
                            } catch (RemoteException expection) {
                                Log.e(TAG, "RemoteException onConnectStateChanged");
                            }
                        }
                     }
                });
            }
            return state;
        }

        @Override
        public boolean registerEventCallback(IConnectivityEventCallback callback)
                throws RemoteException {
            // linkToDeath throws RemoteException for a client that has already died, and the
            // callback is then not added.
            Log.i(TAG, "registerEventCallback..callback:[" + callback + "]");
            ClientUndertaker ut = new ClientUndertaker(callback);
            final IBinder clientBinder = callback.asBinder();
            clientBinder.linkToDeath(ut, 0);
            mBinderToCallbackMap.put(clientBinder, callback);
            return mClientCallbacks.add(callback);
        }

        @Override
        public boolean unregisterEventCallback(IConnectivityEventCallback callback)
                throws RemoteException {
            // Matching goes by the client's binder, so a different proxy object for the same
            // client is still found.
            Log.i(TAG, "unregisterEventCallback:[" + callback + "]");
            final IBinder clientBinder = callback.asBinder();
            if (mBinderToCallbackMap.containsKey(clientBinder)) {
                mClientCallbacks.remove(mBinderToCallbackMap.get(clientBinder));
                mBinderToCallbackMap.remove(clientBinder);
                return true;
            } else {
                if (DEBUG) Log.d(TAG, "Cannot find callback to remove");
            }

            return false;
        }

        @Override
        public RemoteDevice getRemoteDevice(final String address) throws RemoteException {
            final RemoteDevice device;
            if (mRemoteDeviceMap.containsKey(address)) {
                device = new RemoteDevice(mRemoteDeviceMap.get(address));
            } else {
                Log.e(TAG, "Remote device with the given address do not exist");
                device = null;
            }
            return device;
        }

        @Override
        public boolean isDeviceInPairingState() {
            return mDeviceInPairingState.get();
        }

        @Override
        public boolean updateDeviceFirmware(RemoteDevice device) {
            Log.i(TAG, "updateDeviceFirmware..device:" + device);
            boolean state = true;
            String address = device.getAddress();
            if (!mRemoteDeviceMap.containsKey(address)) {
                Log.e(TAG, "Trying to update version for an invalid remote device" + device);
                state = false;
            } else {
                RemoteDeviceInternal rd = mRemoteDeviceMap.get(address);
                updateRemoteVersion(rd.getAddress(), rd.getPid(), rd.getVid());
            }

            return state;
        }

        @Override
        public int getLegacyDeviceType(String inputdescriptor) {
            int legacysubtype = 0;

            for (String key : mRemoteDeviceMap.keySet()) {
                RemoteDeviceInternal remoteDevice = mRemoteDeviceMap.get(key);
                String descriptor = remoteDevice.getInputDescriptor();
                if (descriptor == null) continue;
                if (descriptor.equals(inputdescriptor)) {
                    int productId = remoteDevice.getPid();
                    if (Utils.PID_TO_LEGACY_TYPE_MAP.containsKey(productId)) {
                        legacysubtype = Utils.PID_TO_LEGACY_TYPE_MAP.get(productId);
                    }
                    break;
                }
            }

            return legacysubtype;
        }

        @Override
        public boolean registerMediaStreamingEventCallback(IStreamingEventCallback callback)
                throws RemoteException {
            Log.i(TAG, "registerMediaStreamingEventCallback..callback:" +
                    "[" + callback + "]");
            StreamingClientUndertaker ut = new StreamingClientUndertaker(callback);
            callback.asBinder().linkToDeath(ut, 0);
            return mStreamingClientCallbacks.add(callback);
        }

        @Override
        public boolean unregisterMediaStreamingEventCallback(IStreamingEventCallback callback)
                throws RemoteException {
            Log.i(TAG, "unregisterMediaStreamingEventCallback:[" + callback + "]");
            return mStreamingClientCallbacks.remove(callback);
        }

        @Override
        public boolean remoteWipe() throws RemoteException {
            mHandler.post(new Runnable()
            {
                @Override
                public void run() {
                    handleRemoteWipeRequest();
                }
             });
            return true;
        }

        @Override
        public boolean isDeviceDiscoverable() throws RemoteException {
            return isDeviceBluetoothDiscoverable();
        }

        @Override
        public boolean isStreaming() throws RemoteException {
            return mBTControllerManager.isDeviceStreaming();
        }

        @Override
        public boolean isDeviceStreaming(RemoteDevice device) throws RemoteException {
            if (device == null) return false;
            return mBTControllerManager.isDeviceStreaming(device.getAddress());
        }

        @Override
        public boolean isBluetoothAdapterEnabled() throws RemoteException {
            return isBTAdapterEnabled();
        }

        @Override
        public boolean checkAndStartDfu(final RemoteDevice device) throws RemoteException {
            Log.i(TAG, "checkAndStartDfu");
            boolean state = true;
            if (device == null || device.getAddress() == null) {
                Log.e(TAG, "Remote device invalid.");
                state = false;
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The forced device is set only when the address is cached, and the lock
                        // keeps the query handlers from reading it half-set.
                        mForcedDFUDeviceLock.lock();
                        RemoteDeviceInternal rd = mRemoteDeviceMap.get(device.getAddress());
                        if (rd != null) {
                            mForcedDFUDevice = device;
                            Log.d(TAG, "Sending remote device query for " + rd);
                            getDeviceVersion(rd.getAddress(), rd.getPid(), rd.getVid(), true);
                        }
                        mForcedDFUDeviceLock.unlock();
                    }
                });
            }
            return state;
        }

        @Override
        public boolean sendMediaCommand(final int mediaCommand) throws RemoteException {
            // Commands outside 0 to 3 return false without posting; valid ones are forwarded to
            // Bluetooth on the handler thread.
            boolean state = true;
            // valid media commands range from 0 to 3
            if (mediaCommand > 3 || mediaCommand < 0) {
                state = false;
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleMediaCommand(mediaCommand);
                    }
                });
            }

            return state;
        }

        @Override
        public int getMediaStreamingState(RemoteDevice device) {
            Log.d(TAG, "getMediaStreamingState..device:" + device);
            int state = 1;
            if (device == null) {
                Log.e(TAG, "getMediaStreamingState..invalid device");
            } else {
                RemoteDeviceInternal rd = mRemoteDeviceMap.get(device.getAddress());
                if (rd != null)
                    state = rd.getStreamingState();
            }
            return state;
        }

    };

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread; most actions are re-posted to mHandler inside handleIntent.
        handleIntent(intent);
        // Redeliver the intent on TV devices, otherwise stay sticky
        return (getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen"))
                ? Service.START_REDELIVER_INTENT : Service.START_STICKY;
    }

    /**
     * Shared by onStartCommand and both receivers: most actions are posted to mHandler, while DFU
     * version maps, Bluetooth profile events, IR fallback, logging requests and RSSI updates run
     * on the calling thread.
     */
    private void handleIntent(final Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.e(TAG, "Invalid intent");
            return;
        }
        String action = intent.getAction();
        Log.i(TAG, "handle intent action:" + intent.getAction());

        // Screen on asks every connected remote for its version without starting DFU.
        if ("amazon.intent.action.USER_SCREEN_ON".equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleDeviceStatusOnScreenOn();
                }
            });

        } else if (DEVICE_VERSION_QUERY_ACTION.equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleDeviceQueryInfo(intent);
                }
            });
        } else if (REMOTE_BATTERY_LEVEL_ACTION.equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleRemoteBatteryEvent(intent);
                }
            });

        } else if ("amazon.intent.action.USER_SCREEN_OFF".equals(action)) {
            // On devices without the TV screen feature, screen off resets the remotes only when
            // the device is no longer interactive.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) Log.d(TAG, "Handling Screen off");
                    if (!getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (!pm.isInteractive()) {
                            resetRemoteDevice();
                        } else {
                            Log.i(TAG, "Ignore screen off as device is in interactive state");
                        }
                    }
                }
            });
        //Reset the remote device when we enter STR mode
        }  else if ("amazon.intent.action.ENTERING_STR_MODE".equals(action)) {
            // On devices with the TV screen feature the reset happens on entering STR mode
            // instead, again only when not interactive.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) Log.d(TAG, "Handling ACTION_ENTERING_STR_MODE");
                    if (getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")) {
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (!pm.isInteractive()) {
                            resetRemoteDevice();
                        } else {
                            Log.i(TAG, "Ignore screen off as device is in interactive state");
                        }
                    }
                }
            });
        } else if (ACTION_DFU_GET_PIDS.equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleGetPids(intent);
                }
            });
        } else if (SWITCH_DEMO_MODE_ENABLE_ACTION.equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    enableDemoMode(intent);
                }
            });
        } else if (ACTION_DFU_NEW_VERSION_MAP.equals(action)) {
            mDFUManager.updateFirmwareVersionsFromDfu(true);

         //If the action is related to BT profile Connect / disconnect  handle bluetooth events
        } else if (ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action) ||
                "android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED".equals(action) ||
                "android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED".equals(action) ||
                "android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED".equals(action) ||
                "android.bluetooth.avrcp-controller.profile.action.TRACK_EVENT".equals(action) ||
                BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            //Redirect the event to  BTController Manager
            Log.d(TAG, "BT Connectivity events received");
            // Profile broadcasts are passed on whole, since mBTControllerManager reads their
            // extras itself.
            if(mBTControllerManager != null)
                mBTControllerManager.handleConnectivityEvents(intent);

        } else if (IR_FALLBACK_INTENT.equals(action)) {
            if (DEBUG) Log.d(TAG, "IRFallback Intent received");
            // Records the IR event and starts the timer that waits for Bluetooth and reconnects
            // remotes.
            IRFallBack();

        } else if (ACTION_REMOTE_LOG_METRIC.equals(action)) {
            //Find out Ringable and Ring request to logger

            List<RemoteDevice> ringableRemotes =
                    getConnectedDeviceListInternal(1, new int[] {14});
            // Only the first ringable (category 14) Bluetooth remote is asked to log; the map
            // lookup finds it because getConnectedDeviceListInternal cached it.
            if ((ringableRemotes != null) && (ringableRemotes.size() != 0) && (ringableRemotes.get(0) != null)) {
                //Assuming only one Remote will be connected
                String address = ringableRemotes.get(0).getAddress();
                RemoteDeviceInternal rd = mRemoteDeviceMap.get(address);

                int pid = rd.getPid();
                int vid = rd.getVid();

                startLogging(address, pid, vid, true);
            } else {
                Log.e(TAG, "No Ringable Devices found");
            }
        } else if ("amazon.bluetooth.device.action.RSSI_UPDATE".equals(action)) {
            // A missing RSSI extra is passed on as 0.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int rssi = intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, 0);
            mBatteryLevelDropHandler.updateDeviceRssi(device, rssi);
        }  
    }

    /**
     * Looks up the PIDs of the known devices whose addresses the intent lists, and replies the
     * map to the DFU app.
     * @param intent The intent with action 'GET_PIDS'.
     *               The extra value in the intent has a list of address of devices.
     */
    private void handleGetPids(final Intent intent) {
        if (DEBUG) Log.d(TAG, "handleGetPids");
        final HashMap<String, Integer> mapPids = new HashMap<String, Integer>();
        //list of device addresses for which map is required
        ArrayList<String> listAddrs = intent.getStringArrayListExtra(EXTRA_ADDRS);
        if (listAddrs == null && DEBUG) Log.d(TAG, "handleGetPids listAddrs is null");
        // A null list skips the loop, and an empty map is still sent to the DFU app.
        for (int i = 0; listAddrs != null && i < listAddrs.size(); i++) {
            String address = listAddrs.get(i);
            RemoteDeviceInternal dd = mRemoteDeviceMap.get(address);
            if (dd != null) {
                mapPids.put(address, dd.getPid());
                if (DEBUG) Log.d(TAG, "pair " + address + mapPids.get(address));
            } else {
                if (DEBUG) Log.d(TAG, " address " +
                        ConnectivityManager.maskMACAddress(address) + " is not found");
            }
        }
        // The DFU app gets a reply for every request, with unknown addresses left out.
        mDFUManager.replyPidsToDfu(mapPids);
    }

    private void handleScreenOff() {
        Log.i(TAG, "handleScreenOff");
        //Get connected devices
        List<String> connectedAddressList = mBTControllerManager.getConnectedDevicesAddressList(
                new ArrayList<Integer>(Arrays.asList(
                        10)));
        for (String address : connectedAddressList) {
            Log.i(TAG, "Disconnecting BT device with address:[" + ConnectivityManager.maskMACAddress(address) + "]");
            mBTControllerManager.disconnectDevice(address,null);
        }
    }

    /**
     * Handles the RDM RESET_CONNECTION result by disconnecting each connected category-10
     * Bluetooth device.
     */
    private void handleScreenOffDisconnectRemote() {
        Log.i(TAG, "handleScreenOffDisconnectRemote");
        //Get connected devices
        List<String> connectedAddressList = mBTControllerManager.getConnectedDevicesAddressList(
                new ArrayList<Integer>(Arrays.asList(
                        10)));
        for (String address : connectedAddressList) {
            Log.i(TAG, "Disconnecting BT device with address:[" + ConnectivityManager.maskMACAddress(address) + "]");
            mBTControllerManager.disconnectDevice(address,null);
        }
    }

    /**
     * Handles a battery report intent; an unknown address is looked up among connected category-10
     * Bluetooth devices and cached when found.
     */
    private void handleRemoteBatteryEvent(final Intent intent) {
        int newLvl = intent.getIntExtra(EXTRA_BATTERY, -1);
        String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);

        Log.i(TAG, "handleRemoteBatteryEvent..." + "device address [" +
                ConnectivityManager.maskMACAddress(address) +
                "],newLevel:" + "[" + newLvl + "]");

        RemoteDeviceInternal dd = null;

        // An empty or missing address stops here with no update.
        if (address != null && !address.isEmpty()) {
            dd = mRemoteDeviceMap.get(address);
            //remote might be Connected before device created
            //We may need to add connected devices
            if (dd == null) {
                List<RemoteDeviceInternal> connectedDevices = mBTControllerManager.getConnectedDevicesList(
                        new ArrayList<Integer>(Arrays.asList(
                                10)));
                for (RemoteDeviceInternal device : connectedDevices) {
                    String deviceAddress = device.getAddress();
                    if (deviceAddress.equals(address)) {
                        dd = device;
                        mRemoteDeviceMap.put(deviceAddress, dd);
                        Log.i(TAG, "Udpating device cache with the connected remote");
                        break;
                    }
                }

            }
        } else {
            Log.e(TAG, "Battery event for device with invalid address");
            return;
        }

        if (dd != null) {
            // updateBatteryLevel runs before the equality check, so the low-battery dialog can
            // still show for an unchanged level that has not been shown yet.
            int origLevel = dd.getBatteryLevel();

            updateBatteryLevel(dd, newLvl, true);

            if (origLevel == newLvl) {
                Log.e(TAG, "Ignoring  battery level as it is same as current battery level");
                return;
            }

            // The drop handler and clients hear only about changed levels.
            mBatteryLevelDropHandler.updateBatteryLevel(dd, newLvl);

            // Battery tracking metrics cover only levels above 85 or below 15, for example 90 or
            // 10 but not 50.
            if (newLvl > 85 || newLvl < 15) {
                mBus.trackBattery(dd, newLvl);
            }
            RemoteDevice rd = new RemoteDevice(dd);
            // Each client has its own try, so a RemoteException from one client does not stop
            // notification of the clients after it.
            for (IConnectivityEventCallback callback : mClientCallbacks) {
                try {
                    callback.onBatteryLevelChange(rd, newLvl);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException handleRemoteBatteryEvent");
                }
            }
        } else {
            Log.e(TAG, "Ignoring battery level event for a device with invalid address");
        }
    }
    /**
     * Parked connection and pairing devices are read and written from binder and handler threads,
     * so their accessors synchronise on the service instance.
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
     * The count is capped at 2, one for each transport; for example a start reported by
     * initiateDiscovery after a direct Bluetooth and Wi-Fi start leaves it at 2.
     */
    private void increaseDiscoveryCount() {
        if (getDiscoveryStartCount() < 2) {
            mDiscoveryStartCount.incrementAndGet();
        }
    }

    /**
     * The count does not go below 0, so extra stop events cannot make it negative.
     */
    private void decreaseDiscoveryCount() {
        if (getDiscoveryStartCount() > 0) {
            mDiscoveryStartCount.decrementAndGet();
        }
    }

    private int getDiscoveryStartCount() {
        return mDiscoveryStartCount.get();
    }

    /**
     * Written by DFU manager callbacks and read without a lock; the mLogDFUMetrics runnable reads
     * the same field.
     */
    private void setCurrentDFURemote(final RemoteDeviceInternal remoteDeviceInternal) {
        mCurrentDFURemote = remoteDeviceInternal;
    }

    private RemoteDeviceInternal getCurrentDFURemote() {
        return mCurrentDFURemote;
    }

    /**
     * Removes only the check held in mLogDFUMetrics, if one is set.
     */
    private void resetDFUMetricsCallback() {
        if (mLogDFUMetrics != null) {
            mHandler.removeCallbacks(mLogDFUMetrics);
        }
    }

    /**
     * Keys are removed while iterating keySet, which the ConcurrentHashMap created in onCreate
     * allows.
     */
    private synchronized void initDiscoveryStarted(boolean state) {
        Log.d(TAG, "initDiscoveryStarted state:" + state);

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

    /**
     * Creates a new manager each time; mRdmConnected changes only when mRdmConnectionCallback
     * reports on the handler, so requests sent right after this go to a manager that may not be
     * connected yet.
     */
    private void initializeRdmManager() {
        mRDMManager = new RDMFrameworkManager(this, mRdmConnectionCallback, null);
    }

    /**
     * Broadcasts completion with CONNECTIVITY_PERMISSION, then clears the forced device under its
     * lock so a later version report takes the normal path.
     */
    private void handleDfuComplete() {
        Log.d(TAG, "Sending DFU broadcast");
        Intent completeIntent = new Intent(DFU_COMPLETE_EVENT);
        // We broadcast the intent.
        sendBroadcast(completeIntent, CONNECTIVITY_PERMISSION);

        // Clear the forced DFU device.
        mForcedDFUDeviceLock.lock();
        mForcedDFUDevice = null;
        mForcedDFUDeviceLock.unlock();
    }

    // Handles device information delivered through an intent
    private void handleDeviceQueryInfo(Intent intent) {
        // This intent version also reads battery and an error extra; the RDM version further down
        // reports through RemoteDeviceInfo.
        Log.d(TAG, "handleDeviceQueryInfo.." + "intent[" + intent + "]");
        String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        // Reports without an address, or for an address not cached, are dropped with no metric.
        if (address == null || address.isEmpty()) {
            Log.e(TAG, "Ignoring device info received for device with invalid address");
            return;
        }
        RemoteDeviceInternal dd = mRemoteDeviceMap.get(address);
        if (dd == null) {
            Log.e(TAG, "Null remote device for handleDeviceQueryInfo");
            return;
        }
        final MetricEvent deviceMetric = MetricsUtility.createMetricEvent("dfu", "device_firmware");

        // An error report records only the error metric; the cached version, battery and updatable
        // state stay as they were.
        if (intent.hasExtra("error")) {
            String error = intent.getStringExtra("error");
            Log.e(TAG, "Error retrieving remote data: " + error);
            deviceMetric.addString("error", error);
            MetricsUtility.recordMetric(deviceMetric);
            return;
        }

        // A missing version reads as 0, which skips the pairing metrics, the version update and
        // any DFU start below.
        int currentVersion = intent.getIntExtra(EXTRA_DFU_VERSION, 0);
        String version = String.valueOf(currentVersion);
        if (currentVersion > 0) {
            ConnMetricEvent connectionEvent = new ConnMetricEvent(dd.getPid(), dd.getVid(), version, dd.getAddress(), MetricState.GOT_DFU_VERSION, 0);
            connectionEvent.setDSN(intent.getStringExtra(EXTRA_SERIAL));
            connectionEvent.setType(dd.getType());
            boolean isGameController = false;
            // Category 3 marks a game controller, which changes how MetricBus records the pairing.
            for (int remoteCategory : dd.getCategory()) {
                Log.d(TAG, "remote category is " + remoteCategory);

                // category 3 marks a game controller
                if (3 == remoteCategory) {
                    isGameController = true;
                }
            }
            mBus.recordRemotePairedStatus(connectionEvent, isGameController);
            // pairRemote returns true when the pairing counts as new, and only then the BT or
            // Wi-Fi counter is raised; other types add no counter.
            if (mBus.pairRemote(connectionEvent, isGameController)) {
                switch (dd.getType()) {
                    case 1:
                        mBus.addCounter(MetricState.BT_PAIRED);
                        break;
                    case 2:
                        mBus.addCounter(MetricState.WIFI_PAIRED);
                        break;
                }
            }
            mBus.deviceTrackingOff(connectionEvent);
        }
        deviceMetric.addString("version", version);
        MetricsUtility.recordMetric(deviceMetric);

        int batteryLevel = intent.getIntExtra(EXTRA_BATTERY, -1);
        // A missing level is passed on as -1 without the low-battery check, and clients are told
        // only when a level is present.
        updateBatteryLevel(dd, batteryLevel, false);

        if (batteryLevel != -1) {
            Log.d(TAG, "Sending battery update to callbacks");
            RemoteDevice rd = new RemoteDevice(dd);
            // A RemoteException from one client is logged, and clients later in the list are
            // still notified.
            for (IConnectivityEventCallback callback : mClientCallbacks) {
                try {
                    callback.onBatteryLevelChange(rd, batteryLevel);
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException handleRemoteBatteryEvent in deviceQueryInfo");
                }
            }
        }

        // Handle update ready feature
        int availableVersion = mDFUManager.getAvailableVersion(dd.getUpdateKey());
        Log.i(TAG, "Handling remote information for device [" + dd + "]" + ",currentVersion:" + version + ",availableVersion:"
                + availableVersion);

        // Updatable needs a positive current version below the available one that checkUpdatable
        // accepts; for example current 5, available 7 and a PID other than KRAPP_PID gives true.
        if (currentVersion > 0 && currentVersion < availableVersion && checkUpdatable(dd.getPid(), currentVersion, availableVersion)) {
            dd.setUpdatable(true);
        } else {
            dd.setUpdatable(false);
        }

        String dsn = intent.getStringExtra(EXTRA_SERIAL);
        String currentDsn = dd.getDSN();
        boolean sendClientUpdate = false;

        String remoteVersion = dd.getVersion();
        // A changed positive version is stored and clients are told.
        if (((remoteVersion == null && version.length() > 0) || !remoteVersion.equals(version)) && currentVersion > 0) {
            dd.setVersion(version);
            sendClientUpdate = true;
        }

        // The DSN is stored only when none is cached, so a later report cannot replace it.
        if ((currentDsn == null || currentDsn.isEmpty()) && (dsn != null && !dsn.isEmpty())) {
            dd.setDSN(dsn);
            sendClientUpdate = true;
        }

        Utils.updateInputDescriptor(dd);
        // The lock is held through the broadcast below, and initializeDFU takes it again on this
        // thread.
        mForcedDFUDeviceLock.lock();
        // The forced branch runs only for the device checkAndStartDfu marked.
        if (mForcedDFUDevice != null && mForcedDFUDevice.getAddress().equals(dd.getAddress())) {
            Log.d(TAG, "remote device version.." + "mClientCallbacks count:" + mClientCallbacks.size());
            Intent dfucheck = new Intent(FORCE_DFU_CHECKED_ACTION);
            dfucheck.putExtra(EXTRA_DEVICE_ADDRESS, mForcedDFUDevice.getAddress());

            // With both versions known, an older current version starts the DFU and records
            // whether the request went out; an equal or newer one clears the forced device and
            // tells clients. Either way the check broadcast is sent.
            if (currentVersion > 0 && availableVersion > 0) {
                if (currentVersion < availableVersion) {
                    Log.d(TAG, "Calling manuallyUpdateDevice for device[" + dd + "]");

                    dfucheck.putExtra(EXTRA_FORCE_DFU_STARTED, initializeDFU(mForcedDFUDevice));
                } else {
                    Log.d(TAG, "Sending forced dfu update to client");
                    mForcedDFUDevice = null;
                    RemoteDevice rd = new RemoteDevice(dd);
                    for (IConnectivityEventCallback callback : mClientCallbacks) {
                        try {
                            callback.onVersionUpdated(rd, currentVersion);
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onHeadphonePlugged");
                        }
                    }

                }
            }
            sendBroadcast(dfucheck, CONNECTIVITY_PERMISSION);
            mForcedDFUDeviceLock.unlock();
        } else {

            // Every device found not updatable gets a DFU_UPDATED_ACTION broadcast.
            if (!dd.isUpdatable()) {
                Log.d(TAG, "Remote already version updated [" + dd + "]");
                Intent dfuActionIntent = new Intent(DFU_UPDATED_ACTION);
                dfuActionIntent.putExtra(EXTRA_DEVICE_ADDRESS, dd.getAddress());
                sendBroadcast(dfuActionIntent, DFU_QUERY_PERMISSION);
            }
            Log.d(TAG, "remote device version.." + "mClientCallbacks count normal");
            if (sendClientUpdate || dd.isUpdatable()) {
                Log.d(TAG, "Sending remote device version updated callback");

                RemoteDevice rd = new RemoteDevice(dd);
                for (IConnectivityEventCallback callback : mClientCallbacks) {
                    try {
                        callback.onVersionUpdated(rd, currentVersion);
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException onHeadphonePlugged");
                    }
                }
            }
            mForcedDFUDeviceLock.unlock();

            if ((sendClientUpdate || dd.isUpdatable())) {
                RemoteDevice rd = new RemoteDevice(dd);
                for (IConnectivityEventCallback callback : mClientCallbacks) {
                    try {
                        callback.onVersionUpdated(rd, currentVersion);
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException onHeadphonePlugged");
                    }
                }
            }
            // A silent update starts only for an updatable device when Utils.isDFUReady allows it;
            // otherwise DFU_UPDATED_ACTION is broadcast.
            if (dd.isUpdatable() && Utils.isDFUReady(this)) {
                Log.i(TAG, "Calling silentDFU for device[" + dd + "]");
                Utils.silentlyUpdateDevice(this, dd);

            } else {
                Log.d(TAG, "Remote already version updated [" + dd + "]");
                Intent dfuActionIntent = new Intent(DFU_UPDATED_ACTION);
                dfuActionIntent.putExtra(EXTRA_DEVICE_ADDRESS, dd.getAddress());
                sendBroadcast(dfuActionIntent, DFU_QUERY_PERMISSION);
            }
        }
    }

    /**
     * RDM results from GET_DEVICE_INFO include battery handling.
     */
    private void handleDeviceQueryInfo(RemoteDeviceInfo device) {
        handleDeviceQueryInfo(device, true);
    }

    /**
     * Same flow as the intent version, but driven by an RDM RemoteDeviceInfo: battery handling is
     * optional, the updatable rule keeps an earlier true when data is missing, and a connected
     * device also gets IR, embedded mode, IR ID and logging requests.
     */
    private void handleDeviceQueryInfo(RemoteDeviceInfo device, boolean checkBattery) {
        Log.d(TAG, "handleDeviceQueryInfo.." + "device[" + device + "]");

        if (device == null || device.getRemoteData() == null) {
            Log.e(TAG, "handleDeviceQueryInfo..Invalid remote device");
            return;
        }
        RemoteDeviceData remoteData = device.getRemoteData();
        String address = remoteData.getAddress();
        if (TextUtils.isEmpty(address)) {
            Log.e(TAG, "Ignoring device info received for device with invalid address");
            return;
        }
        RemoteDeviceInternal dd = mRemoteDeviceMap.get(address);
        if (dd == null) {
            Log.e(TAG, "Null remote device for handleDeviceQueryInfo");
            return;
        }

        final MetricEvent deviceMetric = MetricsUtility.createMetricEvent("dfu", "device_firmware");

        int currentVersion = device.getFirmwareVersion();
        String version = String.valueOf(currentVersion);
        // The drop handler gets every reported version, 0 included.
        mBatteryLevelDropHandler.updateDeviceVersion(dd, currentVersion);
        if (currentVersion > 0) {
            Log.i(TAG, "current version is greater than zero, so recording Remote Paired Status");
            ConnMetricEvent connectionEvent = new ConnMetricEvent(dd.getPid(), dd.getVid(), version, dd.getAddress(), MetricState.GOT_DFU_VERSION, 0);
            connectionEvent.setBatteryLevel(device.getBatteryLevel());
            connectionEvent.setDSN(device.getSerialNumber());
            connectionEvent.setType(dd.getType());
            boolean isGameController = false;
            for (int remoteCategory : dd.getCategory()){
                Log.d(TAG, "remote category is " + remoteCategory);
                // category 3 marks a game controller
                if (3 == remoteCategory){
                    isGameController = true;
                }}
            mBus.recordRemotePairedStatus(connectionEvent, isGameController);
            if (mBus.pairRemote(connectionEvent, isGameController)) {
                switch (dd.getType()) {
                    case 1:
                        mBus.addCounter(MetricState.BT_PAIRED);
                        break;
                    case 2:
                        mBus.addCounter(MetricState.WIFI_PAIRED);
                        break;
                }
            }
            mBus.deviceTrackingOff(connectionEvent);
        }
        deviceMetric.addString("version", version);
        MetricsUtility.recordMetric(deviceMetric);

        // DFU completion passes false, so a report taken right after an update does not change
        // battery state.
        if (checkBattery) {
            int batteryLevel = device.getBatteryLevel();
            updateBatteryLevel(dd, batteryLevel, false);

            if (batteryLevel != -1) {
                Log.d(TAG, "Sending battery update to callbacks");
                RemoteDevice rd = new RemoteDevice(dd);
                for (IConnectivityEventCallback callback : mClientCallbacks) {
                    try {
                        callback.onBatteryLevelChange(rd, batteryLevel);
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException handleRemoteBatteryEvent in deviceQueryInfo");
                    }
                }
            }
        }

        // Handle update ready feature
        int availableVersion = device.getAvailableVersion();
        Log.i(TAG, "Handling remote information for device [" + dd + "]" + ",currentVersion:" + version + ",availableVersion..1:"
                + availableVersion);

        // An updatable device stays updatable when either version is unknown; for example true
        // before, with availableVersion 0 now, stays true.
        if (dd.isUpdatable() && (availableVersion <= 0 || currentVersion <= 0)) {
            Log.d(TAG, "Remote device updatable");
            dd.setUpdatable(true);
        } else {
            // Otherwise the same rule as the intent path applies, with the available version taken
            // from the report rather than mDFUManager.
            if (currentVersion > 0 && availableVersion > 0 && currentVersion < availableVersion && checkUpdatable(dd.getPid(),
                    currentVersion, availableVersion)) {
                Log.d(TAG, "Remote device updatable based on updated info");
                dd.setUpdatable(true);
            } else {
                Log.d(TAG, "Remote device not updatable");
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
            Log.d(TAG, "remote device version.." + "mClientCallbacks count:" + mClientCallbacks.size());
            Intent dfucheck = new Intent(FORCE_DFU_CHECKED_ACTION);
            dfucheck.putExtra(EXTRA_DEVICE_ADDRESS, mForcedDFUDevice.getAddress());

            // The forced check works as in the intent path, with initializeDFU requesting
            // START_DFU through RDM.
            if (currentVersion > 0 && availableVersion > 0) {
                if (currentVersion < availableVersion) {
                    Log.d(TAG, "Calling manuallyUpdateDevice for device[" + dd + "]");
                    dfucheck.putExtra(EXTRA_FORCE_DFU_STARTED, initializeDFU(mForcedDFUDevice));
                } else {
                    Log.d(TAG, "Sending forced dfu update to client");
                    mForcedDFUDevice = null;
                    RemoteDevice rd = new RemoteDevice(dd);
                    for (IConnectivityEventCallback callback : mClientCallbacks) {
                        try {
                            callback.onVersionUpdated(rd, currentVersion);
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onHeadphonePlugged");
                        }
                    }

                }
            }
            sendBroadcast(dfucheck, CONNECTIVITY_PERMISSION);
            mForcedDFUDeviceLock.unlock();
        } else {

            if (!dd.isUpdatable()) {
                Log.d(TAG, "Remote already version updated [" + dd + "]");
                Intent dfuActionIntent = new Intent(DFU_UPDATED_ACTION);
                dfuActionIntent.putExtra(EXTRA_DEVICE_ADDRESS, dd.getAddress());
                sendBroadcast(dfuActionIntent, DFU_QUERY_PERMISSION);
            }
            Log.d(TAG, "remote device version.." + "mClientCallbacks count normal");
            if (sendClientUpdate || dd.isUpdatable()) {
                Log.d(TAG, "Sending remote device version updated callback");

                RemoteDevice rd = new RemoteDevice(dd);
                for (IConnectivityEventCallback callback : mClientCallbacks) {
                    try {
                        callback.onVersionUpdated(rd, currentVersion);
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException onHeadphonePlugged");
                    }
                }
            }
            mForcedDFUDeviceLock.unlock();

            // connection state 2: connected
            if (dd.getConnectionState() == 2) {
                Log.d(TAG, "Handling SwitchIR and logging mDemoMode:[" + mDemoMode + "]");
                if (!mDemoMode) {
                    Log.d(TAG, "Calling proceedIRSwitch for device[" + dd + "]");

                    proceedIRSwitch(dd, 0);
                }
                proceedEmbeddedModeSwitch(dd);
                sendIRId(dd.getAddress(), dd.getPid(), dd.getVid());
                startLogging(dd.getAddress(), dd.getPid(), dd.getVid(),false);

            }

        }


    }

    /**
     * Sends RESET_CONNECTION with no device data; its result comes back through onActionResult,
     * which disconnects the connected category-10 remotes.
     */
    private void resetRemoteDevice() {
        Log.i(TAG, "resetRemoteDevice");
        if (!mRdmConnected.get()) {
            Log.d(TAG, "RDM not initialized.");
            initializeRdmManager();
        }
        Intent remoteResetIntent = new Intent("RESET_CONNECTION");
        mRDMManager.requestAction(remoteResetIntent, null);
    }

    /**
     * DFU counts as in progress only when RDM is connected and says so.
     */
    private boolean isDfuInSession() {
        boolean result = false;

        if (!mRdmConnected.get()) {
            Log.e(TAG, "isDfuInSession..RDM not initialized.");
        } else {
            result = mRDMManager.isDfuInProgress();
        }

        return result;
    }

    /**
     * Returns true once START_DFU is sent for a cached, connected device; a null device or
     * address, an uncached device or a disconnected one returns false, and every exit releases the
     * lock.
     */
    private boolean initializeDFU(RemoteDevice device) {
        boolean result = false;
        mForcedDFUDeviceLock.lock();
        if (device == null || device.getAddress() == null) {
            Log.e(TAG, "initializeDFU failed for invalid remote device");
            mForcedDFUDeviceLock.unlock();
            return result;
        }

        RemoteDeviceInternal rd = mRemoteDeviceMap.get(device.getAddress());
        if (rd == null) {
            Log.e(TAG, "DFU being initialized for an invalid remote device");
            mForcedDFUDeviceLock.unlock();
            return result;
        }

        // connection state 2: connected
        if (rd.getConnectionState() != 2) {
            Log.e(TAG, "Remote device is not connected :[" + rd + "]");
            mForcedDFUDeviceLock.unlock();
            return result;
        }
        if (!mRdmConnected.get()) {
            Log.d(TAG, "RDM not initialized.");
            initializeRdmManager();
        }
        Log.d(TAG, "initializeDFU for remote device:[" + device + "]");

        Intent dfuIntent = new Intent(ACTION_START_DFU);
        // The request asks RDM not to show its own DFU UX.
        dfuIntent.putExtra("hide_dfu_ux", true);
        int version = 0;
        try {
            // A missing or non-numeric version is sent as 0.
            version = Integer.parseInt(device.getVersion());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while parsing version " + e);
        }
        dfuIntent.putExtra("current_version", version);
        RemoteDeviceData remote = new RemoteDeviceData(rd.getAddress(), rd.getPid(), rd.getVid());
        mRDMManager.requestAction(dfuIntent, remote);
        mForcedDFUDeviceLock.unlock();
        result = true;
        return result;
    }

    /**
     * Sends REMOTE_DEVICE_RESET for one device, creating an RDM manager first if none is
     * connected.
     */
    private void resetRemoteDevice(RemoteDeviceInternal rd) {
        if (!mRdmConnected.get()) {
            Log.d(TAG, "RDM not initialized.");
            initializeRdmManager();
        }
        Intent dfuIntent = new Intent("REMOTE_DEVICE_RESET");
        RemoteDeviceData remote = new RemoteDeviceData(rd.getAddress(), rd.getPid(), rd.getVid());
        mRDMManager.requestAction(dfuIntent, remote);
    }

    /**
     * Unpairs a device whose wipe finished or failed, by transport; an uncached device is ignored.
     */
    private void handleRemoteWipeCompleted(RemoteDeviceInfo deviceInfo) {
        Log.d(TAG, "handleRemoteWipeCompleted..deviceInfo:" + deviceInfo);
        RemoteDeviceInternal rd = mRemoteDeviceMap.get(deviceInfo.getRemoteData().getAddress());
        if (rd == null) {
            Log.e(TAG, "unPair failed to validate device [" + deviceInfo + "]");
            return;
        }
        int connectionType = rd.getType();
        if (connectionType == 1) {
            mBTControllerManager.unPairDevice(rd.getAddress());
        } else if (connectionType == 2) {
            mWifiControllerManager.unPairDevice(rd.getAddress());
        }
    }

    /**
     * Each reset completion unpairs that remote, then resets the next connected category-10
     * remote, so two connected remotes are reset one after another; once none is left, clients get
     * onRemoteWipeComplete.
     */
    private void handleRemoteFactoryWipeCompleted(RemoteDeviceInfo deviceInfo) {
        Log.d(TAG, "handleRemoteFactoryWipeCompleted..deviceInfo:" + deviceInfo);
        RemoteDeviceInternal rd = mRemoteDeviceMap.get(deviceInfo.getRemoteData().getAddress());
        if (rd != null) {
            mBTControllerManager.unPairDevice(rd.getAddress());
        }
        List<RemoteDeviceInternal> devices = mBTControllerManager.getConnectedDevicesList
                (new ArrayList<Integer>(Arrays
                        .asList(10)));
        if (devices != null && devices.size() > 0) {
            Log.d(TAG, "Total remotes:" + devices.size());
            // The first remote in the list is reset next; its completion calls this method again.
            RemoteDeviceInternal r = devices.get(0);
            Log.d(TAG, "Wiping remote controller:" + r);
            remoteFactoryWipe(r.getAddress(), r.getPid(), r.getVid());
        } else {
            Log.i(TAG, "No connected remotes. Send wipe complete callback to clients");
            // Each callback has its own try, so a RemoteException from one callback does not
            // stop the callbacks after it from being notified.
            for (IConnectivityEventCallback callback : mClientCallbacks) {
                try {
                    callback.onRemoteWipeComplete();
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException handleRemoteWipeRequest");
                }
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
    private void getDeviceVersion(final String address, final int pid, final int vid, boolean startDFU) {
        // Asks a device for its version; startDFU lets RDM start an update, subject to the session
        // rules below.
        Log.d(TAG, "getDeviceVersion for device address:[" + address + "]," + "pid:[" + pid
                + "]");
        // Empty addresses, non-positive PIDs and uncached devices are dropped without a request.
        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG, "getDeviceVersion not handled for invalid device ");
            return;
        }
        RemoteDeviceInternal rd = mRemoteDeviceMap.get(address);
        if (rd == null) {
            Log.e(TAG, "no device paired");
            return;
        }
        // Wi-Fi devices are also queried through mDFUManager; the RDM request below is sent for
        // every transport.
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
        // A device paired in this session may start DFU only from its second connect on; for
        // example right after pairing the counter is 1 and SHOULD_START_DFU is false. Other
        // devices pass startDFU unchanged.
        if (mCurrentSessionRemotePairMap.containsKey(address)) {
            boolean shouldStartDFU = startDFU && getRemoteConnectCounter(address) > 1;
            /**
             * A remote forced for DFU always starts DFU
            */
            if (mForcedDFUDevice != null) {
                // Any forced DFU device, whatever its address, lets the update start; the field is
                // read here without its lock.
                shouldStartDFU = true;
            }
            intent.putExtra("SHOULD_START_DFU", shouldStartDFU);
        } else {
            intent.putExtra("SHOULD_START_DFU", startDFU);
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
        // Sends logging requests over RDM; feature-metric requests skip the debug request.
        Log.d(TAG, "startLogging for device address:[" + address + "]," + "pid:[" + pid + "]");
        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG, "startLogging not handled for invalid device ");
            return;
        }
        if (!mRdmConnected.get()) {
            Log.d(TAG, "RDM not initialized.");
            initializeRdmManager();
        }
        // Order matters for the remote: the debug request goes first, then the logging request
        // with the feature-metric flag.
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
        // Asks each connected category-10 Bluetooth remote for its version with DFU disabled;
        // nothing happens when none is connected.
        List<RemoteDeviceInternal> devices = mBTControllerManager.getConnectedDevicesList(
                new ArrayList<Integer>(
                        Arrays.asList(10)));
        if (devices == null || devices.size() <= 0) {
            Log.i(TAG, "No connected remotes for device update");
            return;
        }

        for (RemoteDeviceInternal rd : devices) {
            getDeviceVersion(rd.getAddress(), rd.getPid(), rd.getVid(),false);
        }
    }

    /**
     * Handler method for Updated DFU mapping broadcast.
     * Queries every connected Wifi remote for its latest version and lets DFU start
     * when an updated version is available.
     */
    private void handleUpdatedDFUMapping() {
        // Called on the handler when mDFUManager reports a new version map; asks connected
        // category-10 Wi-Fi remotes for their versions with DFU allowed.
        Log.i(TAG, "HandleDeviceInfo Called");
        List<RemoteDeviceInternal> devices = mWifiControllerManager.getConnectedDevicesList(
                new ArrayList<Integer>(
                        Arrays.asList(10)));
        if (devices == null || devices.size() <= 0) {
            Log.i(TAG, "No connected remotes for device update");
            return;
        }
        for (RemoteDeviceInternal rd : devices) {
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
        // Requests a manual DFU for a device, sending its cached version as the current one.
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
        // A missing or non-numeric cached version, null included, throws NumberFormatException in
        // parseInt and leaves 0.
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
        // Requests a remote wipe; the answer comes back as REMOTE_WIPE_COMPLETE or as an error,
        // and both unpair the device.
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
        // Requests a factory reset; its completion or error moves the wipe chain to the next
        // connected remote.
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

    /**
     * Sends the host's IR protocol to the remote when the IR_ID_PROPERTY value is one of the two
     * known protocol names.
     */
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
            // Any other property value, including an empty or missing one, sends nothing.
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
        // Synchronised on the service because binder threads (listing calls) and the handler both
        // send IR switch requests.
        String address = rd.getAddress();
        int pid = rd.getPid();
        Log.i(TAG, "proceedIRSwitch for device address:[" + ConnectivityManager.maskMACAddress(rd.getAddress()) + "]," + "pid:["
                + rd.getPid() + "]");

        // Wi-Fi devices are skipped before the address check.
        if (rd.getType() == 2) {
            Log.e(TAG, "Proceed IR switch not applicable for WifiRemote");
            return;
        }
        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG, "proceedIRSwitch not handled for invalid device address:[" + address + "]," + "pid:["
                    + pid + "]");
            return;
        }
        // The request is sent only when the device holds an underlying Bluetooth device.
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
        // Embedded mode requests go only to PIDs in EMBEDDED_MODE_SUPPORT_REMOTE_PIDS and only to
        // Bluetooth devices; this method does not check mRdmConnected.
        String address = rd.getAddress();
        int pid = rd.getPid();

        if (rd.getType() == 2) {
            Log.e(TAG, "EmbeddedModeSwitch not applicable for WifiRemote");
            return;
        }
        Log.i(TAG,"proceedEmbeddedModeSwitch for device address:[" + ConnectivityManager.maskMACAddress(rd.getAddress()) + "], pid:[" + pid + "]");

        if (TextUtils.isEmpty(address) || pid <= 0) {
            Log.e(TAG,"proceedEmbeddedModeSwitch not handled for invalid device address:[" + address + "]," + " pid:[" + pid + "]");
            return;
        }
        if (EMBEDDED_MODE_SUPPORT_REMOTE_PIDS.contains(pid)) {
            RemoteBluetoothDevice device = (RemoteBluetoothDevice)rd.getDevice();

            if (device != null && device.getDevice() != null) {
                Intent embeddedModeSwitchIntent = new Intent(ACTION_REMOTE_EMBEDDED_MODE_SWITCH);
                Log.i(TAG, "Host request non-embedded mode support");
                embeddedModeSwitchIntent.putExtra(ACTION_REMOTE_EMBEDDED_MODE_SWITCH_VALUE, NON_EMBEDDED_MODE_HOST);
                RemoteDeviceData remoteDeviceData = new RemoteDeviceData(rd.getAddress(), pid, rd.getVid());
                mRDMManager.requestAction(embeddedModeSwitchIntent, remoteDeviceData);
            } else {
                Log.e(TAG, "Ignoring proceedEmbeddedModeSwitch for invalid BT device");
                return;
            }
        }
    }

    /**
     * The counter is recorded on the handler, while the reconnect task runs on a new daemon Timer
     * thread started at once with the repeat period.
     */
    private void IRFallBack() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            Log.d(TAG, "broadcast received for IR event");

            recordKdmMetricCounter(IR_EVENT_PROGRAM, IR_SWITCH_COUNTER, 1);
            }
        });
        // Checks every second whether the remotes reconnect, and reconnects them if not.
        new Timer(true).schedule(new IrFallbackTimerTask(), 0, IR_FALLBACK_REPEAT_TIMER);
    }

    /**
     * Creates and records one KDM counter event, replacing mStorageMetric.
     */
    private void recordKdmMetricCounter(final String program, final String operation, final int counter) {

        mStorageMetric = KdmRecorder.createEvent(program, operation, counter, COUNTER_STRING);
        mStorageMetric.record();
    }

    /**
     * Records the IR fallback reconnect counts as string dimensions on one KDM counter event.
     */
    private void recordKdmMetricRemoteConnected(final String program, final String operation,
            final int counter, final int autoConneectCount, final int byforceConnectCount,
            final int totalConnectCount) {

        mStorageMetric = KdmRecorder.createEvent(program, operation, counter, COUNTER_STRING);
        mStorageMetric.setDimension(REMOTE_CONNECTED_AUTOMATICALLY, Integer.toString(autoConneectCount));
        mStorageMetric.setDimension(REMOTE_CONNECTED_BY_FORCE, Integer.toString(byforceConnectCount));
        mStorageMetric.setDimension(TOTAL_COUNT_STRING, Integer.toString(totalConnectCount));
        mStorageMetric.record();
    }

    /**
     * Broadcasts completion of a remote action with the device address to receivers holding
     * DFU_QUERY_PERMISSION.
     */
    private void sendRemoteActionComplete(final String mac) {
        Log.d(TAG, "Sending Remote action completed broadcast");
        Intent intent = new Intent(ACTION_REMOTE_ACTION_COMPLETE);
        intent.putExtra(ACTION_REMOTE_ACTION_COMPLETE_MAC_EXTRA, mac);
        sendBroadcast(intent, DFU_QUERY_PERMISSION);
    }


    /**
     * Writes the level to the device; only battery-event reports (checkBatteryLevel true) can
     * raise the low-battery UX.
     */
    private void updateBatteryLevel(final RemoteDeviceInternal dd, final int value,
            final boolean checkBatteryLevel) {
        Log.d(TAG, "updateBatteryLevel..for remote device: [" + dd + "][newLevel:[" + value + "]");
        if (dd == null) {
            Log.e(TAG, "Ignoring battery level update for invalid remote device");
        } else {
            dd.updateBatteryLevel(value);
            // Notify only once for each new low battery level
            if (checkBatteryLevel && dd.isLowOnBattery() && mShowedBatteryLevel != value) {
                // The dialog shows once per distinct low level; for example reports of 10, 10 and
                // then 9 show it for 10 and for 9.
                mShowedBatteryLevel = value;
                Log.d(TAG, "handling low battery event for value " + value);
                UXUtility.handleLowBatteryEvent();
            }
        }

    }

    /**
     * Collects the updatable devices among awake Wi-Fi devices and connected Bluetooth devices,
     * then asks Utils to update them all.
     */
    private void handleSilentDFU() {
        final List<RemoteDeviceInternal> updatableList = new ArrayList<RemoteDeviceInternal>();
        List<String> addrList = mWifiControllerManager.getAwakeDevicesList(null);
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

    /**
     * Clears both discovery flags before the managers stop, so scan results arriving afterwards
     * are ignored.
     */
    private boolean internalStopDiscovery() {
        mDiscoveryStarted.set(false);
        mBTDiscoveryStarted.set(false);
        boolean btres = mBTControllerManager.stopDiscovery();
        // Stop Wifi discovery regardless of the Bluetooth result
        boolean wifires = mWifiControllerManager.stopDiscovery();
        return btres || wifires;
    }
        
    /**
     * Method which checks whether the pid provided can support DFU or not. For the
     * KRAPP_PID it requires a current version of at least 100 and a new version above 101.
     * @param pid
     * @return
     */
    private boolean checkUpdatable(int pid, int currentVersion, int newVersion) {
        // For KRAPP_PID, current 100 with new 102 passes, while current 99 or new 101 fails; every
        // other PID passes.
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
        // Returns the element of list whose address matches rd's, or null for an empty list, a
        // null device or no match.
        if (list == null || list.size() <= 0 || rd == null) {
            Log.e(TAG, "No remote device to be updated");
            return null;
        }
        for (RemoteDeviceInternal remote : list) {
            if (remote.getAddress().equals(rd.getAddress())) {
                return remote;
            }
        }
        Log.e(TAG, "No remote device to be updated");
        return null;
    }

    /**
     * Handles a connection change that mRemoteErrHandleManager has validated, on that caller's
     * thread. Unlike onConnectStateChanged it does not count connects or ask for a version, and it
     * sets up IR mode when a remote connects.
     */
    private void deviceConnectionState(RemoteDeviceInternal dd, int state) {
        boolean firstTime = false;
        boolean isAmazonRemote = false;
        RemoteDeviceInternal rd = null;
        String address = dd.getAddress();
        rd = mRemoteDeviceMap.get(address);
        Log.i(TAG, "deviceConnectionState for device:" + dd + ", newstate:" + state);
        if (rd != null) {
            Log.d(TAG, "onConnectStateChanged received for device:" + rd);
            updateName(rd, dd);
            rd.updateCategory(dd.getCategory());
        } else {
            // case when device is not discovered and connection notification is received
            Log.d(TAG, "onConnectStateChanged device not present");
            mRemoteDeviceMap.put(address, dd);
            rd = dd;
            firstTime = true;
        }

        // States: 0 disconnected, 1 connecting, 2 connected
        if (1 == state) {
            Log.d(TAG, "Ignoring CONNECTING state");
            mDeviceInConnectingState.set(true);
            return;
        } else {
            if (state == 0 || state == 2) {
                mDeviceInConnectingState.set(false);
            }

            // A disconnect resets battery and streaming state, and records a disconnect metric for
            // category-10 devices.
            if(state == 0){
                Log.d(TAG, "resetting battery state to unknown");
                rd.resetBattery();
                rd.setStreamingState(1);

                ConnMetricEvent metricEvent = new ConnMetricEvent(rd.getPid(), rd.getVid(),
                        rd.getVersion(), rd.getAddress(), MetricState.RD_DISCONNECTED,
                        0);
                isAmazonRemote = isAmazonRemote(rd);
                if (isAmazonRemote) {
                    metricEvent.setType(rd.getType());
                    mBus.deviceTrackingOff(metricEvent);
                    mBus.addCounter(MetricState.REMOTE_DISCONNECTED, metricEvent);
                }
            }

            // An active connect-to-any session hides intermediate events from UX and clients, as
            // in onConnectStateChanged.
            connectToAnyDeviceNext(dd);
            if (mConnectToAnyDeviceEnabled.get()) {

                Log.i(TAG,
                        "onConnectStateChanged..more connection requests to follow..returning");
                return;
            }

            UXUtility.getInstance(this);
            UXUtility.handleEvent(rd, state, firstTime);

            RemoteDevice device = new RemoteDevice(rd);

            Log.d(TAG, "onConnectStateChanged..mClientCallbacks count:" + mClientCallbacks.size());
            // Each client has its own try. A RemoteException from one client does not stop
            // delivery to the clients after it in the list.
            for (IConnectivityEventCallback callback : mClientCallbacks) {
                try {
                    callback.onConnectStateChanged(device, state);
                } catch (RemoteException ex) {
                    Log.e(TAG, "RemoteException onConnectStateChanged");
                }
            }

            // Clients are called before the new state is stored on rd.
            rd.setConnectionState(state);

            // A connected category-10 device ends connect tracking, gets the IR switch in home
            // mode, and starts version tracking; no version request is sent here.
            if (state == 2) {
                if (ConnectivityManager.matchCategory(rd.getCategory(),
                        new ArrayList<>(Arrays.asList(
                                10)))) {

                    ConnMetricEvent metricEvent = new ConnMetricEvent(rd.getPid(), rd.getVid(),
                            rd.getVersion(), rd.getAddress(),
                            MetricState.RD_CONNECTED,
                            0);

                    mBus.deviceTrackingOff(metricEvent);
                    mBus.addCounter(MetricState.REMOTE_CONNECTED, metricEvent);

                    if (!mDemoMode) {
                        Log.i(TAG, "Calling proceedIRSwitch for device[" + rd + "] on device connected");
                        proceedIRSwitch(rd, 0);
                    }

                    Log.i(TAG, "Calling proceedEmbeddedModeSwitch for device [" + rd + "] on device connected");
                    metricEvent = new ConnMetricEvent(rd.getPid(), rd.getVid(),
                            rd.getVersion(), rd.getAddress(),
                            MetricState.GET_DFU_VERSION,
                            MetricState.GOT_DFU_VERSION);

                    mBus.deviceTrackingOn(metricEvent);
                }
            }

            // Record device usage metrics
            MetricEvent deviceMetric = null;
            int deviceType = rd.getType();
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

            // A disconnect can release the parked device of connectDevice or
            // handleA2dpPairingRequest, as in onConnectStateChanged.
            if (state == 0) {
                RemoteDeviceInternal newDev = getConnectionRequestDevice();
                if (newDev != null) {
                    String deviceAddress = newDev.getAddress();
                    if (!mDeviceInPairingState.get()) {
                        Log.d(TAG, "Initiate pending connection request for device:" + newDev);
                        boolean connectionState = false;
                        int connectionType = newDev.getType();
                        if (connectionType == 1) {
                            connectionState = mBTControllerManager.connectDevice(deviceAddress,
                                    null);
                        } else if (connectionType == 2) {
                            connectionState = mWifiControllerManager.connectDevice(deviceAddress,
                                    null);
                        }
                        mDeviceInConnectingState.set(connectionState);
                        setConnectionRequestDevice(null);
                    } else {
                        Log.d(TAG, "Calling handle pairing");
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
        // Tracks playback per device: incoming state 0 moves streaming state 1 or 2 to 0, any
        // other state moves 0 to 2, and every other combination is ignored without notifying
        // anyone.
        Log.d(TAG, "handleStreamingEvent for device:" + device + ", new state:" + state);
        if (device == null) {
            Log.e(TAG, "Invalid handleStreamingEvent");
            return;
        }

        // State 0 is playing
        if (state == 0) {
            // For example a device in streaming state 1 that gets state 0 becomes 0 and clients
            // are told; a device already at 0 ignores a second 0.
            if (1 != device.getStreamingState() &&
                    2 != device.getStreamingState()) {
                Log.d(TAG, "Ignoring PLAY state for the remote device..:"
                        + device.getStreamingState());
                return;
            }
            device.setStreamingState(0);
            Log.d(TAG, "Remote device in ACTIVE state: " + device);
        } else {
            if (device.getStreamingState() != 0) {
                Log.d(TAG, "Ignoring PAUSED state for the remote device..:"
                        + device.getStreamingState());
                return;
            }
            device.setStreamingState(2);
            Log.d(TAG, "Remote device in PAUSED state: " + device);
        }

        // Streaming clients hear only about accepted changes.
        RemoteDevice dd = new RemoteDevice(device);
        Log.i(TAG,
                "onA2DPPlayingStateChanged..mStreamingClientCallbacks count:"
                        + mStreamingClientCallbacks.size());
        for (IStreamingEventCallback callback : mStreamingClientCallbacks) {
            try {
                callback.onStreamingStateUpdate(dd, state);
            } catch (RemoteException ex) {
                Log.e(TAG, "Remote exception in onA2DPPlayingStateChanged..");
            }
        }

        // Only a change to playing sends the AVRCP broadcast.
        if (state != 0) {
            Log.d(TAG, "No need to send AVRCP broadcast if this is NOt a playing state");
            return;
        }

        /*
         * Broadcast would be sent only when playing event is received.
         */
        String avrcp_intent = "";
        String avrcp_package = "";
        String avrcp_receiver = "";
        // On builds whose type is not "user", system properties may name the broadcast action,
        // package and receiver.
        if (!Build.TYPE.equals("user")) {
            avrcp_intent = SystemProperties.get("persist.sys.conn.avrcp_intent", "");
            avrcp_package = SystemProperties.get("persist.sys.conn.avrcp_package", "");
            avrcp_receiver = SystemProperties.get("persist.sys.conn.avrcp_receiver", "");
        }

        // If any one property is empty, all three values come from resources, so property and
        // resource values are never mixed.
        if (avrcp_intent.isEmpty() || avrcp_package.isEmpty() || avrcp_receiver.isEmpty()) {
            avrcp_intent = getResources().getString(R.string.avrcp_intent);
            avrcp_package = getResources().getString(R.string.avrcp_package);
            avrcp_receiver = getResources().getString(R.string.avrcp_receiver);
        }

        // The broadcast is explicit to the named receiver and needs CONNECTIVITY_PERMISSION; it is
        // skipped when any value is empty.
        if (!avrcp_intent.isEmpty() && !avrcp_package.isEmpty() && !avrcp_receiver.isEmpty()) {
            Log.d(TAG, "Sending avrcp broadcast.");
            Intent avrcp_broadcast_intent = new Intent(avrcp_intent);
            avrcp_broadcast_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            avrcp_broadcast_intent.setClassName(avrcp_package, avrcp_receiver);
            sendBroadcast(avrcp_broadcast_intent, CONNECTIVITY_PERMISSION);
        }
    }

    /**
     * Replaces a placeholder name equal to the device address with a real name from the new
     * report; a real name already stored is kept.
     */
    private void updateName(RemoteDeviceInternal old, RemoteDeviceInternal updated) {

        String oldName = old.getName();
        String newName = updated.getName();
        if (oldName.equals(old.getAddress()) && newName != null && !newName.isEmpty()
                && !newName.equals(updated.getAddress())) {
            old.setName(newName);
        }
    }

    /**
     * Counts cached devices whose headphone flag is set, for the headphone UX message.
     */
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
     * Returns the first cached device with the same input descriptor, or null for a null device, a
     * null descriptor or no match.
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

    /**
     * Adds one connect per address; for example a first connect stores 1 and a second stores 2.
     */
    private void incrementRemoteConnectCounter(String name) {
        int count = 0;
        if (mRemoteConnectCounterMap.containsKey(name)) {
            count = mRemoteConnectCounterMap.get(name);
            mRemoteConnectCounterMap.put(name, ++count);
        } else {
            mRemoteConnectCounterMap.put(name, 1);
        }
    }

    /**
     * Returns 0 for addresses never counted, or counted and then reset by pair state 2.
     */
    private int getRemoteConnectCounter(String name) {
        int count = 0;
        if (mRemoteConnectCounterMap.containsKey(name)) {
            count = mRemoteConnectCounterMap.get(name);
        }
        return count;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder; its methods run on binder threads.
        return mBinder;
    }

    /**
     * Setup order: the handler thread first, since callbacks post to it, then managers, maps and
     * listeners, the RDM manager, receivers, preferences and finally the battery drop handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Starting service");

        // The thread must be started before its looper is taken for mHandler.
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // RemoteDeviceManager is given the context before init.
        RemoteDeviceManager.getInstance(this);
        RemoteDeviceManager.init();

        mBTControllerManager = new BTControllerManager(this);
        mWifiControllerManager = new WifiControllerManager(this);
        // Copy-on-write lists let callbacks be added or removed while a notify loop walks the same
        // list.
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

        // A new version map is handled on the handler through handleUpdatedDFUMapping, and
        // firmware versions are loaded once at start.
        mDFUManager = new DFUManager(this);
        mDFUManager.registerCallback(new DFUManagerCallback() {
            @Override
            public void versionMapUpdated() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleUpdatedDFUMapping();
                    }
                });
            }
        });
        mDFUManager.updateFirmwareVersionsFromDfu();

        // RDM is set up right away; mRdmConnected then starts false and turns true only when the
        // status callback reports a connection.
        initializeRdmManager();
        mRdmConnected = new AtomicBoolean(false);
        mBTDiscoveryStarted = new AtomicBoolean(false);

        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(DEVICE_VERSION_QUERY_ACTION);
        eventFilter.addAction("amazon.intent.action.ENTERING_STR_MODE");
        eventFilter.addAction(ACTION_DFU_GET_PIDS);
        eventFilter.addAction(ACTION_DFU_NEW_VERSION_MAP);
        // Senders of these DFU actions must hold DFU_QUERY_PERMISSION.
        registerReceiver(mEventReceiver, eventFilter,
                DFU_QUERY_PERMISSION, null);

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

                // Reading preferences is posted to the handler; until it runs mDemoMode keeps the
                // false set above.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                        ConnectivityControllerService.this
                );

                boolean isUserSetupCompleted = Utils.isUserSetupComplete(
                        ConnectivityControllerService.this
                );

                // Once setup is complete demo mode is stored as false, so it applies only before
                // setup, unless enableDemoMode turns it on again.
                if (isUserSetupCompleted) {
                    pref.edit().putBoolean(DEMO_MODE_PREF_KEY, false).apply();
                }
                mDemoMode = pref.getBoolean(DEMO_MODE_PREF_KEY, true);
            }
        });

        mRemoteErrHandleManager = new RemoteErrorHandleManager(this, mRemoteErrorHandleCallback);

        // The input-profile action is added only while setup is incomplete; the A2DP and AVRCP
        // actions are always added but are handled only while setup is incomplete, as checked in
        // the receiver.
        IntentFilter connectivityEventsFilter = new IntentFilter();
        if (!Utils.isUserSetupComplete(this)) {
            connectivityEventsFilter.addAction(ACTION_CONNECTION_STATE_CHANGED);
        }
        connectivityEventsFilter.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
        connectivityEventsFilter.addAction("android.bluetooth.a2dp-sink.profile.action.CONNECTION_STATE_CHANGED");
        connectivityEventsFilter.addAction("android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED");
        connectivityEventsFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        connectivityEventsFilter.addAction("android.bluetooth.avrcp-controller.profile.action.TRACK_EVENT");

        registerReceiver(mConnectivityEventsReceiver, connectivityEventsFilter);

        // The input manager is taken from a system service that may be missing, leaving it null.
        mAmazonInputManager = (AmazonInputManager) getSystemService("amazon_input");

        mBatteryLevelDropHandlerThread = new HandlerThread(HANDLER_THREAD_BATTERY_LEVEL_DROP_NAME);
        mBatteryLevelDropHandlerThread.start();
        // The drop handler runs on its own thread so the key, RSSI and battery events it receives
        // do not wait behind the main handler.
        mBatteryLevelDropHandler = new BatteryLevelDropHandler(mBatteryLevelDropHandlerThread.getLooper(), getApplicationContext());
        mBatteryLevelDropHandler.start();

        // Listens only for the key codes that KeyCodeUtility loads for battery level drop
        // detection.
        if(mAmazonInputManager != null) {
            mAmazonInputManager.registerKeyEventListListener(this,
                    KeyCodeUtility.loadBatteryLevelDropKeyCodes(getApplicationContext()));
        }

    }

    @Override
    public void onDestroy() {
        // Receivers and listeners are removed before the managers are cleaned up, and the handler
        // thread is quit last.
        super.onDestroy();
        unregisterReceiver(mEventReceiver);

        if(mAmazonInputManager != null) {
            mAmazonInputManager.unRegisterKeyEventListListener();
        }
        // Quitting the drop thread drops any messages still queued for it.
        mBatteryLevelDropHandlerThread.quit();

        unregisterReceiver(mConnectivityEventsReceiver);
        mBTControllerManager.cleanup();
        mWifiControllerManager.cleanup();
        mLightningManager.cleanup();
        if (mRDMManager != null) {
            mRDMManager.unregisterRemoteManagerEventCallback(mRdmInfoCallback);
            mRDMManager.cleanup();
        }
        mHandlerThread.quit();
    }

    @Override
    public void onKeyEvent(final KeyEvent keyEvent) {

        // Only key-up events are passed to the drop handler, one per key press.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            mBatteryLevelDropHandler.updateKeyEvent(keyEvent);
        }
    }

    /**
     * Stores the mode, then switches every connected category-10 Bluetooth remote: IR mode 1 in
     * demo and 0 in home, plus the embedded mode request.
     */
    private void enableDemoMode(Intent intent) {
        Log.d(TAG, "Set demo mode");
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // A missing extra means demo mode.
        int demoMode = intent.getIntExtra("demo_mode_enabled", DEMO_MODE);
        if (demoMode == DEMO_MODE) {
            sharedPref.edit().putBoolean(DEMO_MODE_PREF_KEY, true).apply();
            mDemoMode = true;
        } else {
            sharedPref.edit().putBoolean(DEMO_MODE_PREF_KEY, false).apply();
            mDemoMode = false;
        }
        List<RemoteDeviceInternal> list = mBTControllerManager.getConnectedDevicesList
                (new ArrayList<>(Arrays.asList(10)));
        if (list != null && list.size() > 0) {
            for (RemoteDeviceInternal rd : list) {
                if (demoMode == DEMO_MODE) {
                    proceedIRSwitch(rd, 1);
                } else {
                    Log.i(TAG, "Calling proceedIRSwitch for device[" + rd + "] on home mode selection");
                    proceedIRSwitch(rd, 0);
                }
                proceedEmbeddedModeSwitch(rd);
            }
        } else {
            Log.e(TAG, "No connected remotes to switch");
        }
    }

    /**
     * Sends a pair state change to every client without changing the cached device.
     */
    private void sendPairCallback(RemoteDeviceInternal updateDevice, int state) {
        RemoteDevice dd  = new RemoteDevice(updateDevice);
        Log.i(TAG, "onPairStateChanged..mClientCallbacks count:" +
                mClientCallbacks.size());

        for (IConnectivityEventCallback callback : mClientCallbacks) {
            try {
                callback.onPairStateChanged(dd, state);
            } catch (RemoteException e) {
                Log.e(TAG, "Remote exception in onPairStateChanged..");
            }
        }
    }

    /**
     * Pairs a device. A classic Bluetooth device (type 1) in pair state 1 is unpaired first. An
     * A2DP-category device waits when another A2DP device is connected; any other device is paired
     * directly. Other types pair over Wi-Fi.
     */
    private boolean handleA2dpPairingRequest(RemoteDeviceInternal device, int pairedState) {

        String address = device.getAddress();

        boolean state = false;
        Log.d(TAG, "handleA2dpPairingRequest for device:" + device);
        if (BluetoothDevice.DEVICE_TYPE_CLASSIC == device.getType()) {
            // A failed unpair tells clients pair state 2 and returns false.
            if (pairedState == 1) {
                // Trigger Unpairing;
                Log.i(TAG, "Unpairing from the device [" + device + "]");
                if (!mBTControllerManager.unPairDevice(address)) {
                    Log.e(TAG, "Unpairing unsuccessful for the device [" + device + "]");
                    sendPairCallback(device, 2);
                    return false;
                }
            }
            boolean isA2dpDevice = ConnectivityManager.matchCategory(device.getCategory(),
                    new ArrayList<>(Arrays.asList(
                    12,
                    5,
                    6,
                    9)));
            if (isA2dpDevice) {
                List<RemoteDeviceInternal> connectedList =
                        mBTControllerManager.getConnectedDevicesList(
                                new ArrayList<>(Arrays.asList(
                                12,
                                5,
                                6,
                                9)));
                Log.d(TAG, "Connected a2dp count:" + connectedList.size());
                // Another connected A2DP device is disconnected first and this one parked; for
                // example pairing headphones while a speaker is connected disconnects the speaker.
                if (connectedList.size() > 0
                    && !connectedList.get(0).getAddress().equals(address)) {
                    Log.i(TAG, "handleA2dpPairingRequest..Pending connection request"
                            + " initialized");
                    setConnectionRequestDevice(device);
                    mBTControllerManager.disconnectDevice(connectedList.get(0).getAddress(), null);
                    // Returns true before pairing; the disconnect event picks up the parked
                    // device, connecting it when no pairing is active and calling this method
                    // again otherwise.
                    return true;
                } else {
                    Log.i(TAG, "handleA2dpPairingRequest..initiate pairing for device:"
                                                    + device);
                    // The pairing flag follows the manager's answer, and any parked connection is
                    // dropped.
                    state = mBTControllerManager.pairDevice(address);
                    mDeviceInPairingState.set(state);
                    setConnectionRequestDevice(null);
                }
            } else {
            Log.i(TAG, "handleA2dpPairingRequest..initiate pairing for non-a2dp device:"
                                    + device);
            state = mBTControllerManager.pairDevice(address);
            mDeviceInPairingState.set(state);
            }
            // Any failed Bluetooth pairing tells clients pair state 2; the Wi-Fi branch sends no
            // such callback.
            if (state == false) {
                    sendPairCallback(device, 2);
            }
        } else {
            // Trigger Pairing
            Log.i(TAG, "Pairing to the WiFi device [" + device + "]");
            state = mWifiControllerManager.pairDevice(address);
        }
        return state;
    }

    /**
     * Merges connected Bluetooth, Wi-Fi and Lightning devices, keeps the cached instances, and
     * returns only those whose cached state is connected.
     */
    private List<RemoteDevice> getConnectedDeviceListInternal(int type, int[] styles) {
        List<RemoteDeviceInternal> list;
        Log.d(TAG, "getConnectedDeviceList");
        List<Integer> styleList = null;
        if (styles != null && styles.length > 0) {
            styleList = new ArrayList<>();
            for (int style : styles) {
                styleList.add(style);
            }
        }

        list = mBTControllerManager.getConnectedDevicesList(styleList);
        list.addAll(mWifiControllerManager.getConnectedDevicesList(styleList));
        list.addAll(Utils.getLightningDeviceList(getApplicationContext()));

        List<RemoteDevice> retlist;
        if (list == null) {
            Log.i(TAG, "getConnectedDeviceList==null");
            retlist = null;
        } else {
            retlist = new ArrayList<>();
            for (RemoteDeviceInternal device : list) {
                String deviceAddress = device.getAddress();
                RemoteDeviceInternal rd = mRemoteDeviceMap.get(deviceAddress);
                if (rd == null) {
                    rd = device;
                    mRemoteDeviceMap.put(deviceAddress, rd);
                }
                // Filtering uses the cached state, so a device the managers list as connected but
                // whose cache has not caught up is left out.
                if (rd.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                    Log.e(TAG, "Remote device is not connected :[" + rd + "]");
                    continue;
                } else {
                    updateRemoteDetails(rd);
                    RemoteDevice d = new RemoteDevice(rd);
                    retlist.add(d);
                }
                Log.d(TAG, "Remote device not present in dd map:[" + rd + "]");
                if (DEBUG) {
                    Log.d(TAG, "getConnectedDeviceList.switching IR mode based on demoMode:"
                        + mDemoMode);
                }
                // Devices whose type equals BluetoothDevice.DEVICE_TYPE_LE, the same value 2 used
                // elsewhere for Wi-Fi, get no IR or embedded mode requests.
                if (rd.getType() != BluetoothDevice.DEVICE_TYPE_LE && !mDemoMode) {
                    Log.i(TAG, "Calling proceedIRSwitch for device[" + rd + "] on getConnectedDeviceList call");
                    proceedIRSwitch(rd, 0);
                }
                if (rd.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    Log.i(TAG, "Calling proceedEmbeddedModeSwitch for device[" + rd + "] on getConnectedDeviceList call");
                    proceedEmbeddedModeSwitch(rd);
                }
            }
            Log.d(TAG, "getConnectedDeviceList size[" + retlist.size() + "]");
        }
        return retlist;
    }

    /**
     * Forwards a media command to Bluetooth when the manager exists.
     */
    private boolean handleMediaCommand(int mediaCommand) {
           Log.d(TAG, "handleMediaCommand..mediaCommand:" + mediaCommand);
           if (mBTControllerManager != null) {
               mBTControllerManager.handleMediaEvents(mediaCommand);
           }

           return false;

    }

     /**
      * Drives connect-to-any. A connected report from a candidate ends the session; a disconnected
      * one drops it. Then the remaining candidates are tried until one connect request is
      * accepted, and if none is, the session ends and clients get a null device with state 0.
      */
     private boolean connectToAnyDeviceNext(RemoteDeviceInternal device) {
         boolean bRet = true;

         // An empty candidate map ends the session with false.
         if (mCurrentConnectAnyDeviceList.size() <= 0) {
             Log.e(TAG, "connectToAnyDeviceNext not successful as there is no device to connect");
             bRet = false;
             mConnectToAnyDeviceEnabled.set(false);
         } else {

             // A null device, for example from forceRemoteReconnect, skips the state handling and
             // goes straight to trying candidates.
             // No categories means every paired device was a candidate.
             if ((device != null) && (mConnectToAnyDeviceCategories == null
                   || mConnectToAnyDeviceCategories.isEmpty()
                   || ConnectivityManager.matchCategory(device.getCategory(),
                         mConnectToAnyDeviceCategories)))
             {
                 // Only devices that match the requested categories, or any device when none were
                 // requested, can end or shorten the session.
                 switch(device.getConnectionState()){
                  case BluetoothProfile.STATE_CONNECTED:
                      // Success clears every candidate, so later events from other devices see an
                      // empty map.
                      mCurrentConnectAnyDeviceList.clear();
                      mConnectToAnyDeviceEnabled.set(false);
                      Log.d(TAG, "Device connection successful for connectToAnyDevice"
                                                    + " rd:[" + device + "]");
                      return true;
                  case BluetoothProfile.STATE_DISCONNECTED:
                      Log.d(TAG, "Device connection unsuccessful for connectToAnyDevice"
                                                    + " rd:[" + device + "]");
                      mCurrentConnectAnyDeviceList.remove(device.getAddress());

                  default:
                      break;
                 }
             }
             Log.d(TAG, "connectToAnyDeviceNext size:" + mCurrentConnectAnyDeviceList.size());

             // Candidates are tried in the map's iteration order; the accepted one stays in the
             // map until its own disconnect report removes it.
             Iterator<Map.Entry<String, RemoteDeviceInternal>> entries =
                 mCurrentConnectAnyDeviceList.entrySet().iterator();

             if (entries != null) {
                   Map.Entry<String, RemoteDeviceInternal> entry;
                   while (entries.hasNext()) {
                           entry = entries.next();
                           if (mBTControllerManager.connectDevice(entry.getKey(), null))
                           {
                                   Log.d(TAG, "Connect request successfully processed for"
                               + " remote device [" + entry.getValue() + "]");
                               bRet = true;
                               // The session stays enabled while this connect is pending, so
                               // onConnectStateChanged keeps hiding its events from clients.
                               mConnectToAnyDeviceEnabled.set(true);
                               mDeviceInConnectingState.set(true);
                               return bRet;
                           }
                   }
             }

             // Every remaining candidate refused, so clients learn of the failure through a null
             // device.
             mConnectToAnyDeviceEnabled.set(false);
             Log.d(TAG, "ConnectToAnyDevice request failed");
             for (IConnectivityEventCallback callback : mClientCallbacks) {
                     try {
                         callback.onConnectStateChanged(null, 0);
                     } catch (RemoteException e) {
                         Log.e(TAG, "RemoteException onConnectStateChanged");
                     }
             }
             bRet = false;

         }

         return bRet;
     }

    /**
     * False when no Bluetooth manager exists.
     */
    private boolean isDeviceBluetoothDiscoverable() {
       boolean result = false;
       if (mBTControllerManager != null) {
           result = mBTControllerManager.isAdapterDiscoverable();
       }
       return result;
    }

    private boolean isBTAdapterEnabled() {
        boolean result = false;
        if (mBTControllerManager != null) {
            result = mBTControllerManager.isAdapterEnabled();
        }
        return result;
    }

    /**
     * Starts the wipe chain with a factory reset of the first connected category-10 remote;
     * handleRemoteFactoryWipeCompleted continues it.
     */
    private void handleRemoteWipeRequest() {
        Log.i(TAG, "handleRemoteWipeRequest");
        List<RemoteDeviceInternal> list = mBTControllerManager.getConnectedDevicesList
                (new ArrayList<>(Arrays.asList(10)));
        if (list != null && list.size() > 0) {
            Log.d(TAG, "Total remotes:" + list.size());
            RemoteDeviceInternal device = list.get(0);
            Log.d(TAG, "Wiping remote controller:" + device);
            remoteFactoryWipe(device.getAddress(), device.getPid(), device.getVid());
        } else {
            Log.i(TAG, "No connected remotes. Send wipe complete callback to clients");
            for (IConnectivityEventCallback callback : mClientCallbacks) {
                try {
                        callback.onRemoteWipeComplete();
                } catch (RemoteException e) {
                    Log.e(TAG, "RemoteException handleRemoteWipeRequest");
                }
            }
        }
    }

    /**
     * Queues a version query on the handler so that binder listing calls return without waiting
     * for it.
     */
    private void updateRemoteDetails(final RemoteDeviceInternal rd) {
        if (rd != null) {
            mHandler.post(new Runnable() {
            @Override
                    public void run() {
                            // No query is sent during a DFU session.
                            if (isDfuInSession()) {
                                    Log.e(TAG, "Do not update remote details when DFU session is in" +
                                            " progress");
                                    return;
                            }
                            String dsn = rd.getDSN();
                            // Only connected category-10 devices without a DSN are queried, with
                            // DFU disabled.
                            if (rd.getConnectionState() == BluetoothProfile.STATE_CONNECTED &&
                                ((dsn == null) || (dsn.isEmpty())) &&
                                (ConnectivityManager.matchCategory(rd.getCategory(),
                                 new ArrayList<>(Arrays.asList(
                                 10))))) {
                                getDeviceVersion(rd.getAddress(), rd.getPid(), rd.getVid(), false);
                            }
                    }
            });
        }
    }

    /**
     * True when the device's categories include 10.
     */
    private boolean isAmazonRemote(RemoteDeviceInternal rd) {
        return ConnectivityManager.matchCategory(rd.getCategory(),
                 new ArrayList<>(Arrays.asList(
                 10)));
    }

    /**
     * Returns the cached device for the client's address, or null for a null device, an empty
     * address or an uncached one.
     */
    private RemoteDeviceInternal getRemoteDeviceInternal(RemoteDevice device) {
        RemoteDeviceInternal rd = null;
        if (device == null) {
            Log.e(TAG, "Remote device is null");
        } else {
            String address = device.getAddress();
            if (TextUtils.isEmpty(address)){
                Log.e(TAG, "Returning  a remote device with invalid address");
            } else {
                rd  =mRemoteDeviceMap.get(address);
                if (rd == null) {
                    Log.e(TAG, "Couldn't find cached remote device with address ["
                        + ConnectivityManager.maskMACAddress(address) + "]");
                }
            }
        }
        return rd;
    }

    /**
     * TimerTask to wait for 15 seconds and check whether all remotes got connected automatically or
     * not. Take the necessary action to reconnect all unconnected remotes
     */
    private class IrFallbackTimerTask extends TimerTask {
        /**
         * Wait after the adapter is found on, before the remotes that reconnected by themselves
         * are counted.
         */
        private static final int AUTO_RECONNECT_TIME = 2 * 1000;  //2 second
        /**
         * Number of timer runs to wait for the adapter; with a 1-second period that is about 15
         * seconds.
         */
        private static final int MAX_COUNTER = 15;
        /**
         * Wait after forced reconnect requests are sent, before the final count.
         */
        private static final int FORCED_RECOONECT_TIME = 5 * 1000;  //5 second

        int counter = 0;

        /**
         * Runs on the Timer thread. The first run that finds the adapter on cancels the task, then
         * blocks for about 7 seconds while it counts, waits, forces reconnects and records
         * metrics. After the 15th run the task cancels and records a failure if the adapter is
         * still off.
         */
        @Override
        public void run() {
            if (mBTControllerManager.isAdapterEnabled()) {
                cancel();
                Log.d(TAG, "BLE STATE ON, CONTINUE");
                int noOfRemotesConnectedBeforeIR = connectedRemotes();
                int noOfRemotesConnectedAfterWait = waitForAutoReconnection();
                forceRemoteReconnect();
                int noOfRemotesConnectedAfterIR = connectedRemotes();
                emitMetricsForIrFallback(noOfRemotesConnectedBeforeIR,
                        noOfRemotesConnectedAfterWait, noOfRemotesConnectedAfterIR);
            }
            // Counting continues after a successful cancel in the same run, so success on exactly
            // the 15th run also reaches the final check, which finds the adapter on and records
            // nothing more.
            counter++;
            if (counter == MAX_COUNTER){
                cancel();
                Log.d(TAG, "Counter is completed now");
                if (!mBTControllerManager.isAdapterEnabled()) {
                    Log.e(TAG, "BLE STATE OFF even after waiting 15 seconds");
                    recordKdmMetricCounter(IR_EVENT_PROGRAM,
                            OPERATION_NAME_IR_RECEIVED_BT_CAN_NOT_TURN_ON, 1);
                }
            }
        }

        /**
         * Counts connected category-10 Bluetooth remotes.
         */
        private int connectedRemotes() {
            List<RemoteDeviceInternal> connectedRemotes =
                    mBTControllerManager.getConnectedDevicesList(
                            new ArrayList<>(Arrays.asList(
                                    10)));
            Log.d(TAG, "Connected remote size" + connectedRemotes.size());
            return connectedRemotes.size();
        }

        /**
         * Sleeps AUTO_RECONNECT_TIME on the timer thread, then counts again; an interrupt only
         * shortens the wait.
         */
        private int waitForAutoReconnection() {
           try {
                Thread.sleep(AUTO_RECONNECT_TIME);
           } catch (InterruptedException e) {
               Log.e(TAG, "Interrupted");
           }
           return connectedRemotes();
        }

        /**
         * Adds every paired, not-connected device matching the last connect-to-any categories to
         * the candidate map, starts connect-to-any with no device, then waits
         * FORCED_RECOONECT_TIME.
         */
        private void forceRemoteReconnect(){
            Log.d(TAG, "Before mCurrentConnectAnyDeviceList size:" +
                    mCurrentConnectAnyDeviceList.size());
            for (RemoteDeviceInternal rd :mBTControllerManager.getPairedDevicesList
                    (mConnectToAnyDeviceCategories)) {
                if (rd.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                        Log.d(TAG, "Adding Device mCurrentConnectAnyDeviceList : " + rd);
                        mCurrentConnectAnyDeviceList.put(rd.getAddress(),rd);
                }
            }
            Log.d(TAG, "After mCurrentConnectAnyDeviceList size:" +
                    mCurrentConnectAnyDeviceList.size());

            // A null device skips the state handling and tries the candidates straight away.
            connectToAnyDeviceNext(null);
            try {
                Thread.sleep(FORCED_RECOONECT_TIME);
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted");
            }
        }

        /**
         * With 1 remote connected before, 2 after the wait and 3 at the end, automatic is 1,
         * forced is 1 and total is 2; counts can be negative if remotes drop meanwhile.
         */
        private void emitMetricsForIrFallback(int noOfRemotesConnectedBeforeIR,
                                              int noOfRemotesConnectedAfterCheckBT,
                                              int noOfRemotesConnectedAfterIR) {
            int noOfRemotesConnectedAutomatic = noOfRemotesConnectedAfterCheckBT -
                                                noOfRemotesConnectedBeforeIR ;
            int noOfRemotesConnectedByForce = noOfRemotesConnectedAfterIR -
                                              noOfRemotesConnectedAfterCheckBT;
            int noOfRemotesConnectedDuringIR = noOfRemotesConnectedAfterIR -
                                               noOfRemotesConnectedBeforeIR;

            recordKdmMetricRemoteConnected(IR_EVENT_PROGRAM,
                                           OPERATION_NAME_REMOTE_CONNECTED,
                                           1, noOfRemotesConnectedAutomatic,
                                           noOfRemotesConnectedByForce, noOfRemotesConnectedDuringIR);
            }
    }
}
