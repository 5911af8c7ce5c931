/*
 * Stand-in for the platform's AIDL interface com.amazon.connectivitymanager.IControllerManager,
 * which cannot be had here. Its Stub serves in-process clients: a client that binds to the
 * service gets the Stub itself back from asInterface.
 */
package com.amazon.connectivitymanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The controller API that ConnectivityControllerService serves to bound clients.
 */
public interface IControllerManager extends IInterface {
    boolean startDiscovery(int remotedevicetype, int[] discoverystyles) throws RemoteException;
    boolean stopDiscovery() throws RemoteException;
    boolean enterPairingMode(int discoverableTime, int[] discoverystyles) throws RemoteException;
    boolean exitPairingMode() throws RemoteException;
    boolean connectToAnyDevice(int devicetype, int[] devicecategories) throws RemoteException;
    boolean connectDevice(RemoteDevice device, String servicename) throws RemoteException;
    boolean disconnectDevice(RemoteDevice device, String servicename) throws RemoteException;
    boolean pairDevice(RemoteDevice device) throws RemoteException;
    boolean unPairDevice(RemoteDevice device) throws RemoteException;
    List<RemoteDevice> getPairedDeviceList(int deviceType, int[] styles) throws RemoteException;
    List<RemoteDevice> getConnectedDeviceList(int deviceType, int[] styles) throws RemoteException;
    boolean getConnectedDeviceListAsync(int deviceType, int[] styles) throws RemoteException;
    boolean registerEventCallback(IConnectivityEventCallback callback) throws RemoteException;
    boolean unregisterEventCallback(IConnectivityEventCallback callback) throws RemoteException;
    RemoteDevice getRemoteDevice(String address) throws RemoteException;
    boolean isDeviceInPairingState() throws RemoteException;
    boolean updateDeviceFirmware(RemoteDevice device) throws RemoteException;
    int getLegacyDeviceType(String inputdescriptor) throws RemoteException;
    boolean registerMediaStreamingEventCallback(IStreamingEventCallback callback)
            throws RemoteException;
    boolean unregisterMediaStreamingEventCallback(IStreamingEventCallback callback)
            throws RemoteException;
    boolean remoteWipe() throws RemoteException;
    boolean isDeviceDiscoverable() throws RemoteException;
    boolean isStreaming() throws RemoteException;
    boolean isDeviceStreaming(RemoteDevice device) throws RemoteException;
    boolean isBluetoothAdapterEnabled() throws RemoteException;
    boolean checkAndStartDfu(RemoteDevice device) throws RemoteException;
    boolean sendMediaCommand(int mediaCommand) throws RemoteException;
    int getMediaStreamingState(RemoteDevice device) throws RemoteException;

    /**
     * Base of the service-side implementation.
     */
    abstract class Stub extends Binder implements IControllerManager {
        private static final String DESCRIPTOR = "com.amazon.connectivitymanager.IControllerManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface behind a binder the client got from bindService.
         */
        public static IControllerManager asInterface(IBinder binder) {
            // A generated asInterface wraps a binder from another process in a proxy. This one
            // only casts the local interface, so such a binder gives null here. With no
            // onTransact, the Stub cannot be called across processes.
            return binder == null ? null
                    : (IControllerManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
