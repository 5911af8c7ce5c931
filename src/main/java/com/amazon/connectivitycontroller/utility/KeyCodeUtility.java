/*
 * A static helper that reads a configured integer array of key codes from the app's resources.
 */
package com.amazon.connectivitycontroller.utility;

import android.content.Context;

import com.amazon.connectivitycontroller.R;

/**
 * Key codes the service listens to.
 */
public final class KeyCodeUtility {
    private KeyCodeUtility() {
    }

    /**
     * The key codes whose presses BatteryLevelDropHandler classifies, from
     * config_battery_level_drop_key_codes.
     */
    public static int[] loadBatteryLevelDropKeyCodes(Context context) {
        // Each call reads the resource again and returns a new array, which is empty when the
        // resource lists no values.
        return context.getResources().getIntArray(R.array.config_battery_level_drop_key_codes);
    }
}
