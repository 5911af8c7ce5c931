/*
 * Declares the events a controller manager reports to its owner: scan, pair, connect and A2DP
 * playing state changes, pairing requests, devices added or deleted, headphone plugs and the end
 * of discoverability. It also lets the manager read and set the remote in a DFU, and request
 * discovery.
 */
package com.amazon.connectivitycontroller.managers;

import android.view.InputDevice;

import com.amazon.connectivitycontroller.RemoteDeviceInternal;

public interface ConnectivityEventCallback {
    public RemoteDeviceInternal getCurrentDFURemoteInternal();
    public void setCurrentDFURemoteInternal(RemoteDeviceInternal remoteInternal);
    public boolean isDfuInProgress();
    public void initiateDiscovery();
    public void onHeadphonePlugged(InputDevice device, boolean plugged);
    public void onScanStateChanged(boolean success);
    public void onPairStateChanged(RemoteDeviceInternal remoteInternal, int state);
    public void onConnectStateChanged(RemoteDeviceInternal remoteInternal, int state);
    public void onA2DPPlayingStateChanged(RemoteDeviceInternal remoteInternal, int state);
    public void onA2DPPlayingStateChanged(int state);
    public void onPairingRequest(RemoteDeviceInternal remoteInternal, int pairingKey,
            int pairingVariant, boolean isPairingRequestFromKeyboard);
    public void onDeviceAdded(RemoteDeviceInternal remoteInternal);
    /**
     * A deleted device is identified by a string rather than by a RemoteDeviceInternal.
     */
    public void onDeviceDeleted(String remoteDevice);
    public void onDiscoverabilityComplete();
}
