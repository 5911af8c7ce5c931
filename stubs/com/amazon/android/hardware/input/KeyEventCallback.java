/*
 * Stand-in for the platform's com.amazon.android.hardware.input.KeyEventCallback, which cannot be
 * had here.
 */
package com.amazon.android.hardware.input;

import android.view.KeyEvent;

/**
 * Receives the key events of the key codes it was registered for.
 */
public interface KeyEventCallback {
    void onKeyEvent(KeyEvent keyEvent);
}
