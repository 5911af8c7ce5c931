package com.amazon.connectivitycontroller.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import com.amazon.android.hardware.input.KeyEventCallback;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.managers.BTControllerManager;
import com.amazon.connectivitycontroller.managers.WifiControllerManager;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.IStreamingEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that pairs, connects and tracks remote devices over Bluetooth and Wi-Fi and reports
 * state changes to registered binder clients.
 */
public final class ConnectivityControllerService extends Service implements KeyEventCallback {
    private static final boolean DEBUG = Log.isLoggable("ConnectivityCtrlService", Log.DEBUG);

    /**
     * Cache keyed by device address. getConnectedDeviceListInternal adds devices on first sight
     * and keeps that first instance afterwards.
     */
    private Map<String, RemoteDeviceInternal> mRemoteDeviceMap;

    /*true, if cc is pairing the device*/
    private AtomicBoolean mDeviceInPairingState;

    /*true, if cc is connecting the remote*/
    private AtomicBoolean mDeviceInConnectingState;

    private BTControllerManager mBTControllerManager;
    private WifiControllerManager mWifiControllerManager;

    // Client callback handling
    private List<IConnectivityEventCallback> mClientCallbacks;
    private List<IStreamingEventCallback> mStreamingClientCallbacks;

    private Handler mHandler;

    private boolean mDemoMode;

    // Connect-to-any-device handling
    private AtomicBoolean mConnectToAnyDeviceEnabled = new AtomicBoolean(false);
    private List<Integer> mConnectToAnyDeviceCategories = null;
    /**
     * Candidates still to be tried by connectToAnyDeviceNext, keyed by address. Entries leave only
     * when their device reports disconnected or when the whole map is cleared on success.
     */
    private Map<String, RemoteDeviceInternal> mCurrentConnectAnyDeviceList = new HashMap<>();

    private void enableDemoMode(Intent intent) {
        Log.d("ConnectivityCtrlService", "Set demo mode");
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // A missing extra counts as 1, so an intent without it enables demo mode. Any value other
        // than 1 disables it.
        int demoMode = intent.getIntExtra("demo_mode_enabled", 1);
        if (demoMode == 1) {
            sharedPref.edit().putBoolean("demo_mode_enabled", true).apply();
            mDemoMode = true;
        } else {
            sharedPref.edit().putBoolean("demo_mode_enabled", false).apply();
            mDemoMode = false;
        }
        // Every connected device in this category is switched, not just the first. The IR argument
        // is 1 in demo mode and 0 otherwise.
        List<RemoteDeviceInternal> list = mBTControllerManager.getConnectedDevicesList
                (new ArrayList<>(Arrays.asList(10)));
        if (list != null && list.size() > 0) {
            for (RemoteDeviceInternal rd : list) {
                if (demoMode == 1) {
                    proceedIRSwitch(rd, 1);
                } else {
                    Log.i("ConnectivityCtrlService", "Calling proceedIRSwitch for device[" + rd + "] on home mode selection");
                    proceedIRSwitch(rd, 0);
                }
                proceedEmbeddedModeSwitch(rd);
            }
        } else {
            Log.e("ConnectivityCtrlService", "No connected remotes to switch");
        }
    }

    private void sendPairCallback(RemoteDeviceInternal updateDevice, int state) {
        RemoteDevice dd  = new RemoteDevice(updateDevice);
        Log.i("ConnectivityCtrlService", "onPairStateChanged..mClientCallbacks count:" +
                mClientCallbacks.size());

        try {
            for (IConnectivityEventCallback callback : mClientCallbacks) {
                callback.onPairStateChanged(dd, state);
            }
        } catch (RemoteException e) {
            Log.e("ConnectivityCtrlService", "Remote exception in onPairStateChanged..");
        }
    }

    /**
     * For a classic Bluetooth device with pairedState 1, the existing bond is removed before
     * pairing again. If unpairing fails, clients get the failure callback and no pairing is
     * attempted.
     */
    private boolean handleA2dpPairingRequest(RemoteDeviceInternal device, int pairedState) {

        String address = device.getAddress();

        boolean state = false;
        Log.d("ConnectivityCtrlService", "handleA2dpPairingRequest for device:" + device);
        if (BluetoothDevice.DEVICE_TYPE_CLASSIC == device.getType()) {
            if (pairedState == 1) {
                // Trigger Unpairing;
                Log.i("ConnectivityCtrlService", "Unpairing from the device [" + device + "]");
                if (!mBTControllerManager.unPairDevice(address)) {
                    Log.e("ConnectivityCtrlService", "Unpairing unsuccessful for the device [" + device + "]");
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
                Log.d("ConnectivityCtrlService", "Connected a2dp count:" + connectedList.size());
                // Only the first connected device in these categories is checked. If it is a
                // different device, the new one is stored as the pending connection request and
                // the old one is disconnected. The method returns true without starting pairing.
                if (connectedList.size() > 0
                    && !connectedList.get(0).getAddress().equals(address)) {
                    Log.i("ConnectivityCtrlService", "handleA2dpPairingRequest..Pending connection request"
                            + " initialized");
                    setConnectionRequestDevice(device);
                    mBTControllerManager.disconnectDevice(connectedList.get(0).getAddress(), null);
                    return true;
                } else {
                    Log.i("ConnectivityCtrlService", "handleA2dpPairingRequest..initiate pairing for device:"
                                                    + device);
                    state = mBTControllerManager.pairDevice(address);
                    mDeviceInPairingState.set(state);
                    // The target is already the connected device or nothing is connected, so any
                    // earlier pending request is dropped.
                    setConnectionRequestDevice(null);
                }
            } else {
            Log.i("ConnectivityCtrlService", "handleA2dpPairingRequest..initiate pairing for non-a2dp device:"
                                    + device);
            state = mBTControllerManager.pairDevice(address);
            mDeviceInPairingState.set(state);
            }
            // Both classic paths report a failed pairDevice call to clients with the same state
            // value used when unpairing fails.
            if (state == false) {
                    sendPairCallback(device, 2);
            }
        } else {
            // Trigger Pairing
            Log.i("ConnectivityCtrlService", "Pairing to the WiFi device [" + device + "]");
            // The Wi-Fi path sends no failure callback and leaves mDeviceInPairingState unchanged.
            state = mWifiControllerManager.pairDevice(address);
        }
        return state;
    }

    private List<RemoteDevice> getConnectedDeviceListInternal(int type, int[] styles) {
        List<RemoteDeviceInternal> list;
        Log.d("ConnectivityCtrlService", "getConnectedDeviceList");
        List<Integer> ll = null;
        // A null or empty styles array passes a null filter to the managers.
        if (styles != null && styles.length > 0) {
            ll = new ArrayList<>();
            for (int style : styles) {
                ll.add(style);
            }
        }

        list = mBTControllerManager.getConnectedDevicesList(ll);
        list.addAll(mWifiControllerManager.getConnectedDevicesList(ll));
        list.addAll(Utils.getLightningDeviceList(getApplicationContext()));

        List<RemoteDevice> retlist;
        if (list == null) {
            Log.i("ConnectivityCtrlService", "getConnectedDeviceList==null");
            retlist = null;
        } else {
            retlist = new ArrayList<>();
            for (RemoteDeviceInternal device : list) {
                String deviceAddress = device.getAddress();
                // The cached instance wins over the freshly listed one, so the connection state
                // checked below comes from the cache.
                RemoteDeviceInternal rd = mRemoteDeviceMap.get(deviceAddress);
                if (rd == null) {
                    rd = device;
                    mRemoteDeviceMap.put(deviceAddress, rd);
                }
                // Devices that are not connected are left out of the result and get neither the IR
                // nor the embedded mode switch.
                if (rd.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                    Log.e("ConnectivityCtrlService", "Remote device is not connected :[" + rd + "]");
                    continue;
                } else {
                    updateRemoteDetails(rd);
                    RemoteDevice d = new RemoteDevice(rd);
                    retlist.add(d);
                }
                Log.d("ConnectivityCtrlService", "Remote device not present in dd map:[" + rd + "]");
                if (DEBUG) {
                    Log.d("ConnectivityCtrlService", "getConnectedDeviceList.switching IR mode based on demoMode:"
                        + mDemoMode);
                }
                // LE devices never get either switch. Other devices get the IR switch only outside
                // demo mode, but always get the embedded mode switch.
                if (rd.getType() != BluetoothDevice.DEVICE_TYPE_LE && !mDemoMode) {
                    Log.i("ConnectivityCtrlService", "Calling proceedIRSwitch for device[" + rd + "] on getConnectedDeviceList call");
                    proceedIRSwitch(rd, 0);
                }
                if (rd.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    Log.i("ConnectivityCtrlService", "Calling proceedEmbeddedModeSwitch for device[" + rd + "] on getConnectedDeviceList call");
                    proceedEmbeddedModeSwitch(rd);
                }
            }
            Log.d("ConnectivityCtrlService", "getConnectedDeviceList size[" + retlist.size() + "]");
        }
        return retlist;
    }

    private boolean handleMediaCommand(int mediaCommand) {
           boolean bRet = false;
           Log.d("ConnectivityCtrlService", "handleMediaCommand..mediaCommand:" + mediaCommand);
           if (mBTControllerManager != null) {
               mBTControllerManager.handleMediaEvents(mediaCommand);
           }

           return bRet;

    }

     private boolean connectToAnyDeviceNext(RemoteDeviceInternal device) {
         boolean bRet = true;

         // With no candidates left, the mode is switched off and false is returned without
         // notifying clients.
         if (mCurrentConnectAnyDeviceList.size() <= 0) {
             Log.e("ConnectivityCtrlService", "connectToAnyDeviceNext not successful as there is no device to connect");
             bRet = false;
             mConnectToAnyDeviceEnabled.set(false);
         } else {

             // A null device, for example from forceRemoteReconnect, skips the state handling and
             // goes straight to trying candidates.
             if ((device != null) &&
                   ConnectivityManager.matchCategory(device.getCategory(),
                         mConnectToAnyDeviceCategories))
             {
                 switch(device.getConnectionState()){
                  case BluetoothProfile.STATE_CONNECTED:
                      // Success ends the whole connect-to-any sequence, so the remaining
                      // candidates are discarded.
                      mCurrentConnectAnyDeviceList.clear();
                      mConnectToAnyDeviceEnabled.set(false);
                      Log.d("ConnectivityCtrlService", "Device connection successful for connectToAnyDevice"
                                                    + " rd:[" + device + "]");
                      return true;
                  case BluetoothProfile.STATE_DISCONNECTED:
                      Log.d("ConnectivityCtrlService", "Device connection unsuccessful for connectToAnyDevice"
                                                    + " rd:[" + device + "]");
                      // A failed device is dropped so it is not retried. Control then falls
                      // through to default, and the loop below tries the next candidate.
                      mCurrentConnectAnyDeviceList.remove(device.getAddress());

                  default:
                      break;
                 }
             }
             Log.d("ConnectivityCtrlService", "connectToAnyDeviceNext size:" + mCurrentConnectAnyDeviceList.size());

             Iterator<Map.Entry<String, RemoteDeviceInternal>> entries =
                 mCurrentConnectAnyDeviceList.entrySet().iterator();

             if (entries != null) {
                   Map.Entry entry;
                   while (entries.hasNext()) {
                           entry = entries.next();
                           // The first candidate whose connect request is accepted stays in the
                           // map. It leaves when its later connect or disconnect result comes back
                           // here. Candidates whose request is rejected also stay and are tried
                           // again on the next call.
                           if (mBTControllerManager.connectDevice((String)entry.getKey(), null))
                           {
                                   Log.d("ConnectivityCtrlService", "Connect request successfully processed for"
                               + " remote device [" + entry.getValue() + "]");
                               bRet = true;
                               mConnectToAnyDeviceEnabled.set(true);
                               mDeviceInConnectingState.set(true);
                               return bRet;
                           }
                   }
             }

             // No candidate accepted a request, so clients get onConnectStateChanged with a null
             // device and state 0.
             mConnectToAnyDeviceEnabled.set(false);
             Log.d("ConnectivityCtrlService", "ConnectToAnyDevice request failed");
             try {
                     for (IConnectivityEventCallback callback : mClientCallbacks) {
                         callback.onConnectStateChanged(null, 0);
                     }
             } catch (RemoteException e) {
                     Log.e("ConnectivityCtrlService", "RemoteException onConnectStateChanged");
             }
             bRet = false;

         }

         return bRet;
     }

    private boolean isDeviceBluetoothDiscoverable() {
       boolean result = false;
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
     * Only the first connected device in this category is wiped. With none connected, clients are
     * told at once that the wipe is complete.
     */
    private void handleRemoteWipeRequest() {
        Log.i("ConnectivityCtrlService", "handleRemoteWipeRequest");
        List<RemoteDeviceInternal> list = mBTControllerManager.getConnectedDevicesList
                (new ArrayList<>(Arrays.asList(10)));
        if (list != null && list.size() > 0) {
            Log.d("ConnectivityCtrlService", "Total remotes:" + list.size());
            RemoteDeviceInternal device = list.get(0);
            Log.d("ConnectivityCtrlService", "Wiping remote controller:" + device);
            remoteFactoryWipe(device.getAddress(), device.getPid(), device.getVid());
        } else {
            Log.i("ConnectivityCtrlService", "No connected remotes. Send wipe complete callback to clients");
            try {
                for (IConnectivityEventCallback callback : mClientCallbacks) {
                        callback.onRemoteWipeComplete();
                }
            } catch (RemoteException e) {
                Log.e("ConnectivityCtrlService", "RemoteException handleRemoteWipeRequest");
            }
        }
    }

    private void updateRemoteDetails(final RemoteDeviceInternal rd) {
        if (rd != null) {
            // The checks run later on the handler thread. So the DFU check and the connection
            // state reflect the moment the task runs, not when it was posted.
            mHandler.post(new Runnable() {
            @Override
                    public void run() {
                            if (isDfuInSession()) {
                                    Log.e("ConnectivityCtrlService", "Do not update remote details when DFU session is in" +
                                            " progress");
                                    return;
                            }
                            String dsn = rd.getDSN();
                            // The version is requested only when the device is connected, in this
                            // category, and has no DSN yet. A device that already has a DSN is not
                            // queried again.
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

    private boolean isAmazonRemote(RemoteDeviceInternal rd) {
        return ConnectivityManager.matchCategory(rd.getCategory(),
                 new ArrayList<>(Arrays.asList(
                 10)));
    }

    /**
     * Returns null for a null device, an empty address or an address not in the cache.
     */
    private RemoteDeviceInternal getRemoteDeviceInternal(RemoteDevice device) {
        RemoteDeviceInternal rd = null;
        if (device == null) {
            Log.e("ConnectivityCtrlService", "Remote device is null");
        } else {
            String address = device.getAddress();
            if (TextUtils.isEmpty(address)){
                Log.e("ConnectivityCtrlService", "Returning  a remote device with invalid address");
            } else {
                rd  =mRemoteDeviceMap.get(address);
                if (rd == null) {
                    Log.e("ConnectivityCtrlService", "Couldn't find cached remote device with address ["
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
         * Runs on every timer tick. Once the adapter is enabled, it cancels itself and runs the
         * reconnect sequence once. It gives up after MAX_COUNTER runs if the adapter never comes
         * up.
         */
        private static final int AUTO_RECONNECT_TIME = 2 * 1000;  //2 second
        private static final int MAX_COUNTER = 15;
        private static final int FORCED_RECOONECT_TIME = 5 * 1000;  //5 second

        int counter = 0;

        @Override
        public void run() {
            if (mBTControllerManager.isAdapterEnabled()) {
                // Cancel first so no later tick starts a second sequence. The sequence blocks this
                // thread for about AUTO_RECONNECT_TIME plus FORCED_RECOONECT_TIME, 7 seconds.
                cancel();
                Log.d("ConnectivityCtrlService", "BLE STATE ON, CONTINUE");
                int noOfRemotesConnectedBeforeIR = connectedRemotes();
                int noOfRemotesConnectedAfterWait = waitForAutoReconnection();
                forceRemoteReconnect();
                int noOfRemotesConnectedAfterIR = connectedRemotes();
                emitMetricsForIrFallback(noOfRemotesConnectedBeforeIR,
                        noOfRemotesConnectedAfterWait, noOfRemotesConnectedAfterIR);
            }
            // The counter still advances after a successful run. If that run was the last allowed
            // one, cancel is called again and the adapter check finds it enabled.
            counter++;
            if (counter == MAX_COUNTER){
                cancel();
                Log.d("ConnectivityCtrlService", "Counter is completed now");
                if (!mBTControllerManager.isAdapterEnabled()) {
                    Log.e("ConnectivityCtrlService", "BLE STATE OFF even after waiting 15 seconds");
                    recordKdmMetricCounter("IRfallback",
                            "BTUnAvailable", 1);
                }
            }
        }

        private int connectedRemotes() {
            List<RemoteDeviceInternal> connectedRemotes =
                    mBTControllerManager.getConnectedDevicesList(
                            new ArrayList<>(Arrays.asList(
                                    10)));
            Log.d("ConnectivityCtrlService", "Connected remote size" + connectedRemotes.size());
            return connectedRemotes.size();
        }

        private int waitForAutoReconnection() {
           try {
                Thread.sleep(AUTO_RECONNECT_TIME);
           } catch (InterruptedException e) {
               Log.e("ConnectivityCtrlService", "Interrupted");
           }
           return connectedRemotes();
        }

        private void forceRemoteReconnect(){
            Log.d("ConnectivityCtrlService", "Before mCurrentConnectAnyDeviceList size:" +
                    mCurrentConnectAnyDeviceList.size());
            // Every paired but unconnected device in the connect-to-any categories is added as a
            // candidate before the chain starts.
            for (RemoteDeviceInternal rd :mBTControllerManager.getPairedDevicesList
                    (mConnectToAnyDeviceCategories)) {
                if (rd.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                        Log.d("ConnectivityCtrlService", "Adding Device mCurrentConnectAnyDeviceList : " + rd);
                        mCurrentConnectAnyDeviceList.put(rd.getAddress(),rd);
                }
            }
            Log.d("ConnectivityCtrlService", "After mCurrentConnectAnyDeviceList size:" +
                    mCurrentConnectAnyDeviceList.size());

            // Starts the first connect attempt. The sleep gives it time to finish before the
            // caller counts connected remotes again.
            connectToAnyDeviceNext(null);
            try {
                Thread.sleep(FORCED_RECOONECT_TIME);
            } catch (InterruptedException e) {
                Log.e("ConnectivityCtrlService", "Interrupted");
            }
        }

        private void emitMetricsForIrFallback(int noOfRemotesConnectedBeforeIR,
                                              int noOfRemotesConnectedAfterCheckBT,
                                              int noOfRemotesConnectedAfterIR) {
            // With counts of 1 before, 2 after the wait and 4 after the forced reconnect, this
            // gives 1 automatic, 2 forced and 3 during. A count goes negative if remotes drop in
            // between.
            int noOfRemotesConnectedAutomatic = noOfRemotesConnectedAfterCheckBT -
                                                noOfRemotesConnectedBeforeIR ;
            int noOfRemotesConnectedByForce = noOfRemotesConnectedAfterIR -
                                              noOfRemotesConnectedAfterCheckBT;
            int noOfRemotesConnectedDuringIR = noOfRemotesConnectedAfterIR -
                                               noOfRemotesConnectedBeforeIR;

            recordKdmMetricRemoteConnected("IRfallback",
                                           "IRRemoteConnectivity",
                                           1, noOfRemotesConnectedAutomatic,
                                           noOfRemotesConnectedByForce, noOfRemotesConnectedDuringIR);
            }
    }

    /**
     * An inner class which implements DeathRecipient of a Binder object to track
     * the client who registers an IStreamingEventCallback.
     */
    private class StreamingClientUndertaker implements IBinder.DeathRecipient {
        private IStreamingEventCallback mCallback;

        public StreamingClientUndertaker(IStreamingEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void binderDied() {
            // A callback that was never registered, or is already gone, is only logged. The remove
            // below then has no effect.
            if (!mStreamingClientCallbacks.contains(mCallback)) {
                Log.e("ConnectivityCtrlService", "StreamingClientUndertaker callback:[" + mCallback + "] do not exist");
            }
            Log.d("ConnectivityCtrlService", "StreamingClientUndertaker removing callback:[" + mCallback + "]");
            mStreamingClientCallbacks.remove(mCallback);
        }
    }

    /**
     * An inner class which implements DeathRecipient of a Binder object to track
     * the client who registers an IConnectivityEventCallback.
     */
    private class ClientUndertaker implements IBinder.DeathRecipient {
        private IConnectivityEventCallback mCallback;

        public ClientUndertaker(IConnectivityEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void binderDied() {
            // A callback that was never registered, or is already gone, is only logged. The remove
            // below then has no effect.
            if (!mClientCallbacks.contains(mCallback)) {
                Log.e("ConnectivityCtrlService", "ClientUndertaker callback:[" + mCallback + "] do not exist");
            }
            Log.d("ConnectivityCtrlService", "ClientUndertaker removing callback:[" + mCallback + "]");
            mClientCallbacks.remove(mCallback);
        }
    }
}
