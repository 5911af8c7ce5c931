/*
 * Stand-in for the platform's com.amazon.uxcontroller.eventmodels.ConnectivityEvent, which cannot
 * be had here.
 */
package com.amazon.uxcontroller.eventmodels;

/**
 * A device was found, connected or disconnected.
 */
public class ConnectivityEvent extends BaseEvent {
    public ConnectivityEvent(int eventType, String deviceName, int[] category,
            boolean controllerNotification) {
        super(eventType);
    }
}
