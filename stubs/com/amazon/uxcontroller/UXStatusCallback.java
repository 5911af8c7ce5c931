/*
 * Stand-in for the platform's com.amazon.uxcontroller.UXStatusCallback, which cannot be had here.
 */
package com.amazon.uxcontroller;

import com.amazon.uxcontroller.eventmodels.BaseEvent;

/**
 * Told when the user has acted on a shown event.
 */
public interface UXStatusCallback {
    void onUXHandled(BaseEvent event, String userInput);
}
