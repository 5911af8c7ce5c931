/*
 * Registers one BroadcastReceiver for adapter and device broadcasts and passes each one on to
 * every registered BluetoothCallback, first making sure the device it names has an entry in the
 * shared CachedBluetoothDeviceManager. Adapter state and discovery broadcasts are handled in the
 * receiver itself. Every other action in the filter goes to handleDeviceEvent, which creates the
 * cache entry on first sight and picks the callback by action. Bonded devices are read into the
 * cache at construction and again whenever the adapter reports STATE_ON, so paired devices are
 * cached even before any device broadcast arrives.
 */
package com.amazon.connectivitycontroller.settingslib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the adapter's broadcasts into BluetoothCallback events for the registered callbacks,
 * keeping the cached devices up to date.
 */
public final class BluetoothEventManager {
    /**
     * Matched as a plain string. handleDeviceEvent reports it as onDeviceDeleted, but the cache
     * entry itself is kept.
     */
    private static final String ACTION_DISAPPEARED = "android.bluetooth.device.action.DISAPPEARED";

    private final LocalBluetoothAdapter mLocalAdapter;
    private final CachedBluetoothDeviceManager mDeviceManager;
    private final LocalBluetoothProfileManager mProfileManager;
    /**
     * Copy-on-write, so callbacks can register or unregister while a broadcast is being
     * dispatched. Each loop walks the snapshot taken when it began.
     */
    private final List<BluetoothCallback> mCallbacks = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing, and it is still passed on to
                // the callbacks as the state.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    // Refreshing before the callbacks run means a callback reacting to STATE_ON
                    // already finds the bonded devices cached.
                    readPairedDevices();
                }
                for (BluetoothCallback callback : mCallbacks) {
                    callback.onBluetoothStateChanged(state);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)
                    || BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // One callback covers both actions: true for started, false for finished.
                boolean started = BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action);
                for (BluetoothCallback callback : mCallbacks) {
                    callback.onScanningStateChanged(started);
                }
            } else {
                // Reached by the connection-state, found, disappeared, bond and ACL actions, which
                // are the remaining entries of the filter.
                handleDeviceEvent(action, intent);
            }
        }
    };

    BluetoothEventManager(Context context, LocalBluetoothAdapter adapter,
            CachedBluetoothDeviceManager deviceManager, LocalBluetoothProfileManager profileManager) {
        mLocalAdapter = adapter;
        mDeviceManager = deviceManager;
        mProfileManager = profileManager;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(ACTION_DISAPPEARED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(mBroadcastReceiver, filter);
        // Fills the cache with devices bonded before this manager existed. If the adapter is off
        // it may list none, and the STATE_ON branch reads them again later.
        readPairedDevices();
    }

    public void registerCallback(BluetoothCallback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterCallback(BluetoothCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Caches the bonded devices, which the adapter lists only while it is on.
     */
    private void readPairedDevices() {
        // Entries already cached are left as they are, so repeated reads on every STATE_ON add
        // only newly bonded devices and never duplicates.
        for (BluetoothDevice device : mLocalAdapter.getBondedDevices()) {
            if (mDeviceManager.findDevice(device) == null) {
                mDeviceManager.addDevice(mLocalAdapter, mProfileManager, device);
            }
        }
    }

    private void handleDeviceEvent(String action, Intent intent) {
        // Every action routed here is expected to carry EXTRA_DEVICE. One without it is dropped
        // and no callback runs.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        CachedBluetoothDevice cachedDevice = mDeviceManager.findDevice(device);
        // Remembered so that ACTION_FOUND is reported only for a device not cached before. A
        // second FOUND for the same address adds nothing and notifies nobody.
        boolean added = cachedDevice == null;
        if (added) {
            cachedDevice = mDeviceManager.addDevice(mLocalAdapter, mProfileManager, device);
        }
        for (BluetoothCallback callback : mCallbacks) {
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (added) {
                    callback.onDeviceAdded(cachedDevice);
                }
            } else if (ACTION_DISAPPEARED.equals(action)) {
                // Fired for every callback whether or not the device was known before this
                // broadcast. The entry stays in the cache.
                callback.onDeviceDeleted(cachedDevice);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The bond state as sent (BOND_NONE, BOND_BONDING or BOND_BONDED), or ERROR when
                // the extra is missing.
                callback.onDeviceBondStateChanged(cachedDevice, intent.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR));
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // ACL link events carry no state extra, so the profile connection constant is
                // supplied here.
                callback.onConnectionStateChanged(cachedDevice, BluetoothProfile.STATE_CONNECTED);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                callback.onConnectionStateChanged(cachedDevice,
                        BluetoothProfile.STATE_DISCONNECTED);
            } else {
                // Only ACTION_CONNECTION_STATE_CHANGED reaches this branch. Its adapter-level
                // EXTRA_CONNECTION_STATE is forwarded, or ERROR if it is absent.
                callback.onConnectionStateChanged(cachedDevice, intent.getIntExtra(
                        BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR));
            }
        }
    }
}
