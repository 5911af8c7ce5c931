package com.amazon.connectivitycontroller.service;

import android.app.Service;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.amazon.android.hardware.input.KeyEventCallback;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.managers.BTControllerManager;
import com.amazon.connectivitycontroller.managers.WifiControllerManager;
import com.amazon.connectivitycontroller.utility.ConnMetricEvent;
import com.amazon.connectivitycontroller.utility.MetricBus;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.IControllerManager;
import com.amazon.connectivitymanager.IStreamingEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service implementing IControllerManager
 *
 */
public final class ConnectivityControllerService extends Service implements KeyEventCallback {

    /**
     * Handler used to post work for the service
     */
    private Handler mHandler;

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
     * Map to hold the current list of paired devices matching the requested category
     * during connect to any device call
     */
    private Map<String, RemoteDeviceInternal> mCurrentConnectAnyDeviceList =
            new HashMap<String, RemoteDeviceInternal>();

    /**
     * Bluetooth controller
     */
    private BTControllerManager mBTControllerManager;

    /**
     * Wifi controller
     */
    private WifiControllerManager mWifiControllerManager;

    /**
     * Flag to indicate the status of current Bluetooth discovery
     */
    private AtomicBoolean mBTDiscoveryStarted;

    /**
     * Flag to indicate the status of current discovery
     */
    private AtomicBoolean mDiscoveryStarted;

    /**
     * Flag to indicate whether the device is in discoverable mode
     */
    private AtomicBoolean mDiscoverable;

    /**
     * Flag to indicate whether the device is in pairing state
     */
    private AtomicBoolean mDeviceInPairingState;

    /**
     * Flag to indicate whether a connection request is currently in progress
     */
    private AtomicBoolean mDeviceInConnectingState;

    /**
     * Flag to indicate that a pairing request is pending
     */
    private AtomicBoolean mPairingInitiated;

    /**
     * Discovery modes requested by the client
     */
    private List<Integer> mDiscoverModes;

    /**
     * Lock guarding the discovery modes
     */
    private ReentrantLock mDiscoverModesLock;

    /**
     * List clients callbacks
     */
    private List<IConnectivityEventCallback> mClientCallbacks;

    /**
     * List of streaming callbacks
     */
    private List<IStreamingEventCallback> mStreamingClientCallbacks;

    /**
     * Map to hold client callbacks and the death certificate binder
     */
    private Map<IBinder, IConnectivityEventCallback> mBinderToCallbackMap;

    /**
     * Bus for metrics
     */
    private MetricBus mBus;

    /**
     * Known remote devices keyed by address
     */
    private Map<String, RemoteDeviceInternal> mRemoteDeviceMap;

    /**
     * Device set to forced DFU state
     */
    private RemoteDevice mForcedDFUDevice;

    /**
     * Device set to forced DFU state lock
     */
    private final ReentrantLock mForcedDFUDeviceLock = new ReentrantLock();

    /**
     * Flag to indicate whether the service is run in demo mode
     */
    private boolean mDemoMode;

    /**
     * This holds the latest pairing-reset runnable posted by pairDevice.
     */
    private Runnable mResetPairing;

    /**
     * This is read once when the class loads, so a later change of the log level has no effect on
     * it.
     */
    private static final boolean DEBUG = Log.isLoggable("ConnectivityCtrlService", Log.DEBUG);

    /** Death recipient that removes the callback of a dead client */
    private class ClientUndertaker implements IBinder.DeathRecipient {

        /** Callbacks */
        private IConnectivityEventCallback mCallback;

        /**
         * Constructor
         * @param callback
         */
        public ClientUndertaker(IConnectivityEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void binderDied() {
            // A missing callback is only logged. The remove below then changes nothing.
            if (!mClientCallbacks.contains(mCallback))
                Log.e("ConnectivityCtrlService", "ClientUndertaker callback:[" + mCallback +
                        "] do not exist");
            Log.d("ConnectivityCtrlService", "ClientUndertaker removing callback:[" + mCallback + "]");
            mClientCallbacks.remove(mCallback);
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
            if (!mStreamingClientCallbacks.contains(mCallback))
                Log.e("ConnectivityCtrlService", "StreamingClientUndertaker callback:[" + mCallback +
                        "] do not exist");
            Log.d("ConnectivityCtrlService", "StreamingClientUndertaker removing callback:[" + mCallback + "]");
            mStreamingClientCallbacks.remove(mCallback);
        }
    }

    /**
     * Binder interface implementation
     */
    private final IControllerManager.Stub mBinder =
            new IControllerManager.Stub() {

        @Override
        public boolean startDiscovery(int remotedevicetype, int[] discoverystyles)
                throws RemoteException {
            Log.i("ConnectivityCtrlService", "startDiscovery called by client..remotedevicetype:" +
                    remotedevicetype);
            boolean status = false;
            // Checks run in this order so the first blocking reason is logged. Any refusal returns
            // false and leaves every flag unchanged.
            if(mDiscoveryStarted.get()) {
                Log.e("ConnectivityCtrlService", "Discovery already started");
            } else if (mPairingInitiated.get()) {
                Log.e("ConnectivityCtrlService", "Pairing already started");
            } else if (discoverystyles == null || discoverystyles.length <= 0) {
                Log.e("ConnectivityCtrlService", "Discovery styles invalid for discovery !!!");
            } else if (mConnectToAnyDeviceEnabled.get()) {
                Log.e("ConnectivityCtrlService", "A connectivity session is already in progress. Dropping new discovery" +
                        " request");
            } else if (mDeviceInPairingState.get() || mDeviceInConnectingState.get()) {
                Log.e("ConnectivityCtrlService", "Device current in device pairing state. Ignoring new discovery");
            } else {
                // This runs before the modes are recorded. stopDiscovery makes the matching call
                // with false after clearing the modes.
                initDiscoveryStarted(true);
                int discoverModesCount = 0;
                // The mode list is replaced and counted under the lock, so lock holders never see
                // a half-filled list.
                mDiscoverModesLock.lock();
                try {
                    mDiscoverModes.clear();
                    for (int i : discoverystyles) mDiscoverModes.add(i);
                    discoverModesCount = mDiscoverModes.size();
                } finally {
                    mDiscoverModesLock.unlock();
                }

                if (discoverModesCount <= 0) {
                    Log.e("ConnectivityCtrlService", "startDiscovery failed");
                } else {
                    // This is set before either controller is asked, so a second startDiscovery
                    // arriving meanwhile is refused. It stays set whatever the controller calls
                    // below return.
                    mDiscoveryStarted.set(true);
                    boolean isAmazonRemoteDiscovery = ConnectivityManager.matchCategory(mDiscoverModes,
                            new ArrayList<Integer>(Arrays.asList(10)));

                    Log.d("ConnectivityCtrlService", "Calling startDiscovery..isAmazonRemoteDiscovery:" +
                            isAmazonRemoteDiscovery);

                    mBus.eventOn(21, new ConnMetricEvent(1));
                    // device type 1: Bluetooth, 2: WiFi, otherwise both
                    if(remotedevicetype == 1) {
                        status = mBTControllerManager.startDiscovery(isAmazonRemoteDiscovery);
                        // Only the Bluetooth result is tracked in a separate flag. WiFi discovery
                        // has none here.
                        mBTDiscoveryStarted.set(status);
                        if (status)
                            increaseDiscoveryCount();
                    } else if (remotedevicetype == 2) {
                        status = mWifiControllerManager.startDiscovery();
                        if (status)
                            increaseDiscoveryCount();
                    } else {
                        // This local shadows the field of the same name. Within this branch it
                        // holds only the Bluetooth result, and the field is not changed here.
                        boolean mDiscoveryStarted = mBTControllerManager.startDiscovery(
                                isAmazonRemoteDiscovery);
                        mBTDiscoveryStarted.set(mDiscoveryStarted);
                        // The count rises once per controller that started, so this branch can add
                        // 2.
                        if (mDiscoveryStarted)
                            increaseDiscoveryCount();
                        boolean wifistatus = mWifiControllerManager.startDiscovery();
                        if (wifistatus)
                            increaseDiscoveryCount();
                        // Success means either transport started. For example, Bluetooth failing
                        // and WiFi starting returns true.
                        status = (mDiscoveryStarted || wifistatus);
                    }
                }
            }
            return status;
        }

        @Override
        public boolean stopDiscovery() throws RemoteException {
            boolean ok = false;
            Log.i("ConnectivityCtrlService", "stopDiscovery");
            // The discovery metric is switched off even when no discovery is running.
            mBus.eventOff(new ConnMetricEvent(21));
            if (!mDiscoveryStarted.get()) {
                Log.e("ConnectivityCtrlService", "Device not scanning. No need to stop discovery");
            } else {
                // The pairing state and the pending pairing device are reset before discovery
                // stops, so stopping also drops a pairing queued by pairDevice.
                mDeviceInPairingState.set(false);
                setPairingRequestDevice(null);
                mDiscoverModesLock.lock();
                try {
                    mDiscoverModes.clear();
                } finally {
                    mDiscoverModesLock.unlock();
                }
                initDiscoveryStarted(false);
                ok = internalStopDiscovery();
            }
            return ok;
        }

        @Override
        public boolean enterPairingMode(int discoverableTime, int[] discoverystyles) throws RemoteException {
            Log.d("ConnectivityCtrlService", "enterPairingMode");
            boolean ok = false;
            if (mDeviceInPairingState.get()) {
                Log.e("ConnectivityCtrlService", "Device already in pairing state");
            } else if (mDiscoverable.get()) {
                Log.e("ConnectivityCtrlService", "Device already in discoverable mode");
            } else {
                // This is set before the controller call and stays true even when that call
                // returns false. Within this class only exitPairingMode clears it.
                mDiscoverable.set(true);
                Log.d("ConnectivityCtrlService", "Calling enterPairingMode");
                ok = mBTControllerManager.enterPairingMode(discoverableTime);
            }
            return ok;
        }

        @Override
        public boolean exitPairingMode() throws RemoteException {
            Log.d("ConnectivityCtrlService", "exitPairingMode");
            // This is cleared unconditionally, before and whatever the controller returns.
            mDiscoverable.set(false);
            return mBTControllerManager.exitPairingMode();
        }

        @Override
        public boolean connectToAnyDevice(int devicetype, int[] devicecategories) throws RemoteException {
            Log.d("ConnectivityCtrlService", "connectToAnyDevice");
            boolean ok = true;
            // When a session is already enabled, nothing is done and true is still returned. This
            // method does not set mConnectToAnyDeviceEnabled.
            if (!mConnectToAnyDeviceEnabled.get()) {
                // The old category list is emptied in place. When no new categories are given it
                // stays empty rather than null, which keeps the field's "null or empty" rule.
                if (mConnectToAnyDeviceCategories != null) {
                    mConnectToAnyDeviceCategories.clear();
                }
                if (devicecategories != null && devicecategories.length > 0) {
                    mConnectToAnyDeviceCategories = new ArrayList<Integer>();
                    for (int i : devicecategories) mConnectToAnyDeviceCategories.add(i);
                }

                final List<RemoteDeviceInternal> list1 = mBTControllerManager.
                        getPairedDevicesList(mConnectToAnyDeviceCategories);
                if (list1 == null || list1.size() <= 0) {
                    Log.e("ConnectivityCtrlService", "There is no paired device");
                    ok = false;
                } else {
                    Log.d("ConnectivityCtrlService", "mCurrentConnectAnyDeviceList size:" + mCurrentConnectAnyDeviceList.size());
                    // The map is filled on the handler thread, and connecting starts only after
                    // every paired device is in it. Devices sharing an address collapse to the
                    // last one in list1.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            for (RemoteDeviceInternal rd : list1) {
                                mCurrentConnectAnyDeviceList.put(rd.getAddress(), rd);
                            }
                            // Now that mCurrentConnectAnyDeviceList is initialized
                            // initiate connection to the devices in the map.
                            connectToAnyDeviceNext(null);
                        }
                     });
                }
            }
            // True only means the connection work was posted or already running. The outcome of
            // the connections is not reflected here.
            return ok;
        }

        @Override
        public boolean connectDevice(RemoteDevice device, String servicename) {
            Log.i("ConnectivityCtrlService", "connectDevice..device:" + device);
            boolean connState = false;
            // Requests are refused while a connect-any session or another connection is in
            // progress.
            if (mConnectToAnyDeviceEnabled.get() || mDeviceInConnectingState.get()) {
                Log.e("ConnectivityCtrlService", "Host device in connecting state. Ignoring new connection request");
            } else {
                RemoteDeviceInternal rd = getRemoteDeviceInternal(device);
                if (rd == null) {
                    Log.e("ConnectivityCtrlService", "connectDevice failed to validate device [" + device + "]");
                } else if (rd.getConnectionState() == 2) {
                    connState = true;
                    Log.i("ConnectivityCtrlService", "Connection request not processed as the device is already connected");
                } else {
                    boolean isA2dpDevice = ConnectivityManager.matchCategory(rd.getCategory(),
                            new ArrayList<Integer>(Arrays.asList(12, 5, 6, 9)));

                    List<RemoteDeviceInternal> connectedList =
                            mBTControllerManager.getConnectedDevicesList(new ArrayList<Integer>(Arrays.asList(
                            12, 5, 6, 9)));

                    Log.d("ConnectivityCtrlService", "Connected a2dp count:" + connectedList.size());

                    // When rd is in these categories and one of them is already connected, the
                    // first connected one is disconnected and rd is kept as the pending request.
                    // The return value is the disconnect result, and mDeviceInConnectingState is
                    // not set on this path.
                    if (isA2dpDevice && (connectedList.size() > 0)) {
                        Log.i("ConnectivityCtrlService", "Pending connection request initialized");
                        setConnectionRequestDevice(rd);
                        // Disconnect the connected A2DP device first, the pending request follows
                        connState = mBTControllerManager.disconnectDevice(
                                connectedList.get(0).getAddress(), null);
                        Log.i("ConnectivityCtrlService", "connection request..disconnectionState state:" + connState);
                    } else {
                        Log.i("ConnectivityCtrlService", "No Pending connection request..proceeding");
                        int deviceType = rd.getType();
                        // A type other than 1 or 2 leaves connState false, so the flag below stays
                        // false.
                        if (deviceType == 1) {
                            connState = mBTControllerManager.connectDevice(rd.getAddress(), null);
                        } else if (deviceType == 2) {
                                connState = mWifiControllerManager.
                                        connectDevice(rd.getAddress(), null);
                        }
                        // The flag follows the request result, so a request that fails to start
                        // does not block the next connectDevice.
                        mDeviceInConnectingState.set(connState);
                        Log.i("ConnectivityCtrlService", "connection request..connection state:" + connState);
                    }
                }
            }
            return connState;
        }

        @Override
        public boolean disconnectDevice(RemoteDevice device, String servicename) {
            Log.i("ConnectivityCtrlService", "disconnectDevice..device:" + device);
            boolean status = false;
            RemoteDeviceInternal rd = getRemoteDeviceInternal(device);
            if (rd == null) {
                Log.e("ConnectivityCtrlService", "disconnectDevice failed to validate device [" + device + "]");
            } else {
                int deviceType = rd.getType();
                if (deviceType == 1) {
                    status = mBTControllerManager.disconnectDevice(rd.getAddress(), null);
                } else if (deviceType == 2) {
                    status = mWifiControllerManager.
                            disconnectDevice(rd.getAddress(), null);
                } else {
                    Log.e("ConnectivityCtrlService", "disconnectDevice failed for the device [" + device + "]");
                }
            }
            return status;
        }

        @Override
        public boolean pairDevice(RemoteDevice device) {
            Log.i("ConnectivityCtrlService", "pairDevice..device:" + device);
            boolean status = false;
            if (mDeviceInPairingState.get()) {
                Log.e("ConnectivityCtrlService", "Device already in pairing state..returning");
                return status;
            }
            // Status starts true so the deferred-pairing branch reports success. Every other
            // branch sets it itself.
            status = true;
            RemoteDeviceInternal rd = getRemoteDeviceInternal(device);
            if (rd == null) {
                Log.e("ConnectivityCtrlService", "pairDevice failed to validate device [" + device + "]");
                return false;
            }
            String address = rd.getAddress();
            if (TextUtils.isEmpty(address)) {
                Log.e("ConnectivityCtrlService", "PairDevice failed for null address");
                status = false;
            } else {
                // Device tracking starts before the branch is chosen, so it also runs for requests
                // that then fail.
                mBus.deviceTrackingOn(new ConnMetricEvent(rd.getPid(),
                        rd.getVid(), rd.getVersion(), address,
                        3,
                        23));

                int deviceType = rd.getType();

                // While discovering, pairing is deferred: rd is stored, discovery is stopped, and
                // mPairingInitiated makes startDiscovery refuse. Status stays true on this path.
                if(mDiscoveryStarted.get()) {
                    Log.i("ConnectivityCtrlService", "Pending pairing request initialized");
                    mPairingInitiated.set(true);
                    setPairingRequestDevice(rd);
                    internalStopDiscovery();
                    mResetPairing = new Runnable() {
                        @Override
                        public void run() {
                            mPairingInitiated.set(false);
                        }
                    };
                    // After 30000 ms (30 s), mPairingInitiated is cleared so startDiscovery stops
                    // refusing. Each deferred pairing replaces mResetPairing with a new runnable,
                    // but a runnable posted earlier is still queued and runs too.
                    mHandler.postDelayed(mResetPairing, 30000L);
                } else if (deviceType != 1) {
                    Log.i("ConnectivityCtrlService", "Pairing to the WiFi device [" + device + "]");
                    status = mWifiControllerManager.pairDevice(address);
                    mDeviceInPairingState.set(status);
                    return status;
                } else if ((device.getPairedState() == 1) &&
                        (device.getConnectionState() == 0)){
                    Log.i("ConnectivityCtrlService", "Unpairing from the device [" + device + "]");
                    status = mBTControllerManager.unPairDevice(address);
                    if (!status) {
                        Log.e("ConnectivityCtrlService", "Unpairing unsuccessful for the device [" + device + "]");
                        return false;
                    } else {
                        Log.i("ConnectivityCtrlService", "Pending pairing for the device [" + device + "]");
                        setPairingRequestDevice(rd);
                        return status;
                    }
                } else {
                    // The remaining case is type 1 where the caller's device is not
                    // paired-and-disconnected. Here rd's own paired state is passed on.
                    status = handleA2dpPairingRequest(rd, rd.getPairedState());
                }
                if (!status) {
                    Log.e("ConnectivityCtrlService", "Pairing failed for the device [" + device + "]");
                }
            }
            return status;
        }

        @Override
        public boolean unPairDevice(RemoteDevice device) {
            Log.i("ConnectivityCtrlService", "unPairDevice..device:" + device);
            boolean status = false;
            RemoteDeviceInternal rd = getRemoteDeviceInternal(device);
            if (rd == null) {
                Log.e("ConnectivityCtrlService", "unPair failed to validate device [" + device + "]");
            } else {
                int deviceType = rd.getType();
                // A connected type 1 device in category 10 is wiped rather than unpaired, and true
                // is reported whatever remoteWipeDevice does.
                if (rd.getConnectionState() == 2
                        && deviceType == 1
                        && (ConnectivityManager.matchCategory(rd.getCategory(),
                                new ArrayList<Integer>(Arrays.asList(10))))) {
                    Log.d("ConnectivityCtrlService", "Unpairing connected amazon remote devices [" + device + "]");
                    remoteWipeDevice(rd.getAddress(), rd.getPid(), rd.getVid());
                    status = true;
                } else if(deviceType == 1) {
                    Log.d("ConnectivityCtrlService", "Unpairing successful for BT device [" + device + "]");
                    status = mBTControllerManager.unPairDevice(rd.getAddress());
                } else if (deviceType == 2) {
                    Log.d("ConnectivityCtrlService", "Unpairing successful for wifi device [" + device + "]");
                    status = mWifiControllerManager.unPairDevice(rd.getAddress());
                } else {
                    Log.d("ConnectivityCtrlService", "unPairDevice not successful the device [" + device + "]");
                }
            }
            return status;
        }

        @Override
        public List<RemoteDevice> getPairedDeviceList(int deviceType,
                int[] styles) throws RemoteException {
            Log.i("ConnectivityCtrlService", "getPairedDeviceList");
            List<Integer> list = null;
            // A null or empty styles array passes null to the controllers. The WiFi part of the
            // result comes from its connected list.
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
                Log.i("ConnectivityCtrlService", "getPairedDeviceList==null");
                return null;
            }

            List<RemoteDevice> pairedDevices = new ArrayList<RemoteDevice>();
            for (RemoteDeviceInternal device : internaldevicelist) {
                String address = device.getAddress();
                // The first instance seen for an address is kept in mRemoteDeviceMap. Later lists
                // only refresh it through updateRemoteDetails, and the returned RemoteDevice is
                // built from the map entry.
                RemoteDeviceInternal deviceInternal = mRemoteDeviceMap.get(address);
                if (deviceInternal == null) {
                    Log.i("ConnectivityCtrlService", " Remote Device null");
                    mRemoteDeviceMap.put(address, device);
                    deviceInternal = device;
                }
                updateRemoteDetails(deviceInternal);

                if (DEBUG) Log.d("ConnectivityCtrlService", "getPairedDeviceList..rd:" + deviceInternal);

                RemoteDevice d = new RemoteDevice(deviceInternal);
                pairedDevices.add(d);
                Log.d("ConnectivityCtrlService", "Remote device not present in dd map:[" + deviceInternal + "]");

                if (DEBUG) Log.d("ConnectivityCtrlService", "getPairedDeviceList.switching IR mode based on demoMode:" +
                        mDemoMode);
                // Every call re-runs the embedded mode switch for connected non-WiFi devices, and
                // outside demo mode also proceedIRSwitch with 0.
                if (deviceInternal.getConnectionState() == 2 &&
                        deviceInternal.getType() != 2) {
                    if (!mDemoMode) {
                        Log.i("ConnectivityCtrlService", "Calling proceedIRSwitch for device[" + deviceInternal +
                                "] on getPairedDevice call");
                        proceedIRSwitch(deviceInternal, 0);
                    }
                    Log.i("ConnectivityCtrlService", "Calling proceedEmbeddedModeSwitch for device[" + deviceInternal +
                            "] on getPairedDevice call");
                    proceedEmbeddedModeSwitch(deviceInternal);
                }
            }
            Log.i("ConnectivityCtrlService", "getPairedDeviceList size[" + pairedDevices.size() + "]");
            return pairedDevices;
        }

        @Override
        public List<RemoteDevice> getConnectedDeviceList(int deviceType,
                int[] styles) throws RemoteException {
            return getConnectedDeviceListInternal(deviceType, styles);
        }

        @Override
        public boolean getConnectedDeviceListAsync(final int deviceType, final int[] styles)
                throws RemoteException {
            Log.i("ConnectivityCtrlService", "getConnectedDeviceListAsync");
            boolean state = true;
            // When the adapter is off, false is returned and nothing is posted or delivered.
            if (!mBTControllerManager.isAdapterEnabled()) state = false;
            else {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        List<RemoteDevice> devices =
                                getConnectedDeviceListInternal(deviceType, styles);
                        try {
                            List<RemoteDevice> list = devices;
                            // One try covers the whole loop, so a RemoteException from any client
                            // ends delivery for the clients after it.
                            for (IConnectivityEventCallback c : mClientCallbacks) {
                                c.onConnectedDevicesList(styles, list);
                            }
                        } catch (RemoteException expection) {
                            Log.e("ConnectivityCtrlService", "RemoteException onConnectStateChanged");
                        }
                     }
                });
            }
            return state;
        }

        @Override
        public boolean registerEventCallback(IConnectivityEventCallback callback)
                throws RemoteException {
            Log.i("ConnectivityCtrlService", "registerEventCallback..callback:[" + callback + "]");
            ClientUndertaker ut = new ClientUndertaker(callback);
            final IBinder clientBinder = callback.asBinder();
            // Linking comes first. If the client binder is already dead, linkToDeath throws
            // RemoteException and neither the map nor the list is changed.
            clientBinder.linkToDeath(ut, 0);
            // The map is keyed by binder because a later unregister call may pass a different
            // proxy object for the same client binder.
            mBinderToCallbackMap.put(clientBinder, callback);
            return mClientCallbacks.add(callback);
        }

        @Override
        public boolean unregisterEventCallback(IConnectivityEventCallback callback)
                throws RemoteException {
            Log.i("ConnectivityCtrlService", "unregisterEventCallback:[" + callback + "]");
            final IBinder clientBinder = callback.asBinder();
            if (mBinderToCallbackMap.containsKey(clientBinder)) {
                // This removes the instance stored at registration, not the object passed in, so
                // the list entry is found even when the proxies differ.
                mClientCallbacks.remove(mBinderToCallbackMap.get(clientBinder));
                mBinderToCallbackMap.remove(clientBinder);
                return true;
            } else {
                if (DEBUG) Log.d("ConnectivityCtrlService", "Cannot find callback to remove");
            }

            return false;
        }

        @Override
        public RemoteDevice getRemoteDevice(final String address) throws RemoteException {
            final RemoteDevice device;
            // Unknown addresses yield null instead of an exception.
            if (mRemoteDeviceMap.containsKey(address)) {
                device = new RemoteDevice(mRemoteDeviceMap.get(address));
            } else {
                Log.e("ConnectivityCtrlService", "Remote device with the given address do not exist");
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
            Log.i("ConnectivityCtrlService", "updateDeviceFirmware..device:" + device);
            boolean state = true;
            String address = device.getAddress();
            // The device must be non-null, because its address is read first. True only means the
            // version update was requested for a known device.
            if (!mRemoteDeviceMap.containsKey(address)) {
                Log.e("ConnectivityCtrlService", "Trying to update version for an invalid remote device" + device);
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
                // Entries without a descriptor are skipped. The first matching descriptor decides,
                // and 0 is returned when nothing matches or the product id is not in the map.
                if (descriptor == null) continue;
                if (descriptor.equals(inputdescriptor)) {
                    int productId = remoteDevice.getPid();
                    if (Utils.PID_TO_LEGACY_TYPE_MAP.containsKey(productId)) {
                        legacysubtype = Utils.PID_TO_LEGACY_TYPE_MAP.get(productId).intValue();
                    }
                    break;
                }
            }

            return legacysubtype;
        }

        @Override
        public boolean registerMediaStreamingEventCallback(IStreamingEventCallback callback)
                throws RemoteException {
            Log.i("ConnectivityCtrlService", "registerMediaStreamingEventCallback..callback:" +
                    "[" + callback + "]");
            StreamingClientUndertaker ut = new StreamingClientUndertaker(callback);
            // There is no binder map for streaming callbacks, so unregistering removes only a
            // callback equal to the object passed in.
            callback.asBinder().linkToDeath(ut, 0);
            return mStreamingClientCallbacks.add(callback);
        }

        @Override
        public boolean unregisterMediaStreamingEventCallback(IStreamingEventCallback callback)
                throws RemoteException {
            Log.i("ConnectivityCtrlService", "unregisterMediaStreamingEventCallback:[" + callback + "]");
            return mStreamingClientCallbacks.remove(callback);
        }

        @Override
        public boolean remoteWipe() throws RemoteException {
            // This always returns true. The wipe itself runs later on the handler thread.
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
            Log.i("ConnectivityCtrlService", "checkAndStartDfu");
            boolean state = true;
            if (device == null || device.getAddress() == null) {
                Log.e("ConnectivityCtrlService", "Remote device invalid.");
                state = false;
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is held across the lookup, the field update and the version
                        // query. If the address is unknown by the time this runs nothing happens,
                        // although true was already returned.
                        mForcedDFUDeviceLock.lock();
                        RemoteDeviceInternal rd = mRemoteDeviceMap.get(device.getAddress());
                        if (rd != null) {
                            // The forced DFU device is set before the version query is sent.
                            mForcedDFUDevice = device;
                            Log.d("ConnectivityCtrlService", "Sending remote device query for " + rd);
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
            boolean state = true;
            // valid media commands range from 0 to 3
            if (mediaCommand > 3 || mediaCommand < 0) {
                state = false;
            } else {
                // True only means the command was queued on the handler.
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
            Log.d("ConnectivityCtrlService", "getMediaStreamingState..device:" + device);
            // State 1 is returned for a null or unknown device.
            int state = 1;
            if (device == null) {
                Log.e("ConnectivityCtrlService", "getMediaStreamingState..invalid device");
            } else {
                RemoteDeviceInternal rd = mRemoteDeviceMap.get(device.getAddress());
                if (rd != null)
                    state = rd.getStreamingState();
            }
            return state;
        }

    };

}
