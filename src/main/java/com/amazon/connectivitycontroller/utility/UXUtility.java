/*
 * Forwards Bluetooth connection, device found, pairing, headphone and low battery events to a
 * UXControllerManager held in a static field. It also relays pairing requests that the manager
 * hands back to a single client callback. getInstance must run before initialize, because
 * initialize builds the manager from the context that getInstance stored. initialize must run
 * before any handle method, since they all call the manager. The handle methods build event
 * objects with fixed type numbers and pass them to the manager's handleEvent.
 */
package com.amazon.connectivitycontroller.utility;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.uxcontroller.UXControllerManager;
import com.amazon.uxcontroller.UXStatusCallback;
import com.amazon.uxcontroller.eventmodels.BaseEvent;
import com.amazon.uxcontroller.eventmodels.ConnectivityEvent;
import com.amazon.uxcontroller.eventmodels.HeadphonePluggedEvent;
import com.amazon.uxcontroller.eventmodels.LowBatteryEvent;
import com.amazon.uxcontroller.eventmodels.PairingRequestEvent;

/*
 * Helper class that sends connectivity, pairing, headphone and battery events
 * to the UXControllerManager.
 */
public final class UXUtility {
    private static final String TAG = "UXUtility";
    /**
     * Null until initialize runs; each call to initialize replaces it with a new manager.
     */
    private static UXControllerManager mUXControllerManager;
    private static Context sContext;
    /**
     * Receives only pairing requests from mUXStatusCallback, and must be set by initialize before
     * the manager reports one.
     */
    private static UXCallback sClientCallback;

    private static UXUtility sUXUtil;

    public interface UXCallback {
        void handleUXAction(String deviceName, String deviceAddress, int pairingKey,
                int pairingType, boolean isDeviceSecuredForPairing,
                String controllerMessage, boolean status);
    }

    /**
     * Creates the singleton instance.
     */
    private UXUtility(Context context) {
        // Kept in a static field, so it is what initialize reads whether or not the caller keeps
        // the returned instance.
        sContext = context;
    }

    /**
     * Returns the singleton instance.
     * @param context
     * @return instance
     */
    public static synchronized UXUtility getInstance(Context context) {
        // Only the first context is kept; later calls return the same instance and ignore their
        // argument.
        if (sUXUtil == null) {
            sUXUtil = new UXUtility(context);
        }
        return sUXUtil;
    }

    /**
     * initialize UXUtility with callback
     *
     * @param callback
     */
    public static void initialize(UXCallback callback) {
        sClientCallback = callback;
        mUXControllerManager = new UXControllerManager(sContext, mUXStatusCallback);
    }

    /*
     * Interface to UXControllerService to act on the Request
     */
    private static UXStatusCallback mUXStatusCallback = new UXStatusCallback() {
        @Override
        public void onUXHandled(BaseEvent event, String controllerMessage) {
            // Type 1 is cast to PairingRequestEvent, matching what handlePairingRequest builds;
            // events of any other type are dropped here.
            switch (event.getEventType()) {
                // Pairing request
                case 1:
                    /*
                     * Send Pairing Request to the client apps
                     */

                    PairingRequestEvent pe = (PairingRequestEvent) event;
                    sClientCallback.handleUXAction(pe.getDeviceName(),
                            pe.getDeviceAddress(),
                            pe.getPairingKey(),
                            pe.getPairingType(),
                            pe.isPairingSecured(),
                            controllerMessage, true);
                    break;
                default:
                    break;
            }
        }
    };

    public static void handleHeadphoneNotSupportedEvent() {
        mUXControllerManager.handleEvent(new HeadphonePluggedEvent(12, 0));
    }

    public static void handleDeviceFoundEvent(final RemoteDeviceInternal deviceInfo) {
        // Device found events are sent only when debugging is allowed; otherwise the call does
        // nothing.
        if (Utils.allowDebugging()) {
            mUXControllerManager.handleEvent(new ConnectivityEvent(11,
                    deviceInfo.getName(),
                    deviceInfo.getCategory(), deviceInfo.isControllerNotification()));
        }
    }

    public static void handleEvent(final RemoteDeviceInternal deviceInfo, int connectivityState, boolean forceUpdate) {
        if (Utils.allowDebugging()) Log.d(TAG, "Handle Events for connection notifications");

        Log.d(TAG, "Handle Events for connection notifications: isNotificationEnabled() " + deviceInfo.isNotificationEnabled());

        // Events are sent when normal debugging is allowed, when the device has notifications
        // enabled, or when the Utils remote check is false for the device.
        if (Utils.allowNormalDebugging() || deviceInfo.isNotificationEnabled() || !Utils.isAmazonRemote(deviceInfo)) {
            // The device's stored state is taken as the previous state, and this method never
            // updates it, so deviceInfo must still hold the old state when this runs.
            final int lastState = deviceInfo.getConnectionState();
            final UXControllerManager manager = mUXControllerManager;

            // forceUpdate skips the previous-state check in the first two branches only. For
            // example, previous DISCONNECTED and new DISCONNECTED send type 3 without forceUpdate
            // but type 7 with it. Previous CONNECTED and new CONNECTED send nothing unless
            // forceUpdate is set. A new state of CONNECTING or DISCONNECTING never sends anything.
            if (((lastState == BluetoothProfile.STATE_CONNECTING || lastState == BluetoothProfile.STATE_DISCONNECTED) || forceUpdate) && connectivityState == BluetoothProfile.STATE_CONNECTED) {

                Log.d(TAG, "Device is connected");

                // Devices that pass the Utils remote check get type 15 on connect; all others get
                // type 2.
                if (Utils.isAmazonRemote(deviceInfo)) {
                    manager.handleEvent(new ConnectivityEvent(15,
                            deviceInfo.getName(),
                            deviceInfo.getCategory(), deviceInfo.isControllerNotification()));
                } else {
                    manager.handleEvent(new ConnectivityEvent(2,
                            deviceInfo.getName(),
                            deviceInfo.getCategory(), deviceInfo.isControllerNotification()));
                }
            } else if (((lastState == BluetoothProfile.STATE_CONNECTED || lastState == BluetoothProfile.STATE_DISCONNECTING) || forceUpdate) && connectivityState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Device disconnection success");
                manager.handleEvent(new ConnectivityEvent(7,
                        deviceInfo.getName(),
                        deviceInfo.getCategory(), deviceInfo.isControllerNotification()));
            } else if ((lastState == BluetoothProfile.STATE_CONNECTING || lastState == BluetoothProfile.STATE_DISCONNECTED) && connectivityState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Device connection failure");
                manager.handleEvent(new ConnectivityEvent(3,
                        deviceInfo.getName(),
                        deviceInfo.getCategory(), deviceInfo.isControllerNotification()));
            }
        }
    }

    /**
     * Type 1 is the only type that mUXStatusCallback passes back to the client callback, along
     * with this device's name, address, key, variant and secured flag.
     */
    public static void handlePairingRequest(final RemoteDeviceInternal remoteDevice, final int pinCode, final int pairingVariant, final boolean secured) {
        mUXControllerManager.handleEvent(new PairingRequestEvent(
                1, remoteDevice.getName(),
                remoteDevice.getAddress(), pinCode, pairingVariant,
                secured));
    }

    public static void handleHeadphonePluggedEvent(boolean plugged, int headphoneCount) {
        // 8 = plugged, 9 = unplugged
        int event = plugged ? 8 : 9;
        mUXControllerManager.handleEvent(new HeadphonePluggedEvent(event, headphoneCount));
    }

    public static void handleLowBatteryEvent() {
        mUXControllerManager.handleEvent(new LowBatteryEvent(10));
    }
}
