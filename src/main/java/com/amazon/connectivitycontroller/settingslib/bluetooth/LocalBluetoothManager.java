/*
 * Builds one adapter wrapper, device cache, profile manager and event manager per application
 * context and hands them out through getters. getInstance keeps a single static instance and
 * replaces it when called with a different application context. The event manager's constructor
 * registers its receiver and reads the paired devices immediately, so the cache is already filled
 * when getInstance returns.
 */
package com.amazon.connectivitycontroller.settingslib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

/**
 * Entry point to the local Bluetooth adapter, its cached remote devices, profiles and events,
 * for one application context.
 */
public final class LocalBluetoothManager {
    private static final String TAG = "LocalBluetoothManager";
    /**
     * Accessed only inside the synchronized getInstance. It is replaced whenever the application
     * context differs.
     */
    private static LocalBluetoothManager sInstance;

    private final Context mContext;
    private final LocalBluetoothAdapter mLocalAdapter;
    private final CachedBluetoothDeviceManager mCachedDeviceManager;
    private final LocalBluetoothProfileManager mProfileManager;
    private final BluetoothEventManager mEventManager;

    /**
     * Told once the manager is ready.
     */
    public interface BluetoothManagerCallback {
        void onBluetoothManagerInitialized(Context appContext,
                LocalBluetoothManager bluetoothManager);
    }

    /**
     * Order matters: the event manager needs the adapter wrapper, the cache and the profile
     * manager already built, because its constructor reads bonded devices into the cache.
     */
    private LocalBluetoothManager(Context context, BluetoothAdapter adapter) {
        mContext = context;
        mLocalAdapter = new LocalBluetoothAdapter(adapter);
        mCachedDeviceManager = new CachedBluetoothDeviceManager();
        mProfileManager = new LocalBluetoothProfileManager(context, adapter);
        mEventManager = new BluetoothEventManager(context, mLocalAdapter, mCachedDeviceManager,
                mProfileManager);
    }

    /**
     * Returns the manager of the application context, creating it and telling onInitCallback on
     * first use. Null when the device has no Bluetooth adapter.
     */
    public static synchronized LocalBluetoothManager getInstance(Context context,
            BluetoothManagerCallback onInitCallback) {
        // Comparing application contexts rather than the caller's context lets every component of
        // one app share the instance.
        Context appContext = context.getApplicationContext();
        // An identity comparison. A different application context builds a new manager, and the
        // previous one is simply replaced.
        if (sInstance == null || sInstance.mContext != appContext) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                Log.e(TAG, "Bluetooth is not supported on this device");
                // Nothing is stored in this case, so each later call checks for an adapter again.
                return null;
            }
            sInstance = new LocalBluetoothManager(appContext, adapter);
            if (onInitCallback != null) {
                // Called only when a new instance is built, and while the lock is held. Later
                // calls with the same context skip it and just return the instance.
                onInitCallback.onBluetoothManagerInitialized(appContext, sInstance);
            }
        }
        return sInstance;
    }

    public LocalBluetoothAdapter getBluetoothAdapter() {
        return mLocalAdapter;
    }

    public CachedBluetoothDeviceManager getCachedDeviceManager() {
        return mCachedDeviceManager;
    }

    public LocalBluetoothProfileManager getProfileManager() {
        return mProfileManager;
    }

    public BluetoothEventManager getEventManager() {
        return mEventManager;
    }
}
