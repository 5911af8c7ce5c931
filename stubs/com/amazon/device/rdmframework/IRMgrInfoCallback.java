/*
 * Stand-in for the platform's AIDL interface com.amazon.device.rdmframework.IRMgrInfoCallback,
 * which cannot be had here: how the RDM service answers the actions it was asked for.
 */
package com.amazon.device.rdmframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Results and errors of RDM actions, by action name.
 */
public interface IRMgrInfoCallback extends IInterface {
    void onActionResult(String action, RemoteDeviceInfo deviceInfo);
    void onActionError(String action, RemoteDeviceInfo deviceInfo);

    /**
     * Base of a client's callback.
     */
    abstract class Stub extends Binder implements IRMgrInfoCallback {
        /**
         * Unlike a Stub generated from AIDL, this one has no onTransact or asInterface, so it
         * cannot take calls over Binder; it is only called directly, as RDMFrameworkManager.answer
         * does.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
