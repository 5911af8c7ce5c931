/*
 * Stand-in for the platform's UX controller client com.amazon.uxcontroller.UXControllerManager,
 * which cannot be had here. The platform shows notices and prompts; this stand-in keeps each
 * event it is asked to show in getShownEvents(), and whoever plays the user answers a prompt
 * through answer(), which reaches the UXStatusCallback.
 */
package com.amazon.uxcontroller;

import android.content.Context;
import android.util.Log;

import com.amazon.uxcontroller.eventmodels.BaseEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows connectivity notices and prompts to the user.
 */
public class UXControllerManager {
    private static final String TAG = "UXControllerManager";
    private static final List<BaseEvent> sShownEvents = new CopyOnWriteArrayList<>();
    private static UXControllerManager sLatest;
    private final UXStatusCallback mCallback;

    public UXControllerManager(Context context, UXStatusCallback callback) {
        mCallback = callback;
        sLatest = this;
    }

    /** Shows the event to the user. */
    public void handleEvent(BaseEvent event) {
        Log.i(TAG, "handleEvent type:" + event.getEventType());
        sShownEvents.add(event);
    }

    /** The events shown so far, oldest first. */
    public static List<BaseEvent> getShownEvents() {
        return sShownEvents;
    }

    /** The user's answer to a shown prompt, with the text entered, if any. */
    public static void answer(BaseEvent event, String userInput) {
        sLatest.mCallback.onUXHandled(event, userInput);
    }
}
