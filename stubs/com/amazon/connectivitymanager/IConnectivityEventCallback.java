/*
 * Stand-in for the platform's AIDL interface com.amazon.connectivitymanager.IConnectivityEventCallback,
 * which cannot be had here: the events the service sends to a registered client.
 */
package com.amazon.connectivitymanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Connectivity events delivered to a client.
 */
public interface IConnectivityEventCallback extends IInterface {
    void onScanComplete(int[] styles, List<RemoteDevice> devices) throws RemoteException;
    void onDeviceAdded(RemoteDevice device) throws RemoteException;
    void onDeviceDeleted(RemoteDevice device) throws RemoteException;
    void onPairStateChanged(RemoteDevice device, int state) throws RemoteException;
    void onConnectStateChanged(RemoteDevice device, int state) throws RemoteException;
    void onConnectedDevicesList(int[] styles, List<RemoteDevice> devices) throws RemoteException;
    void onHeadphonePlugged(RemoteDevice device, boolean plugged) throws RemoteException;
    void onBatteryLevelChange(RemoteDevice device, int level) throws RemoteException;
    void onVersionUpdated(RemoteDevice device, int version) throws RemoteException;
    void onRemoteWipeComplete() throws RemoteException;

    /**
     * Base of a client's callback.
     */
    abstract class Stub extends Binder implements IConnectivityEventCallback {
        /**
         * Unlike an AIDL-generated Stub, this one attaches no descriptor and has no onTransact, so
         * it answers only direct in-process calls.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
