/*
 * Bridges the Android Bluetooth stack to one registered ConnectivityEventCallback, turning
 * discovery, pairing, connection and A2DP/AVRCP playback events into callback calls, and exposing
 * commands for scanning, discoverability, pairing, connecting, media transport and device listing.
 * Most events, whether from the broadcast receiver, the settings-library BluetoothCallback or
 * handleConnectivityEvents, are posted to one HandlerThread, built into RemoteDeviceInternal
 * objects through RemoteDeviceManager, and then forwarded. The LocalBluetoothManager may arrive
 * late through mBTCallback, so discovery waits for the adapter to turn on and disconnect requests
 * are queued in mJobList until then. Proxies for A2DP source, A2DP sink and AVRCP controller are
 * kept in fields and used to correct connection state for A2DP-category devices and to answer
 * streaming queries. initialize must run before any posted event is handled, because it creates
 * the handler, and cleanup undoes it.
 */
package com.amazon.connectivitycontroller.managers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAvrcpController;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.android.bluetooth.AmazonBluetoothDevice;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.devices.RemoteBluetoothDevice;
import com.amazon.connectivitycontroller.settingslib.bluetooth.BluetoothCallback;
import com.amazon.connectivitycontroller.settingslib.bluetooth.CachedBluetoothDevice;
import com.amazon.connectivitycontroller.settingslib.bluetooth.HeadsetProfile;
import com.amazon.connectivitycontroller.settingslib.bluetooth.LocalBluetoothManager;
import com.amazon.connectivitycontroller.utility.MetricsUtility;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A BT Controller Manager.
 */

public final class BTControllerManager implements BaseControllerManager {
    private static final String TAG = BTControllerManager.class.getName();
    private static final String BROWSER_SERVICE_NAME =
            "com.android.bluetooth.a2dpsink.mbs.A2dpMediaBrowserService";
    /**
     * Substring looked for in a media session's tag; SessionChangeListener adopts the first active
     * session whose tag contains it as mMediaController.
     */
    private static final String A2DP_MBS_TAG =
            "A2dpMediaBrowserService";
    /**
     * Action string for the input profile's connection broadcast; handleConnectivityEvents
     * compares incoming actions against it and applies the same disconnect filter as the A2DP
     * branches.
     */
    private static final String ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
    private static final String BLUETOOTH_PKG_NAME = "com.android.bluetooth";
    /**
     * Boolean extra read from pairing-request broadcasts and passed to onPairingRequest as the
     * secure flag; a broadcast without it reads as false.
     */
    private static final String EXTRA_SECURE_PAIRING = "android.bluetooth.device.extra.SECURE";
    /**
     * Name that validateRemoteDeviceName rejects, along with a name equal to the device's MAC
     * address, for any device outside category 10.
     */
    private static final String DEFAULT_AMAZON_REMOTE_NAME = "Amazon Fire TV Remote";
    /**
     * The only job type a BTJob is ever given; mBTCallback acts on jobs of this type once the
     * manager becomes available.
     */
    private static final int DISCONNECT_REQUEST = 1;
    /**
     * Seconds, not milliseconds: passed to setDiscoverableTimeout and used as the fallback timer
     * in enterPairingMode, where 120 becomes 120000 ms through TimeUnit.SECONDS.toMillis.
     */
    private static final int DEFAULT_DISCOVERABLE_DURATION = 120;
    //Debugging Switches
    private static final boolean VDBG = true;
    private static final String HANDLER_THREAD_NAME = "BTControllerMgr";
    private Context mContext;
    /**
     * Thread that runs every posted event handler, the disconnect job and mCancelDiscoverableJob,
     * so these run one at a time in posting order. It is created in the constructor, started only
     * in initialize and quit by cleanup; a Java thread can be started only once, so initialize
     * can't run twice on one instance.
     */
    private HandlerThread mHandlerThread ;
    /**
     * Handler on mHandlerThread's looper; it stays null until initialize, so every path that posts
     * through it needs initialize to have run first.
     */
    private Handler mHandler;
    private boolean mPairingRequested;
    private boolean mPairingInProgress;
    /**
     * Receiver of every reported event. Set in initialize and cleared in cleanup; each posted
     * handler checks it for null before use.
     */
    private ConnectivityEventCallback mRegisteredCallback;
    /**
     * Settings-library manager, which can still be null after the constructor; mBTCallback fills
     * it in later. isAdapterEnabled guards most uses, while isAdapterDiscoverable,
     * setDeviceDiscoverability, isRemoteConnected and both isDeviceStreaming methods expect it to
     * be set already.
     */
    private LocalBluetoothManager mBTManager;
    private BluetoothAvrcpController mAvrcpController;
    private BluetoothA2dp mA2dpSourceService;
    private BluetoothA2dpSink mA2dpSinkService;
    private MediaBrowser mBrowser = null;
    /**
     * Controller of the media session that transport commands go to; replaced by
     * setCurrentMediaController and, while still null, filled from the active sessions by
     * handleMediaEvents.
     */
    private MediaController mMediaController = null;
    /**
     * Created in initialize with no overrides; it is the object setCurrentMediaController
     * registers on a controller and unregisters again when the controller changes or is cleared.
     */
    private MediaController.Callback mMediaCtrlCallback = null;
    private MediaSessionManager mSessionManager;
    /**
     * True while a discovery request waits for the adapter to turn on. startDiscovery sets it when
     * the adapter is off, the receiver clears it and starts scanning on STATE_ON, and
     * stopDiscovery clears it to cancel the wait. It is atomic because callers and the handler
     * thread both read and write it.
     */
    private AtomicBoolean mDelayedDiscovery = new AtomicBoolean(false);
    /**
     * Makes sure mEventCallback is registered with the event manager once, whichever of the
     * constructor or mBTCallback sees a manager first; compareAndSet lets only the first through.
     */
    private AtomicBoolean mEventCallbackRegistered = new AtomicBoolean(false);
    /**
     * Remembers the flag from the last startDiscovery(boolean) so the no-argument startDiscovery
     * repeats it; cleared when scanning stops or stopDiscovery runs.
     */
    private boolean mIsRemoteDiscovery = false;
    private MediaSessionManager.OnActiveSessionsChangedListener mSessionListener;
    /**
     * Work waiting for the manager. Wrapped by Collections.synchronizedList in the constructor, so
     * single adds lock the list itself and whole-list steps hold that same lock.
     */
    private List<BTJob> mJobList;
    /**
     * Registered in initialize for ACTION_FOUND and ACTION_PAIRING_REQUEST, and again by
     * startDiscovery for ACTION_STATE_CHANGED when it has to wait for the adapter.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // onReceive only hands the intent to mHandler, so the work runs on the handler thread
            // in order with the other Bluetooth callbacks instead of on the receiving thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "mBroadcastReceiver onReceive");
                    // Null intents or actions are dropped quietly, before the callback check.
                    if ((intent == null) || (intent.getAction() == null)) {
                        return;
                    }
                    if (mRegisteredCallback == null) {
                        Log.e(TAG, "mBroadcastReceiver..Can't handle new broadcast. "
                                + "Service callback not registered.");
                        return;
                    }

                    String action = intent.getAction();
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        Log.i(TAG, "Received " + BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED + "intent");
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                        BluetoothAdapter.ERROR);
                        // A STATE_ON broadcast matters only while a delayed discovery is pending.
                        // The flag is cleared before startDiscovery because that method returns
                        // early as a no-op while the flag is set. Other adapter states, and
                        // STATE_ON with nothing pending, are ignored.
                        if (state == BluetoothAdapter.STATE_ON && mDelayedDiscovery.get()) {
                            mDelayedDiscovery.set(false);
                            Log.i(TAG, "Starting discovery");
                            if (!startDiscovery()) {
                                Log.e(TAG, "Failed to start discovery after BT turned on");
                            } else {
                                // initiateDiscovery is reported only when scanning really started;
                                // on a false return the callback hears nothing here.
                                mRegisteredCallback.initiateDiscovery();
                            }
                        }

                    } else {
                        // Every other action is expected to name a device; an intent without
                        // EXTRA_DEVICE is dropped before anything is reported.
                        BluetoothDevice btDevice =
                                                intent.getParcelableExtra(BluetoothDevice.
                                                        EXTRA_DEVICE);
                        if (btDevice == null) {
                            Log.e(TAG, "Remote device doesn't exist");
                            return;
                        }
                        // -1 stands for an unknown RSSI. Only ACTION_FOUND carries EXTRA_RSSI, so
                        // a pairing request always passes -1 to RemoteDeviceManager, as does a
                        // found broadcast without the extra.
                        short rssi = -1;
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            //Get RSSI
                            rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,
                                    (short) -1);
                            Log.d(TAG, "RSSI value : " + rssi);
                        }

                        // Connection state starts from the ACL link: 2 when isConnected holds,
                        // else 0, the values getInternalConnectionState gives for connected and
                        // disconnected. Pairing state comes from getInternalPairingState. Only
                        // this call site passes an RSSI.
                        RemoteDeviceManager rdm = RemoteDeviceManager.getInstance(mContext);
                        RemoteDeviceInternal device = rdm.getRemoteDevice(btDevice,
                                getInternalPairingState(btDevice.getBondState()),
                                (isConnected(btDevice)) ? 2 : 0, rssi);
                        if (device == null) {
                            Log.e(TAG, "Remote device can't be created for discovered BT device "
                                    + "with address :["
                                    + ConnectivityManager.maskMACAddress(btDevice.getAddress())
                                    + "]");
                            return;
                        }
                        //For A2DP devices we can update the connection with A2DP profile
                        //CHECKSTYLE:OFF AvoidNestedBlocks
                        if (isA2dp(device)) {
                            // For A2DP-category devices the ACL value is replaced by whether the
                            // A2DP sink or source proxy lists the device, so a device with a live
                            // link but no A2DP connection is reported as 0.
                            device.setConnectionState(!isDeviceConnected(device) ? 0 : 2);
                        }
                        //CHECKSTYLE:ON AvoidNestedBlocks
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            if (Utils.allowDebugging()) {
                                Log.d(TAG, "New device found..device[" + device + "]");
                            }
                            // A found device is reported only when its name passes
                            // validateRemoteDeviceName. A pairing request is reported with its
                            // key, variant and secure flag.
                            if (validateRemoteDeviceName(device)) {
                                mRegisteredCallback.onDeviceAdded(device);
                            }
                        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                            // Key and variant fall back to BluetoothDevice.ERROR when the
                            // broadcast lacks them; pairing requests get no name check, unlike
                            // found devices.
                            mRegisteredCallback.onPairingRequest(device,
                                    intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY,
                                            BluetoothDevice.ERROR),
                                    intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,
                                            BluetoothDevice.ERROR),
                                    intent.getBooleanExtra(EXTRA_SECURE_PAIRING, false));
                        }

                    }
                }
            });
        }
    };

    /**
     * Keeps the A2DP source, A2DP sink and AVRCP controller proxies while their profiles are up.
     */
    private final BluetoothProfile.ServiceListener mProfileListener =
            new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dpSourceService = (BluetoothA2dp) proxy;
            } else if (profile == BluetoothProfile.A2DP_SINK) {
                mA2dpSinkService = (BluetoothA2dpSink) proxy;
            } else if (profile == BluetoothProfile.AVRCP_CONTROLLER) {
                mAvrcpController = (BluetoothAvrcpController) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Each proxy is nulled when its service goes away, so every user of these fields
            // checks for null and treats a missing proxy as not connected and not playing.
            if (profile == BluetoothProfile.A2DP) {
                mA2dpSourceService = null;
            } else if (profile == BluetoothProfile.A2DP_SINK) {
                mA2dpSinkService = null;
            } else if (profile == BluetoothProfile.AVRCP_CONTROLLER) {
                mAvrcpController = null;
            }
        }
    };

    /**
     * Receives the manager once LocalBluetoothManager has initialized. It stores it, does the same
     * setup the constructor does when a manager is available at once, and then runs queued jobs.
     */
    private LocalBluetoothManager.BluetoothManagerCallback mBTCallback =
            new LocalBluetoothManager.BluetoothManagerCallback() {
        @Override
        public void onBluetoothManagerInitialized(Context appContext,
                                                  LocalBluetoothManager localBluetoothManager) {
            Log.d(TAG, "Inside BluetoothManagerCallback..initializing BT Manager");
            mBTManager =  localBluetoothManager;

            if (mBTManager != null) {
                Log.d(TAG, "Inside BluetoothManagerCallback..initializing BT fremework");
                // The constructor may already have registered mEventCallback; compareAndSet keeps
                // it from being registered, and the discoverable timeout from being set, a second
                // time.
                if (mEventCallbackRegistered.compareAndSet(false, true)) {
                    mBTManager.getEventManager().registerCallback(mEventCallback);
                    mBTManager.getBluetoothAdapter().setDiscoverableTimeout(
                            DEFAULT_DISCOVERABLE_DURATION);
                }
                // Iterating a Collections.synchronizedList must be done while holding its lock.
                // Every queued job is taken out before the loop, whatever its type, because a
                // disconnect the adapter can't take yet is queued again. Only DISCONNECT_REQUEST
                // jobs are acted on; others are dropped.
                synchronized (mJobList) {
                    // The loop walks a copy, so disconnectDevice can add to mJobList during the
                    // loop; Java monitors are reentrant, so that add, made by the thread already
                    // holding the lock, doesn't block.
                    Iterator<BTJob> itr = new ArrayList<BTJob>(mJobList).iterator();
                    mJobList.clear();
                    while(itr.hasNext()) {
                        BTJob job = itr.next();
                        if (job.jobType == DISCONNECT_REQUEST) {
                            disconnectDevice(job.deviceAddress, null);
                        }
                    }
                }
            }
        }
    };

    /**
     * One unit of deferred work: jobType says what to do and deviceAddress names the target. Only
     * DISCONNECT_REQUEST jobs are ever created.
     */
    static class BTJob {
        int jobType;
        String deviceAddress;
    }
    // A runnable to turn discoverable mode off. This is
    // should be turned off when requested to scan if not
    // already off due to timeout.
    private final Runnable mCancelDiscoverableJob = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Discoverability timeout expired");
            // setDeviceDiscoverability(false) returns false when the adapter is no longer
            // discoverable, for example after the adapter's own timeout or stopDiscovery, yet
            // onDiscoverabilityComplete is still reported, once for each run of this job.
            setDeviceDiscoverability(false);
            if (mRegisteredCallback != null) {
                mRegisteredCallback.onDiscoverabilityComplete();
            }
        }
    };

    /**
     * Listener registered with the manager's event manager. Its handlers post to mHandler and
     * report through mRegisteredCallback; cleanup unregisters it and then nulls the field.
     */
    private BluetoothCallback mEventCallback = new BluetoothCallback() {
        @Override
        public void onBluetoothStateChanged(final int bluetoothState) {
            // Adapter state is only logged here; the STATE_ON transition that restarts a delayed
            // discovery is taken from the ACTION_STATE_CHANGED broadcast instead.
            Log.i(TAG, "onBluetoothStateChanged..bluetoothState:" + bluetoothState);
        }

        @Override
        public void onScanningStateChanged(final boolean started) {
            Log.i(TAG, "onScanningStateChanged..started:" + started);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the callback check, so the remembered flag resets even with
                    // no callback registered and the next no-argument startDiscovery runs as a
                    // plain discovery.
                    if (!started) {
                        mIsRemoteDiscovery = false;
                    }

                    if (mRegisteredCallback == null) {
                        Log.e(TAG, "Can't handle scan state changes. "
                                + "Service callback not registered.");
                        return;
                    }

                    // Scan changes seen while the adapter is off or the manager is missing are not
                    // forwarded.
                    if (!isAdapterEnabled()) {
                        Log.e(TAG, "Invalid state for onScanningStateChanged. mBTManager "
                                 + "not ready");
                        return;
                    }

                    Log.d(TAG, "onScanningStateChanged..isDiscovering:"
                            + mBTManager.getBluetoothAdapter().isDiscovering());
                    // The callback hears the transition reported by the settings library;
                    // isDiscovering above is only logged.
                    mRegisteredCallback.onScanStateChanged(started);
                }
            });
        }

        @Override
        public void onDeviceAdded(final CachedBluetoothDevice cachedDevice) {
            Log.d(TAG, "onDeviceAdded");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Devices reach the callback here by the same route as ACTION_FOUND, but with
                    // no RSSI and with the connection state taken from the cached device.
                    if (cachedDevice == null) {
                        return;
                    }
                    if (mRegisteredCallback == null) {
                        Log.e(TAG, "onDeviceAdded..Can't handle new devices. "
                                + "Service callback not registered.");
                        return;
                    }
                    Log.d(TAG, "onDeviceAdded name: "
                            + cachedDevice.getDevice().getName()
                            + " address: "
                            + ConnectivityManager.maskMACAddress(
                                    cachedDevice.getDevice().getAddress()));
                    BluetoothDevice btDevice = cachedDevice.getDevice();

                    Log.d(TAG, "Remote VID:" + AmazonBluetoothDevice.getVid(btDevice)
                            +",Remote PID:" + AmazonBluetoothDevice.getPid(btDevice)
                            + ",BondState:" + btDevice.getBondState());
                    RemoteDeviceManager rdm = RemoteDeviceManager.getInstance(mContext);
                    RemoteDeviceInternal remoteDevice = rdm.getRemoteDevice(btDevice,
                            getInternalPairingState(btDevice.getBondState()),
                            (cachedDevice.isConnected()) ? 2 : 0);
                    if (remoteDevice == null) {
                        Log.e(TAG, "ondeviceAdded..Invalid device");
                        return;
                    }
                    if (isA2dp(remoteDevice)) {
                        remoteDevice.setConnectionState(!isDeviceConnected(remoteDevice) ? 0 : 2);
                    }
                    // Only devices passing the name check are reported; for example, a device
                    // outside category 10 whose name is just its MAC address is dropped here.
                    if (validateRemoteDeviceName(remoteDevice)) {
                        Log.d(TAG, "ondeviceAdded..valid device pairing state:"
                                + getInternalPairingState(btDevice.getBondState()));
                        mRegisteredCallback.onDeviceAdded(remoteDevice);
                    }
                }
            });
        }

        @Override
        public void onDeviceDeleted(final CachedBluetoothDevice cachedDevice) {
            Log.i(TAG, "onDeviceDeleted");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRegisteredCallback == null) {
                        Log.e(TAG, "Can't handle device deleted changes. "
                                + "Service callback not registered.");
                        return;
                    }

                    if (cachedDevice == null) {
                        Log.e(TAG, "onDeviceDeleted for a null device");
                        return;
                    }

                    // Deletion is reported by address only; no RemoteDeviceInternal is built, so
                    // there is no name check or category lookup.
                    mRegisteredCallback.onDeviceDeleted(cachedDevice.getDevice().getAddress());
                }
            });
        }

        @Override
        public void onDeviceBondStateChanged(final CachedBluetoothDevice cachedDevice,
                                             final int bondState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cachedDevice == null) {
                        Log.e(TAG, "onDeviceBondStateChanged..invalid cachedevice");
                        return;
                    } else if (mRegisteredCallback == null) {
                        Log.e(TAG, "Can't handle bond state changes. "
                                + "Service callback not registered.");
                        return;
                    }

                    // The reported pairing state comes from this event's bondState argument, while
                    // the lookup below reads btDevice.getBondState() again; BOND_BONDED maps to 1,
                    // BOND_BONDING to 0 and BOND_NONE to 2.
                    int state = getInternalPairingState(bondState);
                    BluetoothDevice btDevice = cachedDevice.getDevice();
                    Log.d(TAG, "onDeviceBondStateChanged name: "
                                    + btDevice.getName() + " address: "
                                    + ConnectivityManager
                                      .maskMACAddress(btDevice.getAddress())
                                      + " bondState:" + bondState);
                    RemoteDeviceInternal remoteDevice;
                    //Unbonded device: instantiate RemoteDeviceInternal directly from the
                    //BluetoothDevice instead of going through RemoteDeviceManager.
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        remoteDevice = new RemoteDeviceInternal(btDevice.getName(),
                                btDevice.getAddress(), AmazonBluetoothDevice.getPid(btDevice),
                                AmazonBluetoothDevice.getVid(btDevice), 1, null, null, null, null,
                                2, 0);
                    } else {
                        RemoteDeviceManager rdm = RemoteDeviceManager.getInstance(mContext);
                        // Bonding and bonded devices go through RemoteDeviceManager like the other
                        // handlers, with the connection state taken from the cached device.
                        remoteDevice = rdm.getRemoteDevice(btDevice,
                                getInternalPairingState(btDevice.getBondState()),
                                (cachedDevice.isConnected()) ? 2 : 0);
                    }
                    if (remoteDevice == null) {
                        Log.e(TAG, "ondeviceAdded..Invalid device");
                        return;
                    }
                    //For A2DP devices we can update the connection with A2DP profile
                    //CHECKSTYLE:OFF AvoidNestedBlocks
                    if (isA2dp(remoteDevice)) {
                        remoteDevice.setConnectionState(!isDeviceConnected(remoteDevice) ? 0 : 2);
                    }
                    //CHECKSTYLE:ON AvoidNestedBlocks
                    Log.i(TAG, "Update HFP profile");
                    // Runs before onPairStateChanged, so a category-10 device already has the
                    // headset profile marked preferred when the callback hears of the bond;
                    // pairDevice turns that preference off only for devices outside category 10.
                    updateHfpProfile(remoteDevice);
                    // The callback gets the pairing state from the event and the device built
                    // above, after any A2DP connection correction.
                    mRegisteredCallback.onPairStateChanged(remoteDevice, state);
                }
            });
        }

        @Override
        public void onConnectionStateChanged(final CachedBluetoothDevice cachedDevice,
                                             final int state) {
            // Connection changes from the settings library are not passed to mRegisteredCallback;
            // this handler only watches for the DFU remote coming back and refreshes the headset
            // preference. Connection changes reach the callback through handleConnectivityEvents.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRegisteredCallback == null) {
                        Log.e(TAG, "Can't handle connection state changes. "
                                + "Service callback not registered.");
                        return;
                    } else if (cachedDevice == null) {
                        Log.e(TAG, "onConnectionStateChanged..invalid cachedevice");
                        // With no device to compare, a DFU in progress is judged by asking the
                        // adapter whether the stored DFU remote is connected at all; on success
                        // the metric is recorded and the stored remote cleared, so the success is
                        // counted once.
                        if (mRegisteredCallback.isDfuInProgress()) {
                            RemoteDeviceInternal currentDFURemote =
                                    mRegisteredCallback.getCurrentDFURemoteInternal();
                            if (currentDFURemote != null && isRemoteConnected(currentDFURemote)) {
                                Log.i(TAG, "DFU Success!");
                                MetricsUtility.recordKdmMetricForDfu(
                                        "Success",
                                        currentDFURemote.getPid(), currentDFURemote.getVid());
                                mRegisteredCallback.setCurrentDFURemoteInternal(null);
                            }
                        }
                        return;
                    }
                    BluetoothDevice btDevice = cachedDevice.getDevice();
                    // newState is the internal value of this event's state: STATE_CONNECTED gives
                    // 2, STATE_CONNECTING 1, STATE_DISCONNECTED 0, per getInternalConnectionState.
                    int newState = getInternalConnectionState(state);
                    Log.i(TAG, "onConnectionStateChanged..newState:" + newState);
                    RemoteDeviceManager rdm = RemoteDeviceManager.getInstance(mContext);
                    RemoteDeviceInternal remoteDevice = rdm.getRemoteDevice(btDevice,
                            getInternalPairingState(btDevice.getBondState()),
                            (cachedDevice.isConnected()) ? 2 : 0);
                    if (remoteDevice == null) {
                        Log.e(TAG, "onConnectionStateChanged..Invalid device");
                        return;
                    }

                    // Check whether this is DFU success
                    if (mRegisteredCallback.isDfuInProgress()) {
                        // DFU success here needs the stored DFU remote's address and a newState of
                        // 2; for example, a disconnect of that remote (newState 0) leaves the DFU
                        // pending.
                        RemoteDeviceInternal currentDFURemote =
                                mRegisteredCallback.getCurrentDFURemoteInternal();
                        if (currentDFURemote != null) {
                            Log.d(TAG, "onConnectionStateChanged..Current DFU remote " +
                                  currentDFURemote.toString());

                            boolean sameRemote = remoteDevice.getAddress().equals(
                                    currentDFURemote.getAddress());
                            boolean connected = (newState == 2);
                            if (sameRemote && connected) {
                                Log.i(TAG, "DFU success!");
                                MetricsUtility.recordKdmMetricForDfu(
                                        "Success", remoteDevice.getPid(),
                                        remoteDevice.getVid());
                                mRegisteredCallback.setCurrentDFURemoteInternal(null);
                            }
                        }
                    }
                    //For A2DP devices we can update the connection with A2DP profile
                    //CHECKSTYLE:OFF AvoidNestedBlocks
                    if (isA2dp(remoteDevice)) {
                        remoteDevice.setConnectionState(!isDeviceConnected(remoteDevice) ? 0 : 2);
                    }
                    //CHECKSTYLE:ON AvoidNestedBlocks
                    Log.i(TAG, "onConnectionStateChanged..device:" + remoteDevice);
                    // The headset preference is refreshed on every connection change of a
                    // category-10 device, not only on bonding.
                    updateHfpProfile(remoteDevice);
                }
            });
        }
    };

    /**
     * Builds the job list and the handler thread, which is not started yet, and asks
     * LocalBluetoothManager for an instance, passing mBTCallback for later delivery. Receivers,
     * profile proxies, session listening and the handler all wait for initialize.
     */
    public BTControllerManager(Context context) {
        String methodName = "BTControllerManager";
        Log.d(TAG, methodName + " created");
        // The application context is kept, so registrations made with it don't depend on the
        // lifetime of the component that created this object.
        mContext = context.getApplicationContext();
        // Wrapped once here; mBTCallback locks this same object while draining it.
        mJobList = Collections.synchronizedList(new ArrayList<BTJob>());
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        // When this returns a manager, event registration happens right below; when it returns
        // null, mBTManager stays null until mBTCallback supplies one.
        mBTManager =  LocalBluetoothManager.getInstance(mContext, mBTCallback);
        if (mBTManager != null) {
            if (mEventCallbackRegistered.compareAndSet(false, true)) {
                Log.d(TAG, "Initializing BT fremework based on available BT Manager");
                mBTManager.getEventManager().registerCallback(mEventCallback);
                mBTManager.getBluetoothAdapter().setDiscoverableTimeout(
                        DEFAULT_DISCOVERABLE_DURATION);
            }
        }
    }

    /**
     * Keeps mMediaCtrlCallback registered on one controller at a time. No current controller and a
     * new one: adopt and register. Both present: switch only when session tokens differ. New one
     * null: unregister and clear. Both null: nothing changes.
     */
    private void setCurrentMediaController(MediaController controller) {
        Log.d(TAG, "setCurrentMediaController");
        Handler mainHandler = new Handler(mContext.getMainLooper());
        if (mMediaController == null && controller != null) {
            Log.d(TAG, " Setting MediaController " + controller.getTag());
            mMediaController = controller;
            mMediaController.registerCallback(mMediaCtrlCallback);
        } else if (mMediaController != null && controller != null) {
            Log.d(TAG, " New MediaController..controller.getSessionToken():"
                    + controller.getSessionToken() + " ," +
                    "mMediaController.getSessionToken():" + mMediaController.getSessionToken());
            // Token equality decides a change, so a new MediaController object for the same
            // session is ignored and keeps the existing registration.
            if (!controller.getSessionToken().equals(mMediaController.getSessionToken())) {
                Log.d(TAG, " Changing MediaController " + controller.getTag());
                mMediaController.unregisterCallback(mMediaCtrlCallback);
                mMediaController = controller;
                mMediaController.registerCallback(mMediaCtrlCallback, mainHandler);
            }
        } else if (mMediaController != null && controller == null) {
            Log.d(TAG, " Clearing MediaController " + mMediaController.getTag());
            mMediaController.unregisterCallback(mMediaCtrlCallback);
            // controller is null in this branch, so the field is cleared.
            mMediaController = controller;
        }
    }

    /**
     * Sends a transport command to the current controller: 0 play, 1 pause, 2 skip to next, 3 skip
     * to previous. Returns false only when there is no controller and none can be taken; an
     * unsupported command is logged and still returns true. Needs initialize to have created
     * mSessionManager and mSessionListener.
     */
    public boolean handleMediaEvents(int command) {
        String methodName = "sendAvrcpCommand";

        Log.d(TAG, methodName + "..command:" + command);
        if (mMediaController == null) {
            Log.i(TAG, " Media Controller not ready - Grabbing existing one");
            ComponentName cn = new ComponentName(mContext.getPackageName(),
                    mSessionListener.getClass().getName());
            // With no controller yet, the first session in the active list is taken whatever its
            // tag, and it is stored without registering mMediaCtrlCallback on it.
            List<MediaController> listMC = mSessionManager.getActiveSessions(null);
            if (listMC.size() > 0) {
                Log.d(TAG, " Num Sessions " + listMC.size());
                for (int index = 0; index < listMC.size(); index++) {
                    Log.d(TAG, "Active session : " + index
                            + listMC.get(index).getPackageName()
                            + listMC.get(index).getTag());
                }
                mMediaController = listMC.get(0);
            } else {
                Log.d(TAG, " No Active Media Session to grab");
                return false;
            }

        }
        //CHECKSTYLE:OFF FallThrough
        switch (command) {
            case 0:
                mMediaController.getTransportControls().play();
                break;
            case 1:
                mMediaController.getTransportControls().pause();
                break;
            case 2:
                mMediaController.getTransportControls().skipToNext();
                break;
            case 3:
                mMediaController.getTransportControls().skipToPrevious();
                break;
            default:
                Log.d(TAG, " Unsupported Passthrough Cmd");
        }
        //CHECKSTYLE:ON FallThrough
        return true;
    }

    /**
     * Gets active-session changes on the handler thread and adopts the first controller whose tag
     * contains A2DP_MBS_TAG. If none matches, or the list is empty, the current controller is left
     * as it is.
     */
    private class SessionChangeListener implements MediaSessionManager.OnActiveSessionsChangedListener {
        @Override
        public void onActiveSessionsChanged(List<MediaController> ll) {
            if (ll == null) {
                Log.e(TAG, "Invalid media active session callback");
                return;
            }
            Log.d(TAG, " onActiveSessionsChanged : " + ll.size());
            for (int i = 0; i < ll.size(); i++) {
                Log.d(TAG, "Active session : " + i + ll.get(i).getPackageName() + ll.get(i).getTag());
            }
            for (int i = 0; i < ll.size(); i++) {
                MediaController mc = ll.get(i);
                // contains means any tag including the string matches; break keeps the earliest
                // match in list order.
                if (mc.getTag().contains(A2DP_MBS_TAG)) {
                    Log.d(TAG, "Setting media controller...controller.getTag():" + mc.getTag());
                    setCurrentMediaController(mc);
                    break;
                }
            }
        }
    }

    /**
     * Same device construction as the broadcast receiver, without RSSI. Returns null when the
     * intent has no EXTRA_DEVICE or RemoteDeviceManager can't build a device; for A2DP-category
     * devices the connection state is taken from the sink and source proxies.
     */
    private RemoteDeviceInternal getRemoteDevice (final Intent intent) {
        BluetoothDevice btDevice =
                        intent.getParcelableExtra(BluetoothDevice
                                .EXTRA_DEVICE);
        if (btDevice == null) {
            Log.e(TAG, "Remote device doesn't exist");
            return null;
        }
        RemoteDeviceManager rdm = RemoteDeviceManager.getInstance(mContext);
        RemoteDeviceInternal device = rdm.getRemoteDevice(btDevice,
                getInternalPairingState(btDevice.getBondState()),
                (isConnected(btDevice)) ? 2 : 0);
        if (device == null) {
            Log.e(TAG, "getRemoteDevice..Invalid device");
            return null;
        }

        //For A2DP devices we can update the connection with A2DP profile
        //CHECKSTYLE:OFF AvoidNestedBlocks
        if (isA2dp(device)) {
            device.setConnectionState(!isDeviceConnected(device) ? 0 : 2);
        }
        //CHECKSTYLE:ON AvoidNestedBlocks

        return device;
    }

    /**
     * Handles connection and playback broadcasts passed in by its caller; the work runs on
     * mHandler, so this returns before anything is reported. Profile connection changes go to
     * onConnectStateChanged, playback changes to onA2DPPlayingStateChanged, and ACL disconnects to
     * onConnectStateChanged with 0.
     */
    public void handleConnectivityEvents(final Intent intent) {
        String methodName = "handleConnectivityEvents";
        Log.d(TAG, methodName);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "handleConnectivityEvents onReceive");
                if ((intent == null) || (intent.getAction() == null)) {
                    Log.e(TAG, "Invalid intent");
                    return;
                }
                if (mRegisteredCallback == null) {
                    Log.e(TAG, "Can't handle connectivity event. "
                            + "Service callback not registered.");
                    return;
                }
                // The device is built before the action is known, so every action does the lookup,
                // including the AVRCP track event, which doesn't use it.
                RemoteDeviceInternal device = getRemoteDevice(intent);
                String action = intent.getAction();
                // Branches are tried in order and at most one runs; an action matching none is
                // ignored after the device lookup.
                if (ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    if (device == null) {
                        Log.e(TAG, "BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED"
                                + "..device null");
                        return;
                    }
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    int oldState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);
                    // Connection is considered to be established when the profile is connected.
                    // But a disconnection is considered to be complete only when the ACL
                    // connection is also disconnected, so we hold on to that.
                    if (state == BluetoothProfile.STATE_DISCONNECTED
                            && !(oldState == BluetoothProfile.STATE_CONNECTING
                            && state == BluetoothProfile.STATE_DISCONNECTED)
                            ) {
                        return;
                    }
                    // Traced through the filter above: CONNECTED to DISCONNECTED returns early and
                    // waits for ACTION_ACL_DISCONNECTED; CONNECTING to DISCONNECTED passes and is
                    // reported as 0; DISCONNECTED to CONNECTING gives 1, and to CONNECTED gives 2.
                    // Missing extras read as 0, STATE_DISCONNECTED, so such an intent is dropped.
                    int newState = getInternalConnectionState(state);
                    mRegisteredCallback.onConnectStateChanged(device, newState);
                } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    Log.i(TAG, "Handling A2DP profile state changed");
                    if (device == null) {
                        Log.e(TAG, "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED"
                                + "..device null");
                        return;
                    }

                    // Same disconnect filter and state mapping as the input-profile branch,
                    // applied to the A2DP source profile.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    int oldState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);
                    // Connection is considered to be established when the profile is connected.
                    // But a disconnection is considered to be complete only when the ACL
                    // connection is also disconnected, so we hold on to that.
                    if (state == BluetoothProfile.STATE_DISCONNECTED
                            && !(oldState == BluetoothProfile.STATE_CONNECTING
                            && state == BluetoothProfile.STATE_DISCONNECTED)) {
                        return;
                    }
                    Log.i(TAG, "Sending onConnectState Callback");
                    int newState = getInternalConnectionState(state);
                    mRegisteredCallback.onConnectStateChanged(device, newState);
                } else if (BluetoothA2dpSink.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    Log.i(TAG, "Handling A2DP Sink profile state changed");
                    if (device == null) {
                        Log.e(TAG, "BluetoothA2dpSink.ACTION_CONNECTION_STATE_CHANGED"
                                + "..device null");
                        return;
                    }

                    // Same filter and mapping again, for the A2DP sink profile; a failed sink
                    // connection, CONNECTING to DISCONNECTED, is reported as 0.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    int oldState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);
                    // Connection is considered to be established when the profile is connected.
                    // But a disconnection is considered to be complete only when the ACL
                    // connection is also disconnected, so we hold on to that.
                    if (state == BluetoothProfile.STATE_DISCONNECTED
                            && !(oldState == BluetoothProfile.STATE_CONNECTING
                            && state == BluetoothProfile.STATE_DISCONNECTED)) {
                        return;
                    }
                    Log.i(TAG, "Sending onConnectState Callback");
                    int newState = getInternalConnectionState(state);
                    mRegisteredCallback.onConnectStateChanged(device, newState);
                } else if ("android.bluetooth.a2dp-sink.profile.action.PLAYING_STATE_CHANGED"
                        .equals(action)) {
                    Log.i(TAG, "Handling A2DP Sink Media Playing state changed");
                    if (device == null) {
                        Log.e(TAG, "BluetoothA2dpSink.ACTION_PLAYING_STATE_CHANGED"
                                + "..device null");
                        return;
                    }
                    int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    int oldState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);

                    // Missing extras default to 0, which passes this check; only negative values
                    // are rejected.
                    if (newState < 0 || oldState < 0) {
                        // No new or old state given?
                        Log.e(TAG, "handleA2dpSinkPlayingStateChanged: error=Invalid state");

                    } else {
                        // We got some valid new state (playing or not-playing)
                        Log.i(TAG, "handleA2dpSinkPlayingStateChanged: event=" + "State changed: "
                                + oldState + " -> " + newState);
                        // 0 reports a start of playback and 1 anything else: NOT_PLAYING to
                        // PLAYING gives 0, while PLAYING to NOT_PLAYING, or a repeated PLAYING,
                        // gives 1.
                        int playingState = 1;
                        if (oldState == BluetoothA2dp.STATE_NOT_PLAYING
                                && newState == BluetoothA2dp.STATE_PLAYING) {
                            playingState = 0;
                        }
                        mRegisteredCallback.onA2DPPlayingStateChanged(device, playingState);
                    }
                }  else if ("android.bluetooth.avrcp-controller.profile.action.TRACK_EVENT"
                        .equals(action)) {
                    Log.i(TAG, "Handling BluetoothAvrcpController Track Event");
                    // The state comes from a PlaybackState extra rather than integer extras; an
                    // intent without it is dropped.
                    PlaybackState state = intent.getParcelableExtra(
                                    "android.bluetooth.avrcp-controller.profile.extra.PLAYBACK");
                    if (state == null) {
                        Log.e(TAG, "PlaybackState is null; ignoring broadcast.");
                        return;
                    }
                    int newState = state.getState();
                    Log.i(TAG, "Handling BluetoothAvrcpController Track Event..newState:" + newState);
                    // Only STATE_PLAYING gives 0; paused, stopped, buffering and every other
                    // PlaybackState value give 1.
                    int playingState = 1;
                    if (newState == PlaybackState.STATE_PLAYING) {
                        playingState = 0;
                    }
                    // The overload without a device is used, so a track event is reported even
                    // when its intent names no device.
                    mRegisteredCallback.onA2DPPlayingStateChanged(playingState);

                } else if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action)) {
                    Log.i(TAG, "Handling A2DP Media Playing state changed");
                    if (device == null) {
                        Log.e(TAG, "BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED"
                                + "..device null");
                        return;
                    }
                    // Same checks and 0/1 mapping as the sink playing-state branch, for the A2DP
                    // source profile.
                    int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    int oldState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);

                    if (newState < 0 || oldState < 0) {
                        // No new or old state given?
                        Log.e(TAG, "handleA2dpPlayingStateChanged: error=Invalid state");

                    } else {
                        // We got some valid new state (playing or not-playing)
                        Log.i(TAG, "handleA2dpPlayingStateChanged: event=" + "State changed: "
                                + oldState + " -> " + newState);
                        int playingState = 1;
                        if (oldState == BluetoothA2dp.STATE_NOT_PLAYING
                                && newState == BluetoothA2dp.STATE_PLAYING) {
                            playingState = 0;
                        }
                        mRegisteredCallback.onA2DPPlayingStateChanged(device, playingState);
                    }

                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // ACL disconnection is where a profile disconnect is finally reported: state 0
                    // goes to the callback for the device, whatever its category.
                    if (device == null) {
                        Log.e(TAG, "Bluetooth.ACTION_ACL_DISCONNECTED"
                                + "..device null");
                        return;
                    }
                    Log.i(TAG, "Handling ACTION_ACL_DISCONNECTED");
                    mRegisteredCallback.onConnectStateChanged(device, 0);
                }
            }
        });
    }

    /**
     * False when the adapter is off or missing, so startDiscovery goes on to its delayed path
     * instead of treating the adapter as busy.
     */
    private boolean isAdapterDiscovering() {
        if (!isAdapterEnabled()) {
            return false;
        }
        return mBTManager.getBluetoothAdapter().isDiscovering();
    }

    /**
     * True only in SCAN_MODE_CONNECTABLE_DISCOVERABLE; connectable-only and no-scan modes both
     * count as not discoverable.
     */
    public boolean isAdapterDiscoverable() {
        return mBTManager.getBluetoothAdapter().getScanMode()
                == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }
    /**
     * Changes the scan mode only when it would change: turning on while already discoverable, or
     * off while not discoverable, returns false and leaves the mode alone. Off means
     * SCAN_MODE_CONNECTABLE, so the adapter still accepts connections.
     */
    private boolean setDeviceDiscoverability(boolean discoverable) {
        Log.d(TAG, "setDeviceDiscoverability..discoverable:" + discoverable);
        if (discoverable) {
            if (isAdapterDiscoverable()) {
                Log.e(TAG, "setDeviceDiscoverability, event=AdapterIsAlreadyDiscoverable");
                return false;
            }
            mBTManager.getBluetoothAdapter()
                      .setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        } else {
            if (!isAdapterDiscoverable()) {
                Log.e(TAG, "setDeviceDiscoverabilityFailed, reason=AdapterIsNotDiscoverable");
                return false;
            }
            mBTManager.getBluetoothAdapter().setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        }
        return true;
    }

    /**
     * Starts the handler thread, stores the callback, registers the receiver, requests the three
     * profile proxies and starts session listening. A null callback returns false before anything
     * starts. Proxies arrive later through mProfileListener, so the fields can stay null for a
     * while after this returns.
     */
    @Override
    public boolean initialize(ConnectivityEventCallback eventRegCallback) {
        Log.i(TAG, "initialize()");
        if (eventRegCallback == null) {
            Log.e(TAG, "initialize..callback do not exist");
            return false;
        }
        // start has to come before getLooper, which waits until the thread's looper exists.
        mHandlerThread.start();
        // The handler must exist before the receiver and session listener are registered below,
        // since both deliver their work to it.
        mHandler = new Handler (mHandlerThread.getLooper());
        mRegisteredCallback = eventRegCallback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Only ACTION_FOUND and ACTION_PAIRING_REQUEST are registered at start-up.
        // ACTION_STATE_CHANGED is added later by startDiscovery when the adapter is off.
        mContext.registerReceiver(mBroadcastReceiver, filter);
        // With no default adapter no proxies are requested; every proxy user already treats a null
        // proxy as absent.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
            adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP_SINK);
            adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.AVRCP_CONTROLLER);
        }
        mSessionManager = (MediaSessionManager) mContext.getSystemService(
                Context.MEDIA_SESSION_SERVICE);
        mSessionListener = new SessionChangeListener();
        // An anonymous subclass with no overrides; it exists so one callback object can be
        // registered and later unregistered.
        mMediaCtrlCallback = new MediaController.Callback() { };
        // Passing mHandler makes session changes arrive on the handler thread, in order with the
        // other events.
        mSessionManager.addOnActiveSessionsChangedListener(mSessionListener, null, mHandler);
        return true;
    }

    /**
     * Undoes initialize: stops event delivery, drops the media controller, closes the proxies and
     * quits the handler thread. Returns true in every case.
     */
    @Override
    public boolean cleanup() {
        Log.i(TAG, "cleanup");
        // The callback is cleared first. A handler job still running then logs and returns
        // instead of calling into the callback; queued ones are dropped when the thread quits.
        mRegisteredCallback = null;
        mContext.unregisterReceiver(mBroadcastReceiver);
        if (mBTManager != null) {
              mBTManager.getEventManager().unregisterCallback(mEventCallback);
        }
        mEventCallback = null;
        mSessionManager.removeOnActiveSessionsChangedListener(mSessionListener);
        // Passing null takes the clearing branch, which unregisters mMediaCtrlCallback from the
        // current controller, if there is one.
        setCurrentMediaController(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpSourceService);
            adapter.closeProfileProxy(BluetoothProfile.A2DP_SINK, mA2dpSinkService);
            adapter.closeProfileProxy(BluetoothProfile.AVRCP_CONTROLLER, mAvrcpController);
        }
        // Quitting the looper discards messages still queued, including a pending
        // mCancelDiscoverableJob.
        mHandlerThread.quit();
        return true;
    }

    /**
     * Used on the delayed path once the adapter turns on; it reuses mIsRemoteDiscovery, so the
     * original request's flag carries over unless a scan stop cleared it meanwhile.
     */
    @Override
    public boolean startDiscovery() {
        Log.i(TAG, "Enter startDiscovery()");
        return startDiscovery(mIsRemoteDiscovery);
    }

    /**
     * Returns false when already discovering; true with no action when a delayed start is pending;
     * false when the adapter is off, after arming a delayed start; false with no manager; true
     * once scanning starts. Non-bonded cached devices are cleared first, so devices from earlier
     * scans must be found again.
     */
    public boolean startDiscovery(boolean remoteDiscovery) {
        Log.i(TAG, "Enter startDiscovery for remore devices..remoteDiscovery:" + remoteDiscovery);
        if (isAdapterDiscovering()) {
            Log.e(TAG, "Adapter already discovering. No-op");
            return false;
        } else if (mDelayedDiscovery.get()) {
            Log.i(TAG, "Adapter is delayed discovery. No-op");
            return true;
        }
        // Stored even when the adapter is off, so the delayed start reuses it.
        mIsRemoteDiscovery = remoteDiscovery;
        if (mBTManager != null) {
            mBTManager.getCachedDeviceManager().clearNonBondedDevices();
            if (isAdapterEnabled()) {
                // be explicit about allowing unfiltered scanning here.
                mBTManager.getBluetoothAdapter().startScanning(true);
            } else {
                Log.i(TAG, "BT not ready yet");
                // Registering the receiver again adds the adapter-state action, so STATE_ON can
                // start the scan through the receiver. A false return here still leaves a scan
                // pending.
                mContext.registerReceiver(mBroadcastReceiver,
                                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                mDelayedDiscovery.set(true);
                return false;
            }
        } else {
            Log.e(TAG, "startDiscovery() failed");
            return false;
        }
        return true;
    }

    /**
     * Makes the adapter discoverable and schedules mCancelDiscoverableJob on the handler thread.
     * Returns false, scheduling nothing, when the adapter is already discoverable. The adapter
     * also keeps its own discoverable timeout, set to 120 seconds at setup.
     */
    @Override
    public boolean enterPairingMode(int duration) {
        Log.i(TAG, "Enter enterPairingMode()");
        if (setDeviceDiscoverability(true)) {
            Log.d(TAG, "enterPairingModeSuccess, event=DeviceIsDiscoverable");
            // schedule turning discoverability off after the timeout
            int timeoutSeconds = duration;
            // Zero or negative durations fall back to 120 seconds: duration 30 schedules the job
            // after 30000 ms, duration 0 after 120000 ms.
            if (duration <= 0) {
                timeoutSeconds = DEFAULT_DISCOVERABLE_DURATION;
            }
            // The same Runnable instance is posted each time, which is what lets exitPairingMode
            // remove it.
            mHandler.postDelayed(mCancelDiscoverableJob, TimeUnit.SECONDS.toMillis(timeoutSeconds));
            return true;
        }
        return false;
    }

    /**
     * Cancels a pending delayed start and the remembered flag, stops the scan and leaves the
     * adapter connectable but not discoverable. A scheduled mCancelDiscoverableJob stays queued;
     * when it runs it finds the adapter not discoverable and only reports
     * onDiscoverabilityComplete.
     */
    @Override
    public boolean stopDiscovery() {
        Log.i(TAG, "Enter stopScanning()");
        mDelayedDiscovery.set(false);
        mIsRemoteDiscovery = false;
        if (mBTManager != null) {
            // cancelDiscovery is called even when nothing is scanning, and the scan mode is set to
            // connectable whatever it was.
            mBTManager.getBluetoothAdapter().cancelDiscovery();
            // set scan mode to NON-Discoverable and connectable
            mBTManager.getBluetoothAdapter().setScanMode(
                            BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        } else {
            Log.e(TAG, "stopScanning(() failed");
            return false;
        }
        return true;
    }

    @Override
    public boolean exitPairingMode() {
        Log.i(TAG, "Enter exitPairingMode()");
        // turn discoverability off right away
        mHandler.removeCallbacks(mCancelDiscoverableJob);
        // Removing first and then posting ends discoverability right away on the handler thread,
        // and the enterPairingMode timer can't fire afterwards. Completion is reported even if the
        // adapter wasn't discoverable.
        mHandler.post(mCancelDiscoverableJob);
        return true;
    }

    /**
     * Connects only devices the cached device manager knows and that are bonded; an unknown or
     * unbonded address returns false without a connection attempt.
     */
    @Override
    public boolean connectDevice(String deviceAddress, String profile) {
        Log.i(TAG, "Enter connectDevice() for device address "
                + ConnectivityManager.maskMACAddress(deviceAddress));
        if (!isAdapterEnabled()) {
            Log.e(TAG, "connectDevice not successful. BTManager not ready.");
            return false;
        }
        BluetoothDevice remoteBtDevice  = mBTManager.getBluetoothAdapter()
                .getRemoteDevice(deviceAddress);
        if (remoteBtDevice != null) {
            CachedBluetoothDevice device = mBTManager.getCachedDeviceManager()
                    .findDevice(remoteBtDevice);
            if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.i(TAG, "connectDevice; Sending connection request");
                // true means the request was sent, not that the link is up; the outcome arrives
                // later as connection events.
                device.connect(true);
                return true;
            }
        }
        Log.e(TAG, "connectDevice not successful");
        return false;
    }

    /**
     * Returns false only for a null or empty address. With the adapter off the request is queued
     * as a BTJob for mBTCallback; otherwise it runs on the handler thread. Either way true means
     * accepted, not done.
     */
    @Override
    public boolean disconnectDevice(final String address, String profile) {
        Log.i(TAG, "Enter disconnectDevice() for device address "
                + ConnectivityManager.maskMACAddress(address));
        boolean retValue = true;
        if (address == null || address.length() <=  0) {
            Log.e(TAG, "disconnectDevice..Invalid address");
            retValue = false;
        } else {
            if (!isAdapterEnabled()) {
                Log.d(TAG, "disconnectDevice not successful. BTManager not ready.");
                // Queued jobs are not merged: two requests for one address lead to two disconnect
                // calls later.
                BTJob job = new BTJob();
                job.deviceAddress = address;
                job.jobType = DISCONNECT_REQUEST;
                mJobList.add(job);
            } else {
                // mBTManager is read again on the handler thread, and a device record missing now
                // can be created there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothDevice device = mBTManager.getBluetoothAdapter()
                                .getRemoteDevice(address);
                        CachedBluetoothDevice cd = mBTManager.getCachedDeviceManager()
                                .findDevice(device);
                        if (cd == null) {
                            Log.i(TAG, "disconnectDevice, event=NoRecordOfDevice, msg=CreatingOne");
                            // A device not in the cache is added so there is a
                            // CachedBluetoothDevice to disconnect; if the second lookup still
                            // fails, the request ends with only a log.
                            mBTManager.getCachedDeviceManager().addDevice(mBTManager
                                            .getBluetoothAdapter(),
                                    mBTManager.getProfileManager(),
                                    device);
                            cd = mBTManager.getCachedDeviceManager().findDevice(device);
                            if (cd == null) {
                                Log.e(TAG, "disconnectDeviceError, reason=StillNoRecordOfDevice");
                                return;
                            }
                        }
                        if (cd != null) {
                            Log.i(TAG, "disconnectDevice() calling disconnect");
                            cd.disconnect();
                        }
                    }
                });
                Log.d(TAG, "disconnectDevice getting processed");
            }
        }
        return retValue;
    }

    /**
     * Makes sure the device has a cached record, sets the headset preference, then starts pairing.
     * false when the adapter is off, no cached record can be made, or startPairing refuses; true
     * only means pairing began, with the outcome arriving as a bond-state change.
     */
    @Override
    public boolean pairDevice(String deviceAddress) {
        Log.i(TAG, "Enter pairDevice() for device address "
                + ConnectivityManager.maskMACAddress(deviceAddress));
        if (!isAdapterEnabled()) {
            Log.e(TAG, "pairDevice not successful. BTManager not ready.");
            return false;
        }
        BluetoothDevice device  = mBTManager.getBluetoothAdapter()
                                             .getRemoteDevice(deviceAddress);
        // Same create-then-find pattern as the disconnect job; a second failed lookup ends the
        // call with false.
        CachedBluetoothDevice cd = mBTManager.getCachedDeviceManager().findDevice(device);
        if (cd == null) {
             Log.i(TAG, "pairDevice, event=NoRecordOfDevice, msg=CreatingOne");
             mBTManager.getCachedDeviceManager().addDevice(mBTManager.getBluetoothAdapter(),
                                                           mBTManager.getProfileManager(),
                                                           device);
             cd = mBTManager.getCachedDeviceManager().findDevice(device);
             if (cd == null) {
                 Log.e(TAG, "pairDeviceError, reason=StillNoRecordOfDevice");
                 return false;
             }
        }

        //Disable HFP Profile if HFP profile is not supported
        if (!ConnectivityManager.matchCategory(
                        RemoteDeviceManager.getType(device),
                        new ArrayList<Integer>(Arrays.asList(10)))) {
            // Devices outside category 10 get the headset profile marked not preferred before
            // bonding; category-10 devices are left alone here and are marked preferred by
            // updateHfpProfile on later bond or connection changes.
            HeadsetProfile hfpProfile =
                     mBTManager.getProfileManager().getHeadsetProfile();
            if (hfpProfile != null) {
                Log.i(TAG, "Disabling HeadsetProfile for device address: ["
                        + ConnectivityManager.maskMACAddress(device.getAddress())
                        + "] + pid: [" +
                        AmazonBluetoothDevice.getPid(device) + "], Vid: ["
                        + AmazonBluetoothDevice.getVid(device) + "]");
                hfpProfile.setPreferred(device, false);
            }
        }
        boolean result = cd.startPairing();
        if (!result) {
            Log.e(TAG, "pairDeviceFailed, reason=AdapterFailedPairing");
            return false;
        }
        Log.i(TAG, "Pairing request successful for remote device with address: "
                + ConnectivityManager.maskMACAddress(deviceAddress));
        return true;
    }

    /**
     * A cached device is unpaired through the settings library and counted as success at once;
     * otherwise removeBond is called on the BluetoothDevice and its result returned. The adapter
     * must be on.
     */
    @Override
    public boolean unPairDevice(String deviceAddress) {
        Log.i(TAG, "Enter unPairDevice() for device with address "
                + ConnectivityManager.maskMACAddress(deviceAddress));
        if (!isAdapterEnabled()) {
            Log.e(TAG, "unPairDevice not successful. BTManager not ready.");
            return false;
        }
        boolean result = false;
        BluetoothDevice device = mBTManager.getBluetoothAdapter().getRemoteDevice(deviceAddress);
        if (device == null) {
            Log.e(TAG, "Unpairing failed. BT Device do not exist for the address:["
                   + ConnectivityManager.maskMACAddress(deviceAddress) + "]");
            return result;
        }

        CachedBluetoothDevice cd = mBTManager.getCachedDeviceManager().findDevice(device);
        // The result of unpair isn't read, so true here only means the request was issued.
        if (cd != null) {
            cd.unpair();
            Log.i(TAG, "device unpairing");
            result = true;
        } else {
            Log.i(TAG, "Removing bond");
            result = device.removeBond();
        }
        return result;
    }

    /**
     * Builds RemoteDeviceInternal objects for connected devices in the given categories.
     * Candidates are gathered into one set, checked for an ACL link, filtered by category, and,
     * for A2DP-category devices, confirmed through the proxies. An adapter that is off gives an
     * empty list.
     */
    @Override
    public List<RemoteDeviceInternal> getConnectedDevicesList(List<Integer> categories) {
        Log.i(TAG, "getConnectedDevicesList..new");
        List<RemoteDeviceInternal> rdlist = new ArrayList<RemoteDeviceInternal>();
        if (!isAdapterEnabled()) {
            Log.e(TAG, "getConnectedDevicesList not successful. BTManager not ready");
            return rdlist;
        }
        // A HashSet drops devices that appear both bonded and in a proxy's connected list, since
        // BluetoothDevice equality is by address.
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        // Sink-connected devices are added only when category 12 or 5 is requested and the sink
        // proxy is up; source-connected devices need category 6 and the source proxy.
        if ((ConnectivityManager.matchCategory(categories, 12) ||
             ConnectivityManager.matchCategory(categories, 5))
                && (mA2dpSinkService != null)) {
            addDeviceToList (devices, mA2dpSinkService.getConnectedDevices());
        }

        if (ConnectivityManager.matchCategory(categories, 6)) {
            if (mA2dpSourceService != null) {
                addDeviceToList (devices, mA2dpSourceService.getConnectedDevices());
            }
        }
        // Bonded devices are added whatever the categories, so the category filter below is what
        // removes unrequested ones.
        addDeviceToList (devices, mBTManager.getBluetoothAdapter().getBondedDevices());

        for (BluetoothDevice btDevice: devices) {
            // The ACL check comes first, so a profile-listed device with no live link is skipped
            // before any category lookup.
            if (!isConnected(btDevice)) {
                Log.d(TAG, "getConnectedDevicesList..not connected:" + btDevice.getAddress());
                continue;
            } else {
                Log.d(TAG, "getConnectedDevicesList..connected:" + btDevice.getAddress()
                        + ", category:"
                        + Arrays.toString(RemoteDeviceManager.getType(btDevice).toArray()));
            }

            //CHECKSTYLE:OFF AvoidNestedBlocks
            if (categories != null && categories.size() > 0) {
                if (!ConnectivityManager.matchCategory(RemoteDeviceManager.getType(btDevice),
                        categories)) {
                    continue;
                }
            }
            //CHECKSTYLE:ON AvoidNestedBlocks
            RemoteDeviceManager rdm = RemoteDeviceManager.getInstance(mContext);
            // State 2 is passed because only ACL-connected devices reach here; A2DP-category
            // devices have it recomputed below.
            RemoteDeviceInternal remoteDevice = rdm.getRemoteDevice(btDevice,
                    getInternalPairingState(btDevice.getBondState()),
                    2);
            if (remoteDevice == null) {
                Log.e(TAG, "RemoteDeviceInternal is null for MAC:" + btDevice.getAddress());
                continue;
            }
            //For A2DP devices we can update the connection with A2DP profile
            //CHECKSTYLE:OFF AvoidNestedBlocks
            if (isA2dp(remoteDevice)) {
                // For example, an A2DP-category device with an ACL link but absent from both
                // proxies' connected lists is set to 0 and left out.
                remoteDevice.setConnectionState(
                        isDeviceConnected(remoteDevice) ? 2 : 0);
            }
            //CHECKSTYLE:ON AvoidNestedBlocks
            if (remoteDevice.getConnectionState() == 2) {
                // Only devices still at 2 after the A2DP correction are returned.
                Log.d(TAG, "getConnectedDevicesList..adding device:" + remoteDevice);
                rdlist.add(remoteDevice);
            }
        }
        Log.i(TAG, "getConnectedDevicesList: " + rdlist.size());
        return rdlist;
    }

    /**
     * Both overloads copy each device into the target set; null or empty input adds nothing. This
     * one takes bonded devices, the List one a proxy's connected devices.
     */
    private void addDeviceToList(Set<BluetoothDevice> list,
            Set<BluetoothDevice> devices) {
        if (devices == null || devices.size() <= 0) {
            Log.d(TAG, "Nothing to add");
            return;
        }
        for (BluetoothDevice device: devices) {
            Log.d(TAG, "addDeviceToList..adding device with address:"
                        + device.getAddress());
            list.add(device);
        }
        Log.d(TAG, "Adding device to the list..final size:" + list.size());
    }

    private void addDeviceToList(Set<BluetoothDevice> list,
            List<BluetoothDevice> devices) {
        if (devices == null || devices.size() <= 0) {
            Log.d(TAG, "Nothing to add");
            return;
        }
        for (BluetoothDevice device: devices) {
            Log.d(TAG, "addDeviceToList1..adding device with address:"
                        + device.getAddress());
            list.add(device);
        }
        Log.d(TAG, "Adding device to the list..final size:" + list.size());
    }

    /**
     * Lists bonded devices in the requested categories, each with state 2 or 0 from its ACL link;
     * unlike getConnectedDevicesList, no A2DP proxy correction is applied. Null or empty
     * categories means no category filter.
     */
    @Override
    public List<RemoteDeviceInternal> getPairedDevicesList(List<Integer> categories) {
        Log.i(TAG, "getPairedDevicesList");
        if (Utils.allowDebugging()) {
            Log.d(TAG, "getPairedDevicesList");
        }
        List<RemoteDeviceInternal> rdlist = new ArrayList<RemoteDeviceInternal>();
        if (!isAdapterEnabled()) {
            Log.e(TAG, "getPairedDevicesList not successful. BTManager not ready");
            return rdlist;
        }
        Set<BluetoothDevice> discoveredDevices =
                mBTManager.getBluetoothAdapter().getBondedDevices();
        for (BluetoothDevice btDevice: discoveredDevices) {
            if (Utils.allowDebugging()) {
                Log.d(TAG, "getPairedDevicesList..device address:"
                    + ConnectivityManager.maskMACAddress(
                            btDevice.getAddress())+",bond state:"
                            + btDevice.getBondState());
            }
            // Only devices still reporting BOND_BONDED are listed.
            if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                //CHECKSTYLE:OFF AvoidNestedBlocks
                if (categories != null && categories.size() > 0) {
                    if (!ConnectivityManager.matchCategory(RemoteDeviceManager.getType(btDevice), categories)) {
                        continue;
                    }
                }
                //CHECKSTYLE:ON AvoidNestedBlocks
                RemoteDeviceManager rdm = RemoteDeviceManager.getInstance(mContext);
                RemoteDeviceInternal remoteDevice = rdm.getRemoteDevice(btDevice,
                            getInternalPairingState(btDevice.getBondState()),
                            (isConnected(btDevice)) ? 2 : 0);
                if (remoteDevice == null) {
                    Log.e(TAG, "RemoteDeviceInternal is null for MAC:" + btDevice.getAddress());
                    continue;
                }
                rdlist.add(remoteDevice);
            }
        }
        Log.i(TAG, "getPairedDevicesList..rdlist size:" + rdlist.size());
        return rdlist;
    }

    /**
     * Like getConnectedDevicesList but returns addresses, and the source proxy's connected list
     * isn't added to the candidates; source-connected devices still appear when they are bonded.
     */
    @Override
    public List<String> getConnectedDevicesAddressList(List<Integer> categories) {
        Log.i(TAG, "getConnectedDevicesAddressList..new");
        List<String> rdlist = new ArrayList<String>();
        if (!isAdapterEnabled()) {
            Log.e(TAG, "getConnectedDevicesAddressList not successful. BTManager not ready");
            return rdlist;
        }
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        if ((ConnectivityManager.matchCategory(categories, 12) ||
             ConnectivityManager.matchCategory(categories, 5))
                && mA2dpSinkService != null) {
            addDeviceToList (devices, mA2dpSinkService.getConnectedDevices());
        }

        addDeviceToList (devices,  mBTManager.getBluetoothAdapter().getBondedDevices());

        for (BluetoothDevice btDevice: devices) {
            if (!isConnected(btDevice)) {
                Log.d(TAG, "getConnectedDevicesList..not connected:" + btDevice.getAddress());
                continue;
            } else {
                Log.d(TAG, "getConnectedDevicesList..connected:" + btDevice.getAddress()
                        + ", category:"
                        + Arrays.toString(RemoteDeviceManager.getType(btDevice).toArray()));
            }
            // Fetched once and used both for the category filter and for the A2DP test.
            List<Integer> category = RemoteDeviceManager.getType(btDevice);
            //CHECKSTYLE:OFF AvoidNestedBlocks
            if (categories != null && categories.size() > 0) {
                if (!ConnectivityManager.matchCategory(category, categories)) {
                    continue;
                }
            }
            //CHECKSTYLE:ON AvoidNestedBlocks
            if (isA2dp(category) && isDeviceConnected(btDevice.getAddress(), category)) {
                // An A2DP-category device connected through a proxy is added and skips the general
                // check; any other device here has already passed isConnected, so the next check
                // adds it.
                rdlist.add(btDevice.getAddress());
                continue;
            }
            if (isConnected(btDevice)) {
                rdlist.add(btDevice.getAddress());
            }
        }
        Log.i(TAG, "getConnectedDevicesAddressList :" + rdlist.size());
        return rdlist;
    }

    /**
     * Addresses of bonded devices passing the same bond and category checks as
     * getPairedDevicesList, with no RemoteDeviceManager lookup, so no device is skipped for
     * failing to build.
     */
    @Override
    public List<String> getPairedDevicesAddressList(List<Integer> categories) {
        List<String> rdlist = new ArrayList<String>();
        if (!isAdapterEnabled()) {
            Log.e(TAG, "getPairedDevicesAddressList not successful. BTManager not ready");
            return rdlist;
        }
        Set<BluetoothDevice> discoveredDevices = mBTManager.getBluetoothAdapter()
                                                                    .getBondedDevices();
        for (BluetoothDevice btDevice: discoveredDevices) {
            if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                //CHECKSTYLE:OFF AvoidNestedBlocks
                if (categories != null && categories.size() > 0) {
                    if (!ConnectivityManager.matchCategory(RemoteDeviceManager.getType(btDevice), categories)) {
                        continue;
                    }
                }
                //CHECKSTYLE:ON AvoidNestedBlocks
                rdlist.add(btDevice.getAddress());
            }
        }
        Log.i(TAG, "getPairedDevicesAddressList : " + rdlist.size());
        return rdlist;
    }

    /**
     * Connection here is BluetoothDevice.isConnected, the ACL link, whatever the profile.
     */
    private boolean isConnected(BluetoothDevice btDevice) {
        return btDevice.isConnected();
    }

    /**
     * Asks the adapter by address instead of using the RemoteDeviceInternal's stored state; the
     * DFU check without a device relies on this live answer.
     */
    public boolean isRemoteConnected(RemoteDeviceInternal remoteDevice) {
        BluetoothDevice bluetoothDevice = mBTManager.
                                            getBluetoothAdapter().
                                            getRemoteDevice(remoteDevice.getAddress());
        return isConnected(bluetoothDevice);
    }

    /**
     *
     * Checks whether remote device is amazon's remote. If not it shouldn't
     * have name same as its MAC address and remote name should be non-amazon remote
     *
     */
    private boolean validateRemoteDeviceName(RemoteDeviceInternal remoteDevice) {
        String deviceName = remoteDevice.getName();

        // Category-10 devices always pass. Any other device fails when its name equals its own
        // address or equals the default remote name constant.
        if (!ConnectivityManager.matchCategory(remoteDevice.getCategory(),
                new ArrayList<Integer>(Arrays.asList(10)))
                && (deviceName.equals(remoteDevice.getAddress())
                || DEFAULT_AMAZON_REMOTE_NAME.equals(deviceName))
                ) {
            Log.e(TAG, "Ignoring remote with invalid name as this is not a amazon remote");
            return false;
        }
        return true;
    }

    /**
     *
     * Updates HFP Profile support for a remote device.
     *
     */
    private void updateHfpProfile (RemoteDeviceInternal remoteDevice) {
        // Only category-10 devices are touched, and only to mark the headset profile preferred;
        // nothing here turns the preference off.
        if (!isAdapterEnabled()) {
            Log.e(TAG, "updateHfpProfile failed. mBTManager not ready");
            return;
        }
        if (!ConnectivityManager.matchCategory(remoteDevice.getCategory(),
                new ArrayList<Integer>(Arrays.asList(10)))) {
            return;
        }
        HeadsetProfile hfpProfile =
                mBTManager.getProfileManager().getHeadsetProfile();
        if (hfpProfile == null) {
            return;
        }
        if (Utils.allowDebugging()){
            Log.d(TAG, "Enable HeadsetProfile for device:" + remoteDevice);
        }
        // The cast expects getDevice to return a RemoteBluetoothDevice; a device with no
        // underlying BluetoothDevice is left unchanged.
        RemoteBluetoothDevice remoteBluetoothDevice =
                (RemoteBluetoothDevice) remoteDevice.getDevice();
        if (remoteBluetoothDevice != null
                && remoteBluetoothDevice.getDevice() != null) {
            hfpProfile.setPreferred(remoteBluetoothDevice.getDevice(), true);
        }
    }

    /**
     *
     * Passes the user's pairing response (PIN or confirmation) to the remote device.
     *
     */
    public void devicePairingConfirmation(String name, String address,
                                               int pairingKey, int type,
                                               boolean secured,
                                               String value, boolean confirm) {
        // Types 0 and 5 set a PIN from value's bytes in the platform default charset; types 2 and
        // 3 accept or reject with confirm; any other type is ignored. Nothing is returned, so
        // failures go unreported. The adapter must be on.
        Log.d(TAG, "devicePairingConfirmation..name:" + name + ",address:"
                + ConnectivityManager.maskMACAddress(address) + ",type:" + type);
        if (!isAdapterEnabled()) {
            Log.e(TAG, "devicePairingConfirmation failed. mBTManager not ready");
            return;
        }
        BluetoothDevice device = mBTManager.getBluetoothAdapter().getRemoteDevice(address);
        switch (type) {
            case 0:
            case 5:
                device.setPin(value.getBytes());
                break;

            case 2:
            case 3:
                device.setPairingConfirmation(confirm);
                break;

            default:
                break;
        }
    }

    /**
     * BOND_NONE gives 2, BOND_BONDING 0, BOND_BONDED 1, anything else -1.
     */
    private int getInternalPairingState(int bondState) {
        int state;
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                state = 2;
                break;
            case BluetoothDevice.BOND_BONDING:
                state = 0;
                break;
            case BluetoothDevice.BOND_BONDED:
                state = 1;
                break;
            default:
                state = -1;
        }
        return state;
    }

    /**
     * STATE_DISCONNECTED gives 0, STATE_CONNECTING 1, STATE_CONNECTED 2, STATE_DISCONNECTING 3,
     * anything else -1; the 0 and 2 written as literals elsewhere in this class match these.
     */
    private int getInternalConnectionState(int state) {
        int newState;
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                newState = 0;
                break;

            case BluetoothProfile.STATE_CONNECTING:
                newState = 1;
                break;

            case BluetoothProfile.STATE_CONNECTED:
                newState = 2;
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                newState = 3;
                break;
            default:
                return -1;
        }
        return newState;
    }

    /**
     * Returns false, not an exception, when the manager or its adapter is missing, which is why
     * most public methods call this before using mBTManager.
     */
    public boolean isAdapterEnabled() {
        return (mBTManager != null
                && mBTManager.getBluetoothAdapter() != null) ?
                        mBTManager.getBluetoothAdapter().isEnabled() : false;
    }

    /**
     * True as soon as any bonded device is playing on the A2DP source proxy or playing audio on
     * the sink proxy; no bonded devices, or no proxies, give false.
     */
    public boolean isDeviceStreaming() {
        //CHECKSTYLE:OFF AvoidNestedBlocks
        boolean state = false;
        Set<BluetoothDevice> list = mBTManager.getBluetoothAdapter().getBondedDevices();
        if (list != null && list.size() > 0) {
            Iterator <BluetoothDevice> itr = list.iterator();
            BluetoothDevice bluetoothDevice;
            while(itr.hasNext()) {
                bluetoothDevice = itr.next();
                if ((mA2dpSourceService != null
                        && mA2dpSourceService.isA2dpPlaying(bluetoothDevice))
                        || (mA2dpSinkService != null
                        && mA2dpSinkService.isAudioPlaying(bluetoothDevice))
                        ) {
                    Log.d(TAG, "Host device streaming");
                    return true;
                }
            }
        } else {
            Log.e(TAG, "isDeviceStreaming..no connected device present");
            return state;
        }

        Log.d(TAG, "Host device not streaming");
        return state;
        //CHECKSTYLE:ON AvoidNestedBlocks
    }

    /**
     * Single-device form of the streaming check; a malformed address makes
     * BluetoothAdapter.getRemoteDevice throw IllegalArgumentException.
     */
    public boolean isDeviceStreaming(String address) {
        boolean state = false;
        BluetoothDevice bluetoothDevice = mBTManager.getBluetoothAdapter().getRemoteDevice(address);
        if (bluetoothDevice == null) {
            Log.e(TAG, "isDeviceStreaming ... device not present");
            return state;
        }
        // Either proxy reporting the device is enough, so a device in both roles needs only one.
        state = ((mA2dpSourceService != null
                    && mA2dpSourceService.isA2dpPlaying(bluetoothDevice))
                    || (mA2dpSinkService != null
                    && mA2dpSinkService.isAudioPlaying(bluetoothDevice))
                ) ? true : false;
        Log.d(TAG, "isDeviceStreaming for device [" + address + "]:" + state);
        return state;
    }

    /**
     * Returns true if remote devices supports any of the A2DP Profiles
     */
    private boolean isA2dp(List<Integer> category) {
        // The A2DP-related categories are 12, 5, 6 and 9; a device counts as A2DP when
        // matchCategory matches its categories against these.
        List<Integer> categories = new ArrayList<Integer>(Arrays.asList(12, 5, 6, 9));

        return ConnectivityManager.matchCategory(category, categories);
    }

    /**
     * Returns true if remote devices supports any of the A2DP Profiles
     */
    private boolean isA2dp(RemoteDeviceInternal remoteDevice) {
        List<Integer> categories = new ArrayList<Integer>(Arrays.asList(12, 5, 6, 9));

        return ConnectivityManager.matchCategory(remoteDevice.getCategory(), categories);
    }

    /**
     * Returns true if the device is connected through the A2DP sink or source profile.
     */
    private boolean isDeviceConnected(final String address, final List<Integer> category) {
        // Checks the sink proxy's connected list when category 12 or 5 matches, then the source
        // proxy's when category 6 matches, comparing addresses as strings. A proxy that isn't up
        // is skipped; a null source list returns false at once.
        String methodName = "isDeviceConnected";
        Log.d(TAG, methodName + "..new");

        if (ConnectivityManager.matchCategory(category,
                new ArrayList<Integer>(Arrays.asList(12, 5)))
                && mA2dpSinkService != null) {
            List<BluetoothDevice> devices = mA2dpSinkService.getConnectedDevices();
            if (devices != null) {
                //CHECKSTYLE:OFF AvoidNestedBlocks
                for(BluetoothDevice bluetoothDevice : devices) {
                    if (bluetoothDevice.getAddress().equals(address)) {
                        Log.i(TAG, "Device connected as Sink profile.");
                        return true;
                    }
                }
                //CHECKSTYLE:ON AvoidNestedBlocks
            }
        }

        // Reached when the sink check found nothing, so a device matching both groups is looked
        // for on both proxies.
        if (ConnectivityManager.matchCategory(category,
                new ArrayList<Integer>(Arrays.asList(6)))
                && mA2dpSourceService != null) {
            List<BluetoothDevice> devices = mA2dpSourceService.getConnectedDevices();
            if (devices == null) {
                return false;
            }
            //CHECKSTYLE:OFF AvoidNestedBlocks
            for(BluetoothDevice bluetoothDevice : devices) {
                if (bluetoothDevice.getAddress().equals(address)) {
                    Log.i(TAG, "Device connected as Source profile.");
                    return true;
                }
            }
            //CHECKSTYLE:ON AvoidNestedBlocks
        }

        return false;
    }

    /**
     * Returns true if the device is connected through the A2DP sink or source profile.
     */
    private boolean isDeviceConnected(final RemoteDeviceInternal remoteDevice) {
        // Same checks as the address-and-category overload, both taken from the
        // RemoteDeviceInternal; the event handlers and list builders use it to choose between 0
        // and 2.
        String methodName = "isDeviceConnected";
        Log.d(TAG, methodName + "..new");

        if (ConnectivityManager.matchCategory(remoteDevice.getCategory(),
                new ArrayList<Integer>(Arrays.asList(12, 5)))
                && mA2dpSinkService != null) {
            List<BluetoothDevice> devices = mA2dpSinkService.getConnectedDevices();
            if (devices != null) {
                //CHECKSTYLE:OFF AvoidNestedBlocks
                for(BluetoothDevice bluetoothDevice : devices) {
                    if (bluetoothDevice.getAddress().equals(remoteDevice.getAddress())) {
                        Log.i(TAG, "Device connected as Sink profile..device" + remoteDevice);
                        return true;
                    }
                }
                //CHECKSTYLE:ON AvoidNestedBlocks
            }
        }

        if (ConnectivityManager.matchCategory(remoteDevice.getCategory(),
                new ArrayList<Integer>(Arrays.asList(6)))
                && mA2dpSourceService != null) {
            List<BluetoothDevice> devices = mA2dpSourceService.getConnectedDevices();
            if (devices == null) {
                return false;
            }
            //CHECKSTYLE:OFF AvoidNestedBlocks
            for(BluetoothDevice bluetoothDevice : devices) {
                if (bluetoothDevice.getAddress().equals(remoteDevice.getAddress())) {
                    Log.i(TAG, "Device connected as Source profile..device" + remoteDevice);
                    return true;
                }
            }
            //CHECKSTYLE:ON AvoidNestedBlocks
        }

        return false;
    }
}
