/*
 * Stand-in for the platform's com.amazon.uxcontroller.eventmodels.HeadphonePluggedEvent, which
 * cannot be had here.
 */
package com.amazon.uxcontroller.eventmodels;

/**
 * Headphones were plugged into or unplugged from a remote.
 */
public class HeadphonePluggedEvent extends BaseEvent {
    private final int mHeadphoneCount;

    public HeadphonePluggedEvent(int eventType, int headphoneCount) {
        super(eventType);
        mHeadphoneCount = headphoneCount;
    }

    public int getHeadphoneCount() {
        return mHeadphoneCount;
    }
}
