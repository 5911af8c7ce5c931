/*
 * Stand-in for the platform's com.amazon.device.rdmframework.RemoteDeviceData, which cannot be had
 * here: the remote an RDM request is for.
 */
package com.amazon.device.rdmframework;

/**
 * Address, product id and vendor id of a remote.
 */
public class RemoteDeviceData {
    private final String mAddress;
    private final int mPid;
    private final int mVid;

    public RemoteDeviceData(String address, int pid, int vid) {
        mAddress = address;
        mPid = pid;
        mVid = vid;
    }

    public String getAddress() {
        return mAddress;
    }

    @Override
    public String toString() {
        return "RemoteDeviceData [pid:" + mPid + ",vid:" + mVid + "]";
    }
}
