/*
 * Listens for a permission-protected Lightning update broadcast and turns each one into a
 * RemoteDeviceInternal on a private background thread. The constructor registers the receiver and
 * starts the thread. Each received intent is posted to that thread, where its extras are read and
 * the device is passed to the client callback and then to Utils. cleanup reverses the setup and
 * clears the callback, which the background thread reads concurrently.
 */
package com.amazon.connectivitycontroller.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.utility.Utils;

public final class LightningManager {
    public static final String KEY_NAME = "name";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_VERSION = "version";
    public static final String KEY_ONLINE = "online";
    private static final String LIGHTNING_UPDATE_PERMISSION =
            "com.amazon.device.permission.LIGHTNING_UPDATE";
    private static final String LIGHTNING_REMOTE_ACTION = "com.amazon.device.ACTION_LIGHTNING_UPDATE";
    private static final String TAG = "LightningManager";
    private static final String HANDLER_THREAD_NAME = "LightningManager";

    private Context mContext;
    private Callback mClientCallback;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Called on the handler thread, not the main thread, once for each update received while the
     * callback is still set.
     */
    public interface Callback {
        void updateRemoteDevice(RemoteDeviceInternal remoteInternal);
    }

    public LightningManager(Context context, Callback callback) {
        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LIGHTNING_REMOTE_ACTION);
        // Only senders holding the permission can deliver this action, and the null scheduler
        // makes onReceive run on the main thread.
        mContext.registerReceiver(mBroadcastReceiver, filter, LIGHTNING_UPDATE_PERMISSION, null);
        mClientCallback = callback;
        mHandlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        mHandlerThread.start();
        // Binding the handler to this thread's looper means updates are handled one at a time, in
        // arrival order, off the main thread.
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Call this only once, because unregistering a receiver that is not registered throws. Intents
     * already posted are dropped when the thread quits, and one still running may find the
     * callback gone, which is why it is null-checked.
     */
    public void cleanup() {
        mContext.unregisterReceiver(mBroadcastReceiver);
        mClientCallback = null;
        mHandlerThread.quit();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (Utils.allowDebugging()) {
                Log.d(TAG, "mBroadcastReceiver..intent:["+intent+"]");
            }
            // The work is posted so that reading extras and calling out happen off the main
            // thread; the intent is final so the Runnable can capture it.
            mHandler.post(new Runnable() {
               @Override
               public void run() {
                   handleLightningRequest(intent);
               }
           });
        }
    };

    private void handleLightningRequest(Intent intent) {
        // Missing string extras come back as null, and a missing online flag reads as false, so
        // such an update is treated as offline (state 2, connected state 0).
        final String name = intent.getStringExtra(KEY_NAME);
        final String address = intent.getStringExtra(KEY_ADDRESS);
        final String appVersion = intent.getStringExtra(KEY_VERSION);
        final boolean isConnected = intent.getBooleanExtra(KEY_ONLINE, false);
        final int LEInternalAdd = 0;
        // Pair state: 1 when online, 2 otherwise
        final int state = isConnected ? 1 : 2;
        // Connection state: 2 when online, 0 otherwise
        final int connectedState = isConnected ? 2 :
                                                 0;
        final int imageNames[] = {4};
        // Device type 3 marks a Lightning remote
        RemoteDeviceInternal rd = new RemoteDeviceInternal(name, address, LEInternalAdd, 0,
                3, null, imageNames,
                 appVersion, null, state, connectedState);
        // Reading the field once into a local means a cleanup that clears it between the check and
        // the call cannot cause a null dereference.
        Callback callback = mClientCallback;
        if (callback != null) {
            callback.updateRemoteDevice(rd);
        }

        // The device is still stored through Utils when no callback is set, for example after
        // cleanup.
        Utils.addLightningDevice(mContext, rd);
    }
}
