/*
 * Stand-in for the platform's input-device profile proxy android.bluetooth.BluetoothInputDevice,
 * which Android 15 lacks. The remote reports its battery level; here whoever plays the remote
 * sets it with setBatteryLevel(), and getBatteryLevel() answers with the platform's
 * BATTERY_LEVEL_UPDATE broadcast. A run hands it out as the HID_HOST profile proxy.
 */
package android.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The input-device (HID host) profile with the platform's battery level reports.
 */
public final class BluetoothInputDevice implements BluetoothProfile {
    private static final String ACTION_BATTERY_LEVEL_UPDATE =
            "amazon.bluetooth.input.profile.action.BATTERY_LEVEL_UPDATE";
    private static final String EXTRA_BATTERY_LEVEL =
            "amazon.bluetooth.BluetoothInputDevice.extra.BATTERY_LEVEL";

    private final Context mContext;
    private final Map<String, Integer> mBatteryLevels = new HashMap<>();

    public BluetoothInputDevice(Context context) {
        mContext = context;
    }

    /** The battery level the remote reports. */
    public void setBatteryLevel(BluetoothDevice device, int level) {
        mBatteryLevels.put(device.getAddress(), level);
    }

    /**
     * Asks the remote for its battery level; the answer is broadcast as BATTERY_LEVEL_UPDATE.
     * Returns the level known now, -1 if none.
     */
    public int getBatteryLevel(BluetoothDevice device) {
        Integer level = mBatteryLevels.get(device.getAddress());
        if (level == null) {
            return -1;
        }
        mContext.sendBroadcast(new Intent(ACTION_BATTERY_LEVEL_UPDATE)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(EXTRA_BATTERY_LEVEL, level.intValue()));
        return level;
    }

    /**
     * A platform profile proxy reports the profile's actual connections. These queries, unlike it,
     * always answer with no devices and STATE_DISCONNECTED, even for a remote that has a battery
     * level set.
     */
    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>();
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return new ArrayList<>();
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return STATE_DISCONNECTED;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
