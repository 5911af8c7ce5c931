/*
 * Stand-in for the platform's com.amazon.device.rdmframework.RDMFrameworkManager, which cannot be
 * had here. The RDM service acts on remotes, so this stand-in only keeps what it is asked: each
 * request waits in getRequests() for whoever plays the remote side, which answers through
 * answer(), reaching the registered IRMgrInfoCallbacks.
 */
package com.amazon.device.rdmframework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client of the remote device management (RDM) service.
 */
public class RDMFrameworkManager {
    private static final String TAG = "RDMFrameworkManager";
    private static final String ACTION_START_DFU = "START_DFU";
    private static final String ACTION_DFU_COMPLETED = "DFU_COMPLETED";

    /** The RDM service's state, shared by every client of it. */
    private static final List<Pair<Intent, RemoteDeviceData>> sRequests =
            new CopyOnWriteArrayList<>();
    private static final List<IRMgrInfoCallback> sCallbacks = new CopyOnWriteArrayList<>();
    private static volatile boolean sDfuInProgress;

    /**
     * Connects to the RDM service; the status callback hears of it on the main thread, as a
     * bound service reports.
     */
    public RDMFrameworkManager(Context context, final RDMFrameworkStatusCallback statusCallback,
            Handler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                statusCallback.onRdmServiceConnected(true);
            }
        });
    }

    public void registerRemoteManagerEventCallback(IRMgrInfoCallback callback) {
        sCallbacks.add(callback);
    }

    public void unregisterRemoteManagerEventCallback(IRMgrInfoCallback callback) {
        sCallbacks.remove(callback);
    }

    /**
     * Queues an action for a remote, or for all remotes when device is null.
     */
    public void requestAction(Intent intent, RemoteDeviceData device) {
        Log.d(TAG, "requestAction " + intent.getAction() + " for " + device);
        if (ACTION_START_DFU.equals(intent.getAction())) {
            sDfuInProgress = true;
        }
        sRequests.add(new Pair<>(intent, device));
    }

    public boolean isDfuInProgress() {
        return sDfuInProgress;
    }

    /**
     * Disconnects from the RDM service.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup");
    }

    /**
     * The requests made so far, oldest first, for the remote side to act on.
     */
    public static List<Pair<Intent, RemoteDeviceData>> getRequests() {
        return sRequests;
    }

    /**
     * The remote side's answer to an action, sent to every registered callback. A DFU ends with
     * its DFU_COMPLETED answer or a START_DFU error.
     */
    public static void answer(String action, RemoteDeviceInfo info, boolean error) {
        if (ACTION_DFU_COMPLETED.equals(action) || (error && ACTION_START_DFU.equals(action))) {
            sDfuInProgress = false;
        }
        for (IRMgrInfoCallback callback : sCallbacks) {
            if (error) {
                callback.onActionError(action, info);
            } else {
                callback.onActionResult(action, info);
            }
        }
    }
}
