/*
 * Bridges a Wi-Fi P2P remote service to the ConnectivityEventCallback registered in initialize.
 * Broadcasts from that service are posted onto a private HandlerThread, decoded there, and turned
 * into device-added, scan, headphone, connection and pairing callbacks. The query and command
 * methods call the WifiAdapterBase directly and wrap each WifiP2pDevice through
 * RemoteDeviceManager. When the screen-mirroring system feature is present, no adapter or thread
 * is created: initialize then registers nothing, and the adapter-backed methods return false or
 * empty lists. The expected order is the constructor, then initialize once, then cleanup.
 */
package com.amazon.connectivitycontroller.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.InputDevice;

import com.amazon.android.service.wifi.WifiAdapter;
import com.amazon.android.service.wifi.WifiAdapterBase;
import com.amazon.connectivitycontroller.Manifest;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class abstracts the basic Wifi remote functionalities.
 * It wraps the wifi adapter and forwards the wifi events to the registered callback.
 */
public final class WifiControllerManager implements BaseControllerManager {
    private static final String TAG = "WifiController";
    private Context mContext;

    private static final String HANDLER_THREAD_NAME = "WifiControllerMgr";

    /**
     * Null when the screen-mirroring feature is present. Every adapter-backed method checks for
     * this and then reports failure or an empty list.
     */
    private WifiAdapterBase mWifiAdapter;

    //Registered for returning various callbacks to the user
    private ConnectivityEventCallback mRegisteredCallback;

    //Handler to process the incoming callbacks
    private Handler mHandler;

    //Handler thread for the incoming broadcast
    private HandlerThread mHandlerThread;

    /**
     * The handler is created before the receiver is registered because onReceive posts to it.
     * HandlerThread.start may run only once, so this method must not be called twice. It returns
     * false, having registered nothing, when the screen-mirroring feature is present.
     */
    @Override
    public boolean initialize(ConnectivityEventCallback callback) {
        boolean success = false;

        // The callback is stored even when registration is skipped.
        mRegisteredCallback = callback;

        IntentFilter deviceIntentFilter = new IntentFilter();
        PackageManager packageManager = mContext.getPackageManager();
        if (!packageManager.hasSystemFeature("amazon.software.screen_mirroring")) {
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
            deviceIntentFilter.addAction("com.amazon.android.service.wifi.DEVICE_FOUND");
            deviceIntentFilter.addAction("com.amazon.android.service.wifi.DISCOVERY_STARTED");
            deviceIntentFilter.addAction("com.amazon.android.service.wifi.DISCOVERY_FINISHED");
            deviceIntentFilter.addAction("com.amazon.android.service.wifi.HEADPHONES_PLUGGED");
            deviceIntentFilter.addAction("com.amazon.android.service.wifi.CONNECTION_STATUS");
            deviceIntentFilter.addAction("com.amazon.android.service.wifi.BOND_STATUS");
            //Register broadcast receiver for receiving the events from wifi; only senders
            //holding the CONNECTIVITY permission reach it
            mContext.registerReceiver(mBroadcastReceiver, deviceIntentFilter,
                    Manifest.permission.CONNECTIVITY, null);
            success = true;
        }
        return success;
    }

    /**
     * Keeps the application context, so registerReceiver and unregisterReceiver always act on the
     * same context whatever the caller passed. The adapter and thread exist only under the same
     * feature check that initialize and cleanup use.
     */
    public WifiControllerManager(final Context context) {
        mContext = context.getApplicationContext();
        PackageManager packageManager = mContext.getPackageManager();
        if (!packageManager.hasSystemFeature("amazon.software.screen_mirroring")) {
            mWifiAdapter = WifiAdapter.getDefaultAdapter();
            mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        }
    }

    private void handleHeadPhonesPluggedEvent(InputDevice device, boolean plugged) {
        mRegisteredCallback.onHeadphonePlugged(device, plugged);
    }

    private void handleScanChanged(boolean started) {
        Log.d(TAG, "handleScanChanged with state [" + started + "]");
        mRegisteredCallback.onScanStateChanged(started);
    }

    private void handleDeviceAdded(WifiP2pDevice dd) {
        if (dd == null) {
            Log.e(TAG, "ondeviceAdded..Invalid device");
            return;
        }

        // A null result means RemoteDeviceManager could not build a remote for the device, and the
        // event is dropped without a callback.
        RemoteDeviceInternal rd = RemoteDeviceManager.getInstance(mContext).getRemoteDevice(dd);

        if (rd == null) {
            return;
        } else {
            Log.i(TAG, "sending device added callback");
            mRegisteredCallback.onDeviceAdded(rd);
        }
    }

    private void handleConnectionStateChanged(WifiP2pDevice dd, int newState) {
        if (dd == null) {
            Log.e(TAG, "handleConnectionStateChanged..Invalid device");
            return;
        }
        RemoteDeviceInternal rd = RemoteDeviceManager.getInstance(mContext).getRemoteDevice(dd);

        if (rd == null) {
            Log.e(TAG, "Remote device can't be created for discovered Wifi device");
            return;
        }

        if (Utils.allowDebugging()) {
            Log.d(TAG, "handleConnectionStateChanged..device:" + rd + ", new state[" + newState + "]");
        }

        // For the three states handled below, this equals newState.
        int connState = getInternalConnectionState(newState);

        // State 1 is reported as a fresh pairing. Pairing states 0 and then 1 are set and
        // announced before connection state 1, so listeners see that order.
        if (newState == 1) {
            //Inform higher layer that the remote is paired and connected
            rd.setPairingState(0);
            mRegisteredCallback.onPairStateChanged(rd, 0);

            rd.setPairingState(1);
            mRegisteredCallback.onPairStateChanged(rd, 1);

            rd.setConnectionState(connState);
            mRegisteredCallback.onConnectStateChanged(rd, connState);
        } else if (newState == 2) {
            //Inform higher layer of the new connection state and the paired state
            rd.setConnectionState(connState);
            // Here the connection is announced before the pairing state, the reverse of the state
            // 1 branch.
            mRegisteredCallback.onConnectStateChanged(rd, connState);
            mRegisteredCallback.onPairStateChanged(rd, 1);
        } else if (newState == 0) {
            //Inform higher layer that the remote is disconnected
            rd.setConnectionState(connState);
            // A disconnect is reported as connection state 0 followed by pairing state 2. newState
            // 3, or any other value, matches no branch and produces no callback.
            mRegisteredCallback.onConnectStateChanged(rd, connState);
            rd.setPairingState(2);
            mRegisteredCallback.onPairStateChanged(rd, 2);
        }
    }

    /**
     * Only logs. The receiver has already ensured device is non-null before calling this.
     */
    private void handleBondStateChanged(WifiP2pDevice device, int newState) {
        //Currently this callback is not useful because there is little clarity on the semantics between bond and connect state
        //As of now we are considering connect/disconnect as the actual events for the devices which is received from handleConnectionStateChanged
        //We are simply logging through this event
        Log.d(TAG, "handleBondStateChanged..device:[" + ConnectivityManager.maskMACAddress(device.deviceAddress) + "], new state[" + newState + "]");
    }

    /**
     * Drops the callback, then unregisters the receiver and quits the handler thread. Call it only
     * after a successful initialize, because unregistering a receiver that was never registered
     * throws IllegalArgumentException. It always returns false.
     */
    @Override
    public boolean cleanup() {
        mRegisteredCallback = null;
        PackageManager packageManager = mContext.getPackageManager();
        if (!packageManager.hasSystemFeature("amazon.software.screen_mirroring")) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mHandlerThread.quit();
        }
        return false;
    }

    /**
     * True only means an adapter was present and the request was handed to it. Scan start and
     * finish arrive later as DISCOVERY_STARTED and DISCOVERY_FINISHED broadcasts.
     */
    @Override
    public boolean startDiscovery() {
        Log.d(TAG, "startDiscovery called");

        boolean success = false;
        if (mWifiAdapter == null) {
            Log.e(TAG, "Invalid wifi adapter");
        } else {
            mWifiAdapter.startDiscovery();
            success = true;
        }
        return success;
    }

    /**
     * Pairing mode has no effect here and always reports false.
     */
    @Override
    public boolean enterPairingMode(int discoverableTime) {
        return false;
    }

    @Override
    public boolean stopDiscovery() {
        Log.d(TAG, "stopDiscovery called");

        boolean success = false;
        if (mWifiAdapter == null) {
            Log.e(TAG, "Invalid wifi adapter");
        } else {
            mWifiAdapter.cancelDiscovery();
            success = true;
        }
        return success;
    }

    @Override
    public boolean exitPairingMode() {
        return false;
    }


    @Override
    //For wifi, connect and pairing is same. Pairing simply triggers the connection.
    //Disconnect is a no-op for wifi remotes.
    public boolean connectDevice(String address, String profile) {
        // Works by early exits. No adapter, a null address or an address the adapter does not know
        // gives false. An already connected device gives true without a new connect. Otherwise the
        // result of mWifiAdapter.connect decides.
        boolean success = false;

        Log.d(TAG, "connectDevice with device with address [" + ConnectivityManager.maskMACAddress(address) + "]");

        if (mWifiAdapter == null) {
            Log.e(TAG, "Invalid wifi adapter");
        } else {
            if (address == null) {
                Log.e(TAG, "ConnectDevice..null address..return");
                return false;
            }

            WifiP2pDevice device = mWifiAdapter.getDevice(address);

            if (device == null) {
                Log.e(TAG, "Disconnecting invalid device..return");
                return false;
            }

            if (mWifiAdapter.isDeviceConnected(address)) {
                Log.d(TAG, "Device already connected");
                return true;
            }

            if (mWifiAdapter.connect(device) == false) {
                Log.d(TAG, "Failed to connect to device with address [" + ConnectivityManager.maskMACAddress(address) + "]");
            } else {
                success = true;
            }
        }

        return success;
    }

    /**
     * Never touches the adapter. False tells the caller that nothing was done.
     */
    @Override
    public boolean disconnectDevice(String address, String profile) {
        Log.d(TAG, "Disconnecting the device with address [" + ConnectivityManager.maskMACAddress(address) +
                "] is a no-op for wifi remotes");
        return false;
    }

    /**
     * Reuses connectDevice with no profile, so the result follows the same rules.
     */
    @Override
    public boolean pairDevice(String address) {
        Log.d(TAG, "Pairing the device with address [" + ConnectivityManager.maskMACAddress(address) + "]");
        return connectDevice(address, null);
    }

    @Override
    public boolean unPairDevice(String address) {
        Log.d(TAG, "Unpairing the device with address [" + ConnectivityManager.maskMACAddress(address) + "] is a no-op for wifi remotes");
        return false;
    }

    /**
     * Builds remotes for the adapter's connected devices, filtered by category. Every returned
     * remote is set to pairing state 1 and connection state 2 before it is returned.
     */
    @Override
    public List<RemoteDeviceInternal> getConnectedDevicesList(List<Integer> categories) {
        Log.i(TAG, "getPairedDevicesList Wifi");
        List<RemoteDeviceInternal> rdlist = new ArrayList<RemoteDeviceInternal>();

        if (mWifiAdapter == null) {
            Log.e(TAG, "getConnectedDevicesList..Invalid wifi adapter");
        } else {
            //Lets return only the connected list of devices
            Collection<WifiP2pDevice> connectedDevices = mWifiAdapter.getConnectedDevices().getDeviceList();

            for (WifiP2pDevice dd : connectedDevices) {
                // A null or empty category list means no filtering. Otherwise the type derived
                // from the device name must match one of the categories.
                if ((categories != null) && (categories.size() > 0) &&
                        ConnectivityManager.matchCategory(RemoteDeviceManager.getType(dd.deviceName), categories) == false) {
                    continue;
                }

                //Request the RemoteDeviceManager to create an instance from the device object
                RemoteDeviceInternal rd = RemoteDeviceManager.getInstance(mContext).getRemoteDevice(dd);

                if (rd == null) {
                    Log.e(TAG, "RemoteDeviceInternal is null for MAC:" + dd.deviceAddress);
                    continue;
                }

                //set the pair and connectivity states
                rd.setPairingState(1);
                rd.setConnectionState(2);

                rdlist.add(rd);
            }
            Log.i(TAG, "Wifi getPairedDevicesList..rdlist size:" + rdlist.size());
        }

        return rdlist;
    }

    /**
     * Uses the same category filter as the other list methods, but returns the raw addresses of
     * awake devices and builds no remote objects.
     */
    public List<String> getAwakeDevicesList(List<Integer> categories) {
        List<String> rdlist = new ArrayList<String>();

        if (mWifiAdapter == null) {
            Log.e(TAG, "getAwakeDevicesList..Invalid wifi adapter");
        } else {
            Collection<WifiP2pDevice> awakeDevices = mWifiAdapter.getAwakeDevices().getDeviceList();

            for (WifiP2pDevice dd : awakeDevices) {
                if ((categories != null) && (categories.size() > 0) &&
                        ConnectivityManager.matchCategory(RemoteDeviceManager.getType(dd.deviceName), categories) == false) {
                    continue;
                }
                rdlist.add(dd.deviceAddress);
            }
        }

        return rdlist;
    }

    /**
     * Reads the paired set rather than the connected one, and gives each remote the same pairing
     * state 1 and connection state 2 as getConnectedDevicesList does.
     */
    @Override
    public List<RemoteDeviceInternal> getPairedDevicesList(List<Integer> categories) {
        List<RemoteDeviceInternal> rdlist = new ArrayList<RemoteDeviceInternal>();

        if (mWifiAdapter == null) {
            Log.e(TAG, "getPairedDevicesAddressList..Invalid wifi adapter");
        } else {
            Collection<WifiP2pDevice> pairedDevices = mWifiAdapter.getPairedDevices().getDeviceList();

            for (WifiP2pDevice dd : pairedDevices) {
                if ((categories != null) && (categories.size() > 0) &&
                        ConnectivityManager.matchCategory(RemoteDeviceManager.getType(dd.deviceName), categories) == false) {
                    continue;
                }

                //Request the RemoteDeviceManager to create an instance from the device object
                RemoteDeviceInternal rd = RemoteDeviceManager.getInstance(mContext).getRemoteDevice(dd);

                if (rd == null) {
                    Log.e(TAG, "RemoteDeviceInternal is null for MAC:" + dd.deviceAddress);
                    continue;
                }

                //set the pair and connectivity states
                rd.setPairingState(1);
                rd.setConnectionState(2);

                rdlist.add(rd);
            }
        }

        return rdlist;
    }

    /**
     * Address-only counterpart of getConnectedDevicesList. A device is listed here even if
     * RemoteDeviceManager could not build a remote for it.
     */
    @Override
    public List<String> getConnectedDevicesAddressList(List<Integer> categories) {
        List<String> rdlist = new ArrayList<String>();

        if (mWifiAdapter == null) {
            Log.e(TAG, "getPairedDevicesAddressList..Invalid wifi adapter");
        } else {
            //Lets return only the connected list of devices
            Collection<WifiP2pDevice> connectedDevices = mWifiAdapter.getConnectedDevices().getDeviceList();

            for (WifiP2pDevice dd : connectedDevices) {
                if ((categories != null) && (categories.size() > 0) &&
                        ConnectivityManager.matchCategory(RemoteDeviceManager.getType(dd.deviceName), categories) == false) {
                    continue;
                }
                rdlist.add(dd.deviceAddress);
            }
        }

        return rdlist;
    }

    /**
     * Address-only counterpart of getPairedDevicesList, with the same category filter.
     */
    @Override
    public List<String> getPairedDevicesAddressList(List<Integer> categories) {
        List<String> rdlist = new ArrayList<String>();

        if (mWifiAdapter == null) {
            Log.e(TAG, "getPairedDevicesAddressList..Invalid wifi adapter");
        } else {
            Collection<WifiP2pDevice> pairedDevices = mWifiAdapter.getPairedDevices().getDeviceList();

            for (WifiP2pDevice dd : pairedDevices) {
                if ((categories != null) && (categories.size() > 0) &&
                        ConnectivityManager.matchCategory(RemoteDeviceManager.getType(dd.deviceName), categories) == false) {
                    continue;
                }

                rdlist.add(dd.deviceAddress);
            }
        }

        return rdlist;
    }

    //The broadcast receiver for all the Wifi layer communication
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Called on the main thread, since no scheduler Handler was given at registration. The
        // work is posted to mHandler so that all event handling runs in order on the handler
        // thread.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // All the processing for a broadcast message should be done on a thread
            // that is safe for this object
            mHandler.post(new Runnable() {
                public void run() {
                    if (intent == null) {
                        Log.e(TAG, "Broadcast intent is null..return");
                        return;
                    }

                    final String action = intent.getAction();

                    if (action == null) {
                        Log.e(TAG, "Invalid broadcast action for wifi event");
                        return;
                    }

                    Log.d(TAG, "Intent received:["+intent.toString()+"]");

                    //If it's a headphone event, handle it separately and exit
                    if ("com.amazon.android.service.wifi.HEADPHONES_PLUGGED".equals(action)) {
                        // Headphone and discovery events carry no wifiP2pDevice extra, so they are
                        // handled before that extra is required.
                        InputDevice device = intent.getParcelableExtra("input_device");
                        if (device == null) {
                            Log.e(TAG, "Missing InputDevice extra");
                            return;
                        }

                        // A missing plugged extra is read as unplugged.
                        final boolean plugged = intent.getBooleanExtra("plugged", false);
                        handleHeadPhonesPluggedEvent(device, plugged);
                        return;
                    } else if ("com.amazon.android.service.wifi.DISCOVERY_STARTED".equals(action)) {
                        handleScanChanged(true);
                        return;
                    } else if ("com.amazon.android.service.wifi.DISCOVERY_FINISHED".equals(action)) {
                        handleScanChanged(false);
                        return;
                    }

                    //If device extra is missing, ignore the command
                    final WifiP2pDevice dd = intent.getParcelableExtra("wifiP2pDevice");
                    // All remaining actions need the device extra, and without it the event is
                    // dropped.
                    if (dd == null) {
                        Log.e(TAG, "Invalid wifi device");
                        return;
                    }

                    //now handle the specific broadcast events
                    if ("com.amazon.android.service.wifi.DEVICE_FOUND".equals(action)) {
                        //Now we found the device. initiate creation of the internal remote device class from this device object
                        //and send it to higher layers.
                        handleDeviceAdded(dd);
                        return;
                    } else if ("com.amazon.android.service.wifi.CONNECTION_STATUS".equals(action)) {
                        // A missing connection_state extra defaults to 0, which
                        // handleConnectionStateChanged reports as a disconnect.
                        final int connstate = intent.getIntExtra("connection_state", 0);
                        handleConnectionStateChanged(dd, connstate);
                        return;
                    } else if ("com.amazon.android.service.wifi.BOND_STATUS".equals(action)) {
                        // A missing bond_state extra defaults to 1. The value is only logged.
                        final int bondstate = intent.getIntExtra("bond_state", 1);
                        handleBondStateChanged(dd, bondstate);
                        return;
                    }
                }
            });
        }
    };

    /**
     * Values 0 through 3 map to themselves, so 2 stays 2, and any other value, such as 7, becomes
     * -1. That -1 is never sent, because only newState 0, 1 and 2 trigger callbacks.
     */
    private int getInternalConnectionState(int extConnState) {
        int connstate;
        switch (extConnState) {
            case 0:
                connstate = 0;
                break;
            case 1:
                connstate = 1;
                break;
            case 2:
                connstate = 2;
                break;
            case 3:
                connstate = 3;
                break;
            default:
                connstate = -1;
                break;
        }

        return connstate;
    }

    @SuppressWarnings("unused")
    private int getInternalPairingState(int extPairState) {
        int pstate;
        switch (extPairState) {
            case 0:
                pstate = 1;
                break;
            case 1:
                pstate = 2;
                break;
            default:
                pstate = 2;
                break;
        }

        return pstate;
    }
}
