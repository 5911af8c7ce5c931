/*
 * Stand-in for the platform's com.amazon.uxcontroller.eventmodels.ConnectivityEvent, which cannot
 * be had here.
 */
package com.amazon.uxcontroller.eventmodels;

/**
 * A device was found, connected or disconnected.
 */
public class ConnectivityEvent extends BaseEvent {
    private final String mDeviceName;
    private final int[] mCategory;
    private final boolean mControllerNotification;

    public ConnectivityEvent(int eventType, String deviceName, int[] category,
            boolean controllerNotification) {
        super(eventType);
        mDeviceName = deviceName;
        mCategory = category;
        mControllerNotification = controllerNotification;
    }

    public String getDeviceName() {
        return mDeviceName;
    }
}
