/*
 * Stand-in for the platform's com.amazon.uxcontroller.eventmodels.LowBatteryEvent, which cannot be
 * had here.
 */
package com.amazon.uxcontroller.eventmodels;

/**
 * A remote's battery is low.
 */
public class LowBatteryEvent extends BaseEvent {
    public LowBatteryEvent(int eventType) {
        super(eventType);
    }
}
