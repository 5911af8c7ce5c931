/*
 * Declares what a connectivity controller offers: setup with an event callback and teardown, timed
 * pairing mode, discovery, profile-filtered device queries, and pair, unpair, connect and
 * disconnect by MAC address.
 */
package com.amazon.connectivitycontroller.managers;

import com.amazon.connectivitycontroller.RemoteDeviceInternal;

import java.util.List;

public interface BaseControllerManager {
    public boolean initialize(ConnectivityEventCallback callback);
    public boolean cleanup();
    public boolean enterPairingMode(int duration);
    public boolean exitPairingMode();
    public boolean startDiscovery();
    public boolean stopDiscovery();
    public List<RemoteDeviceInternal> getPairedDevicesList(List<Integer> profileList);
    public List<String> getPairedDevicesAddressList(List<Integer> profileList);
    public List<RemoteDeviceInternal> getConnectedDevicesList(List<Integer> profileList);
    public List<String> getConnectedDevicesAddressList(List<Integer> profileList);
    public boolean pairDevice(String macAddress);
    public boolean unPairDevice(String macAddress);
    /**
     * Connect and disconnect take the profile as a string, unlike the integer profile lists that
     * the query methods take.
     */
    public boolean connectDevice(String macAddress, String profile);
    public boolean disconnectDevice(String macAddress, String profile);
}
