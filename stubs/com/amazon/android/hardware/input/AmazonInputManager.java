/*
 * Stand-in for the platform's input service client com.amazon.android.hardware.input.AmazonInputManager,
 * which cannot be had here. The platform's key pipeline feeds it; here whoever plays the keys
 * calls dispatchKeyEvent(). A run installs it as the "amazon_input" system service.
 */
package com.amazon.android.hardware.input;

import android.view.KeyEvent;

/**
 * Hands key events of chosen key codes to one listener.
 */
public class AmazonInputManager {
    private KeyEventCallback mListener;
    private int[] mKeyCodes;

    /** Registers the listener for the given key codes, replacing any earlier one. */
    public void registerKeyEventListListener(KeyEventCallback listener, int[] keyCodes) {
        mListener = listener;
        mKeyCodes = keyCodes;
    }

    public void unRegisterKeyEventListListener() {
        mListener = null;
        mKeyCodes = null;
    }

    /** A key event from the input pipeline, delivered when its key code was registered. */
    public void dispatchKeyEvent(KeyEvent event) {
        KeyEventCallback listener = mListener;
        if (listener == null || mKeyCodes == null) {
            return;
        }
        for (int keyCode : mKeyCodes) {
            if (keyCode == event.getKeyCode()) {
                listener.onKeyEvent(event);
                return;
            }
        }
    }
}
