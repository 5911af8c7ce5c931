/*
 * Stand-in for the platform's com.amazon.uxcontroller.eventmodels.BaseEvent, which cannot be had
 * here.
 */
package com.amazon.uxcontroller.eventmodels;

/**
 * An event for the UX controller, by type.
 */
public class BaseEvent {
    private final int mEventType;

    public BaseEvent(int eventType) {
        mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }
}
