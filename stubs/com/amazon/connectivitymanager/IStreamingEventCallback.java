/*
 * Stand-in for the platform's AIDL interface com.amazon.connectivitymanager.IStreamingEventCallback,
 * which cannot be had here: the streaming events the service sends to a registered client.
 */
package com.amazon.connectivitymanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Media streaming events delivered to a client.
 */
public interface IStreamingEventCallback extends IInterface {
    void onStreamingStateUpdate(RemoteDevice device, int state) throws RemoteException;

    /**
     * Base of a client's callback.
     */
    abstract class Stub extends Binder implements IStreamingEventCallback {
        /**
         * Unlike generated AIDL Stubs, it has no descriptor or onTransact, so it takes only
         * in-process calls.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
