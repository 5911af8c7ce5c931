package com.amazon.connectivitycontroller.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.InputDevice;
import com.amazon.android.hardware.input.KeyEventCallback;
import com.amazon.android.metrics.MetricEvent;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.managers.BTControllerManager;
import com.amazon.connectivitycontroller.managers.ConnectivityEventCallback;
import com.amazon.connectivitycontroller.managers.RemoteErrorHandleManager;
import com.amazon.connectivitycontroller.managers.WifiControllerManager;
import com.amazon.connectivitycontroller.utility.ConnMetricEvent;
import com.amazon.connectivitycontroller.utility.MetricBus;
import com.amazon.connectivitycontroller.utility.MetricsUtility;
import com.amazon.connectivitycontroller.utility.UXUtility;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Most manager callbacks are posted to mHandler, so the device maps and client list they touch are
 * updated on the handler's thread. onPairingRequest and initiateDiscovery run directly on the
 * caller's thread.
 */
public final class ConnectivityControllerService extends Service implements KeyEventCallback {

    private static final String TAG = "ConnectivityCtrlService";

    /**
     * This is evaluated once when the class loads. Changing the log level later does not enable
     * these debug logs in a running process.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    private BTControllerManager mBTControllerManager;

    private WifiControllerManager mWifiControllerManager;

    private Handler mHandler;

    private RemoteDeviceInternal mStreamingDevice;

    private AtomicBoolean mPairingInitiated;

    private AtomicBoolean mDeviceInConnectingState;

    private AtomicBoolean mDeviceInPairingState;

    private AtomicBoolean mDiscoveryStarted;

    private AtomicBoolean mBTDiscoveryStarted;

    private AtomicBoolean mConnectToAnyDeviceEnabled = new AtomicBoolean(false);

    private Runnable mResetPairing;

    /**
     * Guards mDiscoverModes wherever this class reads it.
     */
    private ReentrantLock mDiscoverModesLock;

    private List<Integer> mDiscoverModes;

    private List<Integer> mDiscoverableModes;

    private Map<String, RemoteDeviceInternal> mRemoteDeviceMap;

    private List<IConnectivityEventCallback> mClientCallbacks;

    private Map<String, Integer> mRemoteConnectCounterMap;

    private Map<String, Integer> mCurrentSessionRemotePairMap;

    private boolean mDemoMode;

    private MetricBus mBus;

    /**
     * Forwards the user's answer to a pairing prompt to the Bluetooth manager unchanged.
     */
    private UXUtility.UXCallback mUXStatusCallback = new UXUtility.UXCallback() {
        @Override
        public void handleUXAction(String deviceName, String deviceAddress, int pairingKey,
                int type, boolean secured, String inputText, boolean disposition) {
            mBTControllerManager.devicePairingConfirmation(
                    deviceName, deviceAddress, pairingKey, type, secured, inputText, disposition);
        }
    };

    private RemoteErrorHandleManager.RemoteConnectivityHandleCallback mRemoteErrorHandleCallback =
            new RemoteErrorHandleManager.RemoteConnectivityHandleCallback() {

        @Override
        public void onRemoteValidatedSuccessfully(RemoteDeviceInternal device, int state) {
            deviceConnectionState(device, state);
        }

        // Connect and disconnect requests from error handling always go through the Bluetooth
        // manager with a null second argument.
        @Override
        public void onRemoteConnectRequest(String deviceAddress) {
            mBTControllerManager.connectDevice(deviceAddress, null);
        }

        @Override
        public void onRemoteDisconnectRequest(String deviceAddress) {
            mBTControllerManager.disconnectDevice(deviceAddress, null);
        }
    };

    private ConnectivityEventCallback mEventCallback = new ConnectivityEventCallback() {
        @Override
        public void onPairStateChanged(final RemoteDeviceInternal rd, final int state) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onPairStateChanged..state:" + state);
                    String address = rd.getAddress();
                    RemoteDeviceInternal updateDevice = mRemoteDeviceMap.get(rd.getAddress());
                    if (updateDevice != null) {
                        updateName(updateDevice, rd);
                        updateDevice.updateCategory(rd.getCategory());
                        int pairedState = updateDevice.getPairedState();

                        // A repeated state is dropped as redundant, except state 2, which always
                        // passes so the re-pair check below can run.
                        if (pairedState == state && pairedState != 2) {
                            Log.w(TAG, "onPairingStateChanged.Redundant state [" + state + "]");
                            return;
                        } else {
                            Log.d(TAG, "onPairStateChanged..mDeviceInPairingState.get()" +
                                    mDeviceInPairingState.get());
                        }

                        // Paired (1) marks the address for this session. Unpaired (2) clears it
                        // and its connect counter.
                        if (state == 1) {
                            mCurrentSessionRemotePairMap.put(address, 1);
                        }
                        if (state == 2) {
                            mCurrentSessionRemotePairMap.remove(address);
                            mRemoteConnectCounterMap.remove(address);
                        }

                        // A device going from paired (1) to unpaired (2) while a pairing request
                        // is pending is re-paired here. This is how the unpair started in
                        // onScanStateChanged finishes. The request is cleared whether or not the
                        // new pairing starts.
                        if (state == 2
                                && pairedState == 1) {
                            RemoteDeviceInternal dev = getPairingRequestDevice();
                            Log.d(TAG, "onPairStateChanged..trying to pair previously" +
                                    " paired remote" + dev);
                            if (dev != null) {
                                Log.i(TAG, "onPairingStateChanged..Pairing to device ["+ dev + "]");
                                boolean pairingState = handleA2dpPairingRequest(dev, state);
                                if (!pairingState) {
                                    Log.e(TAG, "Pairing request failed for " + dev);
                                    mDeviceInPairingState.set(false);
                                }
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
                            mRemoteDeviceMap.put(address, rd);
                        }
                        updateDevice = rd;
                    }

                    // Any state other than 0 ends the pending-pairing phase.
                    if (state != 0)
                        mDeviceInPairingState.set(false);

                    updateDevice.setPairingState(state);
                    RemoteDevice dd = new RemoteDevice(updateDevice);
                    Log.d(TAG, "onPairStateChanged..mClientCallbacks count:" + mClientCallbacks.size());
                    // The try wraps the whole loop, so a RemoteException from one client stops
                    // delivery to every client after it in mClientCallbacks.
                    try {
                        for (IConnectivityEventCallback callback : mClientCallbacks) {
                            callback.onPairStateChanged(dd, state);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "Remote exception in onPairStateChanged..");
                    }
                }
            });
        }

        @Override
        public void onConnectStateChanged(final RemoteDeviceInternal dd, final int newstate) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onConnectStateChanged new state:" + newstate +
                            ",for device:" + String.valueOf(dd));
                    boolean notPresent = false;
                    String address = dd.getAddress();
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

                    // CONNECTING (1) only raises the connecting flag. It returns before counters,
                    // UX, client callbacks and rd.setConnectionState, so the stored connection
                    // state is not updated for it. An unknown device is still added to the map
                    // above.
                    if (1 == newstate) {
                        if (DEBUG) Log.d(TAG, "Ignoring CONNECTING state");
                        mDeviceInConnectingState.set(true);
                        return;
                    }

                    if (newstate == 0 ||
                            2 == newstate) {
                        mDeviceInConnectingState.set(false);
                    }
                    if (2 == newstate) {
                        incrementRemoteConnectCounter(address);
                    }
                    // disconnection tracking metrics
                    if (newstate == 0) {
                        if (DEBUG) Log.d(TAG, "resetting battery state to unknown");
                        rd.resetBattery();
                        rd.setStreamingState(1);
                        ConnMetricEvent metricEvent = new ConnMetricEvent(rd.getPid(),
                                rd.getVid(), rd.getVersion(), rd.getAddress(),
                                24, 0);
                        if (isAmazonRemote(rd)) {
                            metricEvent.setType(rd.getType());
                            mBus.deviceTrackingOff(metricEvent);
                            mBus.addCounter("remote_disconnected", metricEvent);
                        }
                    }

                    // connect to next device in the list
                    connectToAnyDeviceNext(dd);

                    // When chained connect-to-any is active, everything below is skipped for this
                    // event: UX, client callbacks, rd.setConnectionState, metrics and pending
                    // requests.
                    if (mConnectToAnyDeviceEnabled.get()) {
                        Log.d(TAG, "onConnectStateChanged..more connection requests to follow" +
                                "..returning");
                        return;
                    }

                    UXUtility.getInstance(ConnectivityControllerService.this);
                    UXUtility.handleEvent(rd, newstate, notPresent);

                    RemoteDevice device = new RemoteDevice(rd);
                    Log.d(TAG, "onConnectStateChanged..mClientCallbacks count:" + mClientCallbacks.size());
                    try {
                        for (IConnectivityEventCallback callback : mClientCallbacks) {
                            callback.onConnectStateChanged(device, newstate);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException onConnectStateChanged");
                    }
                    // rd's stored connection state changes only after clients have been called.
                    // Moving this line changes what rd holds while the callbacks run.
                    rd.setConnectionState(newstate);
                    /**
                     * Request remote device version after connection
                     */
                    if (newstate == 2) {
                        // The version request and connect tracking run only for devices matching
                        // category 10.
                        if (ConnectivityManager.matchCategory(rd.getCategory(),
                            new ArrayList(Arrays.asList(new Integer[]{Integer.valueOf(10)})))) {
                            ConnMetricEvent metricEvent = new ConnMetricEvent(rd.getPid(),
                                    rd.getVid(), rd.getVersion(), rd.getAddress(),
                                    23, 0);
                            mBus.deviceTrackingOff(metricEvent);
                            mBus.addCounter("remote_connected", metricEvent);

                            mBus.deviceTrackingOn(new ConnMetricEvent(rd.getPid(),
                                    rd.getVid(), rd.getVersion(), rd.getAddress(),
                                    5,
                                    25));
                            getDeviceVersion(rd.getAddress(), rd.getPid(), rd.getVid(), true);
                        }
                    }

                    // Only types 2 (Wi-Fi metric) and 1 or 4 (Bluetooth metric) are recorded.
                    // "connected" is added only for states 2 and 0.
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
                        if (newstate == 2) {
                            deviceMetric.addString("connected", "true");
                        } else if (newstate == 0) {
                            deviceMetric.addString("connected", "false");
                        }
                        MetricsUtility.recordMetric(deviceMetric);
                    }

                    if (newstate == 0) {
                        // This dd shadows the callback parameter. From here on it is the pending
                        // connection request device, not the device whose state changed.
                        RemoteDeviceInternal dd = getConnectionRequestDevice();
                        if (dd != null) {
                            // If a pairing is in progress, the pending request goes to
                            // handleA2dpPairingRequest with its own paired state and is left set.
                            // Otherwise type 1 connects over Bluetooth and type 2 over Wi-Fi; any
                            // other type leaves connectionState false. The connecting flag takes
                            // the result and the request is cleared.
                            if (!mDeviceInPairingState.get()) {
                                Log.d(TAG, "Initiate pending connection request for device:" + dd);
                                boolean connectionState = false;
                                int connectionType = dd.getType();
                                if (connectionType == 1) {
                                    connectionState = mBTControllerManager.connectDevice(
                                            dd.getAddress(), null);
                                } else if (connectionType == 2) {
                                    connectionState = mWifiControllerManager.connectDevice(
                                            dd.getAddress(), null);
                                }
                                mDeviceInConnectingState.set(connectionState);
                                setConnectionRequestDevice(null);
                            } else {
                                Log.d(TAG, "Calling handle pairing");
                                handleA2dpPairingRequest(dd, dd.getPairedState());
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onDeviceAdded(final RemoteDeviceInternal device) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (device == null) {
                        Log.e(TAG, "onDeviceAdded..Invalid RemoteDevice");
                        return;
                    }
                    if (DEBUG) Log.d(TAG, "onDeviceAdded..device :" + String.valueOf(device));
                    // Devices found outside discovery, or while a pairing is pending, are neither
                    // stored nor reported.
                    if (!mDiscoveryStarted.get()) {
                        Log.e(TAG, "Ignoring device discovered as controller not in scanning mode");
                        return;
                    }
                    if (mDeviceInPairingState.get()) {
                        Log.e(TAG, "Ignoring device discovered as controller in pending pairing" +
                                " state");
                        return;
                    }

                    // The lock is held only to read mDiscoverModes. An empty mode list accepts
                    // every category.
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

                    if (discoverModeSize <= 0 || isMatching) {
                        mRemoteDeviceMap.put(device.getAddress(), device);
                    } else {
                        Log.e(TAG, "Type of scanned device do not match the scan styles");
                        return;
                    }

                    // A device that is already paired (1) and connected (2) is not reported to
                    // clients. It only drives the IR switch (skipped in demo mode) and the
                    // embedded mode switch.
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
                        try {
                            // The device stays in the map even before Bluetooth discovery is
                            // flagged, so it can still appear in the onScanComplete list.
                            if (mBTDiscoveryStarted.get()) {
                                for (IConnectivityEventCallback callback : mClientCallbacks) {
                                    callback.onDeviceAdded(rd);
                                }
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onDeviceDeleted");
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

                    // Clients get the device before it is removed from the map.
                    device = mRemoteDeviceMap.get(address);
                    rd = new RemoteDevice(device);
                    try {
                        for (IConnectivityEventCallback callback : mClientCallbacks) {
                            callback.onDeviceDeleted(rd);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException onDeviceDeleted");
                    }
                    mRemoteDeviceMap.remove(address);
                }
            });
        }

        @Override
        public void onScanStateChanged(final boolean started) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                Log.i(TAG, "onScanStateChanged..state:" + started + " mRemoteDeviceMap size:" +
                        mRemoteDeviceMap.size());
                if (mDeviceInPairingState.get()) {
                    Log.e(TAG, " Ignoring scan callback as controller is in Pairing mode");
                    return;
                }
                // A scan callback with no outstanding discovery is dropped. This keeps the count
                // from going below zero.
                if (getDiscoveryStartCount() <= 0) {
                    Log.e(TAG, " Ignoring out of state scan callback");
                    return;
                }
                // Only stop events change anything. Each one decrements the count, and only the
                // stop that brings it to 0 completes the scan. For example, two starts need two
                // stops before clients get onScanComplete.
                if (!started) {
                    decreaseDiscoveryCount();
                    if (getDiscoveryStartCount() == 0) {
                        int[] modes;
                        mDiscoverModesLock.lock();
                        try {
                            if (DEBUG) Log.d(TAG, "mDiscoverModes size:" + mDiscoverModes.size() );
                            // The modes are copied under the lock so the list sent with
                            // onScanComplete is consistent with the scan that just ended.
                            modes = Utils.convertToArray(mDiscoverModes);
                        } finally {
                            mDiscoverModesLock.unlock();
                        }

                        // With discovery over, any scheduled mResetPairing is cancelled so it
                        // cannot run after this point.
                        mPairingInitiated.set(false);

                        // remove pending pairing reset
                        if (mResetPairing != null) {
                            mHandler.removeCallbacks(mResetPairing);
                        }

                        mDiscoveryStarted.set(false);
                        RemoteDeviceInternal dev = getPairingRequestDevice();
                        if (dev != null) {
                            Log.i(TAG, "Pair with device [" + dev + "]");
                            boolean state = true;
                            String addr = dev.getAddress();
                            // Type 1 pending request: a paired, disconnected device is unpaired
                            // first. The request is kept on success so onPairStateChanged can
                            // re-pair it when it reaches state 2. An unpaired device is paired now
                            // and the request cleared. In any other state, state stays true and
                            // the request is kept.
                            if (dev.getType() == 1) {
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
                                if (!state) {
                                    Log.e(TAG, "onScanStateChanged..Pairing unsuccessful " +
                                            "device [" + dev + "]");
                                   mDeviceInPairingState.set(false);
                                }
                            } else {
                                // Non-Bluetooth request: the pairing flag mirrors the Wi-Fi pair
                                // result, and on failure clients get a paired-state 2 callback.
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
                            // Connected devices (state 2) are left out of the scan result.
                            for (String address : mRemoteDeviceMap.keySet()) {
                                device = mRemoteDeviceMap.get(address);
                                if (device.getConnectionState() == 2) {
                                    // skip adding connected devices as part of discovery
                                    continue;
                                }
                                rd = new RemoteDevice(device);
                                list.add(rd);
                            }
                            try {
                                for (IConnectivityEventCallback callback : mClientCallbacks) {
                                    callback.onScanComplete(modes, list);
                                }
                            } catch (RemoteException e) {
                                Log.e(TAG, "RemoteException onScanComplete");
                            }
                        } else {
                            if (DEBUG) Log.d(TAG, "Empty scanned list sent to clients");
                            try {
                                for (IConnectivityEventCallback callback : mClientCallbacks) {
                                    callback.onScanComplete(modes, new ArrayList<RemoteDevice>());
                                }
                            } catch (RemoteException e) {
                                Log.e(TAG, "RemoteException onScanComplete");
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
            // Unlike most callbacks here, this one runs on the caller's thread. Categories listed
            // in mDiscoverableModes are answered directly with no input text and disposition
            // false; all others are shown to the user.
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
                    RemoteDeviceInternal dd = getRemoteDevice(device);
                    if (dd == null) {
                        Log.d(TAG, "Headphone plugged event for invalid device");
                        return;
                    }
                    // Unplugging a device without headphone support is ignored. Plugging one in
                    // only shows the not-supported notice.
                    if (!dd.isHeadphoneSupported() && plugged) {
                        UXUtility.handleHeadphoneNotSupportedEvent();
                    }
                    if (dd.isHeadphoneSupported()) {
                        dd.setHeadPhoneConnectedState(plugged);
                        Log.d(TAG, "Sending plugged state for the remote device to clients");
                        RemoteDevice rd = new RemoteDevice(dd);
                        try {
                            for (IConnectivityEventCallback callback : mClientCallbacks) {
                                callback.onHeadphonePlugged(rd, plugged);
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException onHeadphonePlugged");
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
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                   Log.d(TAG, "onA2DPPlayingStateChanged.. new state:" + playingState);
                   // This variant uses the device from the last device-specific playing event and
                   // is dropped until one has arrived.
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
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onA2DPPlayingStateChanged for device:" +
                            String.valueOf(device) + ", new state:" + playingState);
                    if (device == null) {
                        Log.e(TAG, "Invalid onA2DPPlayingStateChanged callback");
                        return;
                    }
                    // An unknown device is added to the map and becomes the streaming device.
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
            // This runs on the caller's thread, not the handler. It counts the discovery only once
            // Bluetooth discovery is marked as started.
            Log.wtf(TAG, "Discovery started late due to BT adapter was not enabled on time");
            mBTDiscoveryStarted.set(true);
            increaseDiscoveryCount();
        }

        @Override
        public void setCurrentDFURemoteInternal(RemoteDeviceInternal remoteDeviceInternal) {
            setCurrentDFURemote(remoteDeviceInternal);
            // A null remote ends the DFU session, so its metrics are reset too.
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
            return isDfuInSession();
        }
    };


    private BroadcastReceiver mConnectivityEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver only acts while user setup is not complete. mEventReceiver handles
            // intents unconditionally.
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

}
