/*
 * Loads a JSON list of known remote controllers from a raw resource and turns discovered Bluetooth
 * and Wi-Fi P2P devices into RemoteDeviceInternal objects. getInstance must run first: it creates
 * the singleton and the two static lookup maps. init() then parses the config into
 * RemoteController entries, indexed by product id in mPidMap and by name in mRemoteNameMap. The
 * getRemoteDevice overloads classify a device into a list of integer categories with the getType
 * overloads, then look up its config entry to fill the new object's fields. A device with no
 * category yields null.
 */
package com.amazon.connectivitycontroller.managers;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.ParcelUuid;
import android.util.Log;

import com.amazon.android.bluetooth.AmazonBluetoothDevice;
import com.amazon.connectivitycontroller.R;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitycontroller.devices.RemoteBluetoothDevice;
import com.amazon.connectivitycontroller.devices.RemoteWifiDevice;
import com.amazon.connectivitycontroller.utility.Utils;
import com.amazon.connectivitymanager.ConnectivityManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote device manager class.
 * Creates the remote device list, stores the mapping of remote names to pid,
 * stores the pid to type mapping
 * Creates a RemoteDeviceInternal object when a device is discovered and returns it
 * to the calling function.
 */

public final class RemoteDeviceManager {
    /**
     * Bit values found in BluetoothClass.getDeviceClass() for the peripheral major class, read
     * only by getType(BluetoothClass).
     */
    private class BluetoothPeripheralSubtypes {
        /* Masks for subtypes */
        private static final int LOW_MASK = 0x3C;
        private static final int HIGH_MASK = 0xC0;

        private static final int LOW_CARD_READER = 0x18; // Card reader
        private static final int LOW_DIGITAL_PEN = 0x1C; // Digital Pen
        private static final int LOW_DIGITIZER_TABLET = 0x14; // Digitizer tablet
        private static final int LOW_GAMEPAD = 0x08; // Gamepad
        private static final int LOW_HANDHELD_GESTURE = 0x24; // Handheld gesture input device
        private static final int LOW_HANDHELD_SCANNER = 0x20; // Handheld scanner
        private static final int LOW_JOYSTICK = 0x04; // Joystick
        private static final int LOW_REMOTE = 0x0C; // Remote control
        private static final int LOW_SENSING_DEVICE = 0x10; // Sensing device
        private static final int UNCATEGORIZED = 0x00; // Uncategorized

        /**
         * The two HIGH_ values are tested as separate bits rather than through a switch, so a
         * combined keyboard and pointing device gets both of their categories.
         */
        private static final int HIGH_KEYBOARD = 0x40; // keyboard
        private static final int HIGH_POINTING = 0x80; // pointing device
    }

    // Class name for log tag
    private static final String TAG = "RemoteDeviceManager";
    /**
     * Evaluated once when the class loads, so changing the log level for this tag later has no
     * effect on this flag until the process restarts.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    /**
     * Category added by getType(BluetoothClass) for both the PHONE and COMPUTER major classes.
     */
    private static final int CATEGORY_MOBILE = 12;
    /**
     * getType(BluetoothDevice) accepts this vendor id as a match for any configured PID, in
     * addition to the entry's own vid.
     */
    public static final int AMAZON_VID = 6473;
    /**
     * Sentinel for an unknown signal strength. If either the configured or the measured rssi
     * equals it, bluetoothRemoteDevice skips its rssi filter. It is also the value an entry gets
     * when its config has no rssi key.
     */
    public static final int DEFAULT_INVALID_RSSI = -1;
    /**
     * Battery value given to a built device when no config entry matches it. Matched entries use
     * their invalid_battery value instead, which defaults to 0.
     */
    public static final int DEFAULT_INVALID_BATTERY_LEVEL = -1;
    public static final int DEFAULT_REMOTE_INVALID_BATTERY_LEVEL = 0;

    // A2DPPROFILE_ Source UUIDs for Checking
    public final static Set<UUID> A2DPPROFILE_SINK_UUIDS = new HashSet<UUID>(Arrays.asList(new UUID[] {
            UUID.fromString("0000110B-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("0000110D-0000-1000-8000-00805F9B34FB")}));
    /**
     * getType(BluetoothDevice) tests A2DPPROFILE_SINK_UUIDS first (category 6), then this set
     * (category 5), then HEADSET_PROFILE_UUIDS (category 9). Only the first set that matches
     * counts. Both A2DP sets hold the same 110D UUID, so a device whose only listed UUID is that
     * one is matched by the first set.
     */
    public final static Set<UUID> A2DP_SINK_PROFILE_UUIDS = new HashSet<UUID>(Arrays.asList(new UUID[] {
            UUID.fromString("0000110A-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("0000110D-0000-1000-8000-00805F9B34FB")}));
    public final static Set<UUID> HEADSET_PROFILE_UUIDS =
            new HashSet<UUID>(Arrays.asList(new UUID[] {UUID.fromString("00001108-0000-1000-8000-00805F9B34FB"),
                    UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB")}));
    public final static Set<UUID> HEARING_AID_PROFILE_UUIDS =
            new HashSet<UUID>(Arrays.asList(new UUID[] {UUID.fromString("0000FDF0-0000-1000-8000-00805f9b34fb")}));

    // Categories
    private static final String TV_REMOTE = "TV_REMOTE";
    private static final String ECHO_REMOTE = "ECHO_REMOTE";
    private static final String GAMEPAD = "GAMEPAD";
    private static final String VIRTUAL = "VIRTUAL";
    private static final String IR_BLAST = "IR_BLAST";
    private static final String RINGABLE_DEVICE = "RINGABLE_DEVICE";

    // Connection Types
    private static final String TYPE_BT = "BT";
    private static final String TYPE_WIFI = "WIFI";
    private static final String TYPE_NET = "NET";

    /**
     * Set once by getInstance. init() is static and reads its config through this instance, so it
     * must not run before getInstance.
     */
    private static RemoteDeviceManager sRDM;
    private boolean mInitialized;
    private Context mContext;
    /**
     * Keyed by the exact config name but searched by case-insensitive substring in getRemote and
     * getType(String). A later config entry with the same name replaces an earlier one.
     */
    private static Map<String, RemoteController> mRemoteNameMap;
    /**
     * Holds only positive PIDs. If the config repeats a PID, the first entry keeps the slot.
     */
    private static Map<Integer, RemoteController> mPidMap;

    /**
     * Translates the category strings of the config into the integers stored in
     * RemoteController.category, for example "GAMEPAD" becomes 3.
     */
    private static Map<String, Integer> CATEGORY_NAME_VALUE_MAP = new HashMap<String, Integer>();
    /**
     * Turns the config's type string into an int. An entry without a type key gets -1 instead.
     */
    private static Map<String, Integer> TYPE_NAME_VALUE_MAP = new HashMap<String, Integer>();
    /**
     * init appends each non-empty update_extra value here, so a key shared by several entries
     * appears once per entry.
     */
    public static List<String> UPDATE_VERSION_KEY_LIST = new ArrayList<String>();

    //static Initializer block which will initialize the maps
    static {
        CATEGORY_NAME_VALUE_MAP.put(TV_REMOTE, 1);
        CATEGORY_NAME_VALUE_MAP.put(ECHO_REMOTE, 2);
        CATEGORY_NAME_VALUE_MAP.put(GAMEPAD, 3);
        CATEGORY_NAME_VALUE_MAP.put(VIRTUAL, 4);
        CATEGORY_NAME_VALUE_MAP.put(IR_BLAST, 11);
        CATEGORY_NAME_VALUE_MAP.put(RINGABLE_DEVICE, 14);

        TYPE_NAME_VALUE_MAP.put(TYPE_BT, 1);
        TYPE_NAME_VALUE_MAP.put(TYPE_WIFI, 2);
        TYPE_NAME_VALUE_MAP.put(TYPE_NET, 3);
    }

    /**
     * Keeps the application context rather than the one passed in, so the long-lived singleton
     * does not hold on to a shorter-lived context.
     */
    private RemoteDeviceManager(Context context) {
        //Cache context
        mContext = context.getApplicationContext();
    }

    /**
     * Class which holds the TAG for all the parameters which are available in the json config
     * file for the remote controller
     */
    private class RemoteControllerElements {
        /**
         * Key of the top-level array. Inside each entry, pid, vid, name and dsn are read with
         * throwing getters and must be present. Every other key is read with a default.
         */
        private static final String CONTROLLER_TAG = "remotecontrollers";
        private static final String PID_TAG = "pid";
        private static final String VID_TAG = "vid";
        private static final String TYPE_TAG = "type";
        private static final String CATEGORY_TAG = "category";
        private static final String NAME_TAG = "name";
        private static final String DSN_TAG = "dsn";
        private static final String INVALID_BATTERY_TAG = "invalid_battery";
        private static final String CONTROLLER_NOTIFICATION_TAG = "controllerNotification";
        private static final String SHOW_NOTIFICATION_TAG = "showNotification";
        private static final String HEADPHONE_SUPPORT_TAG = "headphone_support";
        private static final String UPDATE_VERSION_TAG = "update_extra";
        private static final String VOICE_ENABLED_SUPPORT_TAG = "voice_enabled";
        private static final String RSSI_TAG = "rssi";
        private static final String AUTO_PAIR_TAG = "auto_pair";
    }

    private synchronized boolean isInitialized() {
        return mInitialized;
    }

    private synchronized void setInitialized() {
        mInitialized = false;
    }

    /**
     * Create singleton instance of RemoteDeviceManager.
     */
    public static synchronized RemoteDeviceManager getInstance(Context context) {
        // The static maps are created together with the instance, so they exist before init()
        // fills them and before any lookup reads them.
        if (sRDM == null) {
            sRDM = new RemoteDeviceManager(context);
            mPidMap = new ConcurrentHashMap<Integer, RemoteController>();
            mRemoteNameMap = new ConcurrentHashMap<String, RemoteController>();
        }
        return sRDM;
    }

    /**
     * Read the remote config file
     *
     * @return String that holds the remote config
     */
    private String loadRemoteConfig() {
        // Stays null, and is returned that way, when the resource reports zero available bytes.
        // init() treats null and empty strings alike.
        String json = null;
        try (InputStream is = mContext.getResources().openRawResource(R.raw.remote_config)) {
            if (is != null) {
                // available() is taken as the full length of the raw resource, and the file is
                // read with a single read into a buffer of that size.
                int size = is.available();

                if (size > 0) {
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    // The bytes are decoded as UTF-8 before JSON parsing. The try-with-resources
                    // block closes the stream on every path.
                    json = new String(buffer, "UTF-8");
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "IOException in loadRemoteConfig");
            // Returning null makes init() log an invalid config and leave both maps empty.
            return null;
        }

        if (DEBUG) {
            Log.d(TAG, "Returning from loadRemoteConfig json string:" + json);
        }

        return json;
    }
    /**
     * One parsed config entry. The same object is placed in both mPidMap and mRemoteNameMap, so
     * fields set after insertion are still seen through either map.
     */
    private static class RemoteController {
        int pid;
        int vid;
        int type;
        List<Integer> category;
        String name;
        boolean dsn;
        int rssi;

        //Battery level to be used as invalid.
        int invalidBattery;

        boolean controllerNotification;
        boolean showNotification;

        boolean headphoneSupported;
        String versionKey;
        boolean voiceEnabled;
        boolean autoPairEnabled;
    }

    /**
     * Initialize the RemoteDeviceManager singleton.
     */
    public static void init() {

        // Reads the config through sRDM, so getInstance must have run.
        String json = sRDM.loadRemoteConfig();
        JSONArray controllers = null;
        if (json != null && json.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A missing remotecontrollers key makes get throw JSONException. That exception is
                // caught below, only its stack trace is printed, and no entries are loaded.
                controllers = (JSONArray) jsonObject.get(RemoteControllerElements.CONTROLLER_TAG);
                if (controllers != null && controllers.length() > 0) {
                    JSONObject controller = null;
                    // A JSONException in any entry, for example a missing pid, ends the whole
                    // loop. Entries stored before it stay in the maps and later ones are skipped.
                    for (int i = 0; i < controllers.length(); i++) {
                        controller = (JSONObject) controllers.get(i);
                        RemoteController remoteController = new RemoteController();

                        remoteController.pid = controller.getInt(RemoteControllerElements.PID_TAG);
                        remoteController.vid = controller.getInt(RemoteControllerElements.VID_TAG);
                        remoteController.name = controller.getString(RemoteControllerElements.NAME_TAG);
                        // When optional keys are absent, invalid battery defaults to 0 and both
                        // notification flags default to false.
                        remoteController.invalidBattery =
                                controller.optInt(RemoteControllerElements.INVALID_BATTERY_TAG, 0);
                        remoteController.controllerNotification =
                                controller.optBoolean(RemoteControllerElements.CONTROLLER_NOTIFICATION_TAG, false);
                        remoteController.showNotification =
                                controller.optBoolean(RemoteControllerElements.SHOW_NOTIFICATION_TAG, false);
                        remoteController.category = new ArrayList<Integer>();
                        // With no category key the list stays empty. With an empty array it holds
                        // a single -1. A non-empty array maps each string through
                        // CATEGORY_NAME_VALUE_MAP.
                        if (controller.has(RemoteControllerElements.CATEGORY_TAG)) {
                            JSONArray categories = controller.getJSONArray(RemoteControllerElements.CATEGORY_TAG);
                            if (categories != null && categories.length() > 0) {
                                for (int j = 0; j < categories.length(); j++) {
                                    remoteController.category.add(CATEGORY_NAME_VALUE_MAP.get(categories.get(j)));
                                }
                            } else {
                                Log.i(TAG, "No category for this device");
                                remoteController.category.add(-1);
                            }
                        }
                        if (controller.has(RemoteControllerElements.TYPE_TAG)) {
                            if (DEBUG) {
                                Log.d(TAG, "Type:" + controller.getString(RemoteControllerElements.TYPE_TAG));
                            }
                            // The type string is converted through TYPE_NAME_VALUE_MAP. With no
                            // type key the value is -1.
                            remoteController.type =
                                    TYPE_NAME_VALUE_MAP.get(controller.getString(RemoteControllerElements.TYPE_TAG));
                        } else {
                            remoteController.type = -1;
                            if (DEBUG) {
                                Log.d(TAG, "Type1:" + remoteController.type);
                            }
                        }
                        // Read with getBoolean, so an entry without dsn throws and stops the loop
                        // as described above.
                        remoteController.dsn = controller.getBoolean(RemoteControllerElements.DSN_TAG);
                        remoteController.headphoneSupported =
                                controller.optBoolean(RemoteControllerElements.HEADPHONE_SUPPORT_TAG, false);
                        // Voice support defaults to true for a config entry. The builders use
                        // false only when no entry matches at all.
                        remoteController.voiceEnabled =
                                controller.optBoolean(RemoteControllerElements.VOICE_ENABLED_SUPPORT_TAG, true);
                        // Entries with a PID of zero or less are reachable only by name. A
                        // repeated PID keeps the first entry.
                        if (!mPidMap.containsKey(remoteController.pid) && remoteController.pid > 0) {
                            mPidMap.put(remoteController.pid, remoteController);
                        }
                        // An absent update_extra yields the empty string, which is kept on the
                        // entry but not added to UPDATE_VERSION_KEY_LIST.
                        remoteController.versionKey = controller.optString(RemoteControllerElements.UPDATE_VERSION_TAG, "");
                        if (!remoteController.versionKey.isEmpty()) {
                            UPDATE_VERSION_KEY_LIST.add(remoteController.versionKey);
                        }
                        // Auto pairing defaults to true. Only getType(String) reads it, to decide
                        // whether to add category 10.
                        remoteController.autoPairEnabled = controller.optBoolean(RemoteControllerElements.AUTO_PAIR_TAG, true);

                        // Entries with an empty name are not indexed by name. A repeated name
                        // overwrites the earlier entry in this map.
                        if (remoteController.name != null && !remoteController.name.isEmpty()) {
                            mRemoteNameMap.put(remoteController.name, remoteController);
                            if (DEBUG) {
                                Log.d(TAG, "Remote:" + remoteController);
                            }
                        }
                        // rssi is read as a string and parsed. When the key is absent the default
                        // "-1" parses to DEFAULT_INVALID_RSSI, which turns the rssi filter off for
                        // this entry.
                        remoteController.rssi = Integer.parseInt(
                                controller.optString(RemoteControllerElements.RSSI_TAG, String.valueOf(DEFAULT_INVALID_RSSI)));
                    }
                } else {
                    Log.e(TAG, "No remotes supported for this device");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Invalid Remote config");
        }
    }

    /**
     * Creates a RemoteDevice objects
     */
    public static synchronized RemoteDeviceInternal getRemoteDevice(BluetoothDevice device, int bondStatus,
                                                                    int connStatus) {
        // Passing DEFAULT_INVALID_RSSI means the rssi filter in bluetoothRemoteDevice never
        // rejects devices built through this overload.
        return getRemoteDevice(device, bondStatus, connStatus, DEFAULT_INVALID_RSSI);
    }

    public static synchronized RemoteDeviceInternal getRemoteDevice(BluetoothDevice device, int bondStatus,
                                                                    int connStatus, int rssi) {
        RemoteDeviceInternal remoteDevice = null;
        if (device == null) {
            Log.e(TAG, "Invalid Device, can't create a RemoteDeviceInternal object");
            return remoteDevice;
        }
        //Get the category
        List<Integer> category =
                getType(device);
        Log.d(TAG, "deviceCategory: " + category);
        // An empty category list means the device matched no PID, UUID, name or class rule. Even
        // with categories, bluetoothRemoteDevice can still return null when the rssi filter
        // rejects the device.
        if (category != null && category.size() > 0) {
            remoteDevice = bluetoothRemoteDevice(device, bondStatus, connStatus, category, rssi);
        } else {
            Log.e(TAG, "Can't create a RemoteDeviceInternal object..returning null");
        }
        return remoteDevice;
    }

    /**
     * Wi-Fi P2P devices are classified by their device name alone.
     */
    public static synchronized RemoteDeviceInternal getRemoteDevice(WifiP2pDevice device) {
        RemoteDeviceInternal remoteDevice = null;
        if (device == null) {
            Log.e(TAG, "Invalid Device, can't create a RemoteDeviceInternal object");
            return remoteDevice;
        }
        if (DEBUG) {
            Log.d(TAG, "Inside getRemoteDevice.for wifi devices");
        }

        //Get the category
        List<Integer> category = getType(device.deviceName);
        // getType(String) never returns null, so an empty list is the only way this check fails.
        if (category != null && category.size() > 0) {
            Log.d(TAG, "return valid Remote device.." + Arrays.asList(category));
            remoteDevice = wifiRemoteDevice(device, category);
        } else {
            Log.e(TAG, "Can't create a RemoteDeviceInternal object..returning null");
        }
        return remoteDevice;
    }

    private static RemoteDeviceInternal wifiRemoteDevice(WifiP2pDevice device, List<Integer> category) {
        if (DEBUG) {
            Log.d(TAG, "wifiRemoteDevice"
                    + "..categories:" + Arrays.asList(category)
                    + "wifi remote name[" + device.deviceName + "],address:["
                    + ConnectivityManager.maskMACAddress(device.deviceAddress) + "]");
        }

        // The config entry is found by case-insensitive substring of the P2P device name. Without
        // a match the defaults below stay in effect: pid and vid 0, invalid battery -1, all flags
        // false.
        RemoteDeviceManager.RemoteController remoteController = getRemote(device.deviceName);
        String versionKey = "";
        boolean headphoneSupport = false;
        boolean voiceEnabled = false;
        int pid = 0;
        int vid = 0;
        int invalidBattery = DEFAULT_INVALID_BATTERY_LEVEL;
        boolean controllerNotification = false;
        boolean showNotification = false;

        if (remoteController != null) {
            versionKey = remoteController.versionKey;
            headphoneSupport = remoteController.headphoneSupported;
            voiceEnabled = remoteController.voiceEnabled;
            pid = remoteController.pid;
            vid = remoteController.vid;
            invalidBattery = remoteController.invalidBattery;
            showNotification = remoteController.showNotification;
            controllerNotification = remoteController.controllerNotification;
        }

        String name = device.deviceName;

        // A device without a name is labelled by its address in the built object. The config
        // lookup above still used the original name.
        if (name == null || name.isEmpty()) {
            name = device.deviceAddress;
        }

        int type = -1;
        // With no config match pid is 0, so type stays -1 unless Utils' map has an entry for 0.
        if(Utils.PID_TO_GAMECONTROLLER_TYPE_MAP.containsKey(pid)) {
            type = Utils.PID_TO_GAMECONTROLLER_TYPE_MAP.get(pid);
        }

        // Differs from the Bluetooth path by passing 2 instead of 1 as the fifth argument, and
        // fixed values 2 and 0 where that path passes bond and connection status.
        RemoteDeviceInternal remoteDevice =
                new RemoteDeviceInternal(name, device.deviceAddress, pid, vid, 2, type, null,
                        Utils.convertToArray(category), null, versionKey,
                        2, 0, invalidBattery,
                        controllerNotification, showNotification, headphoneSupport, false, voiceEnabled, null,
                        new RemoteWifiDevice(device));
        // Runs after construction so the descriptor update sees the fully built object.
        Utils.updateInputDescriptor(remoteDevice);
        if (DEBUG) {
            Log.d(TAG, "RemoteDeviceInternal object created for wifi remote:" + remoteDevice);
        }
        return remoteDevice;
    }

    /**
     * Method to create the bluetooth remote device object
     */
    private static RemoteDeviceInternal bluetoothRemoteDevice(BluetoothDevice device,
                                                              int bondStatus, int connStatus, List<Integer> category, int rssi) {
        if (DEBUG) {
            Log.d(TAG, "Inside bluetoothRemoteDevice"
                    + "..styles:" + device + " ,bondStatus: " + bondStatus + ", connStatus" + connStatus + " ,rssi " + rssi
                    + "categories:" + Arrays.asList(category));
        }

        RemoteDeviceManager.RemoteController remoteController = null;

        String name = device.getName();

        // A device reporting a positive PID is looked up only in mPidMap. If that PID is not in
        // the config, the result is null and the name lookup is not tried.
        if (AmazonBluetoothDevice.getPid(device) > 0) {
            remoteController = mPidMap.get(AmazonBluetoothDevice.getPid(device));
        } else {
            remoteController = getRemote(name);
        }

        String versionKey = "";
        boolean headphoneSupport = false;
        boolean voiceEnabled = false;
        int battery = DEFAULT_INVALID_BATTERY_LEVEL;
        boolean controllerNotification = false;
        boolean showNotification = false;

        if (remoteController != null) {
            versionKey = remoteController.versionKey;
            headphoneSupport = remoteController.headphoneSupported;
            voiceEnabled = remoteController.voiceEnabled;
            // The entry's invalid battery value replaces the -1 default only when an entry
            // matched.
            battery = remoteController.invalidBattery;
            showNotification = remoteController.showNotification;

            // Rejects devices too weak for the entry's threshold. Example: config rssi 70 and
            // measured -75 gives 70 <= 75, so null is returned. Measured -60 gives 70 <= 60, which
            // is false, so the device is built.
            if((remoteController.rssi != DEFAULT_INVALID_RSSI) && (rssi != DEFAULT_INVALID_RSSI)
                    && (remoteController.rssi <= Math.abs(rssi))) {
                Log.i(TAG, "RemoteDeviceInternal object not created as rssi criteria was not met");
                return null;
            }
            controllerNotification = remoteController.controllerNotification;
        }

        // The name fallback happens after the lookup, so a nameless device without a positive PID
        // never matches a config entry.
        if (name == null || name.isEmpty()) {
            name = device.getAddress();
        }

        // Without a config match, pid and vid come straight from the device, so an unconfigured
        // device can still get a game controller type through its own PID.
        int pid = (remoteController != null) ? remoteController.pid : AmazonBluetoothDevice.getPid(device);
        int vid = (remoteController != null) ? remoteController.vid : AmazonBluetoothDevice.getVid(device);
        int type = -1;
        Log.i(TAG, "Object not created as rssi criteria was not met" + pid + " " + vid + " " + type);
        if (pid > 0 && Utils.PID_TO_GAMECONTROLLER_TYPE_MAP.containsKey(pid)) {
            type = Utils.PID_TO_GAMECONTROLLER_TYPE_MAP.get(pid);
        }

        // Bond and connection status are passed through unchanged. The fifth argument is 1 here
        // and 2 on the Wi-Fi path.
        RemoteDeviceInternal remoteDevice =
                new RemoteDeviceInternal(name, device.getAddress(), pid, vid, 1, type, null,
                        Utils.convertToArray(category), null, versionKey, bondStatus, connStatus, battery,
                        controllerNotification, showNotification, headphoneSupport, false, voiceEnabled, null,
                        new RemoteBluetoothDevice(device));


        Utils.updateInputDescriptor(remoteDevice);

        if (DEBUG) {
            Log.d(TAG, "RemoteDeviceInternal object created for BT remote:" + remoteDevice);
        }
        return remoteDevice;
    }

    /**
     * Returns the first entry whose name occurs inside the given name, ignoring case. Iteration
     * order of the concurrent map decides which entry wins when several names match. A null name
     * returns null.
     */
    private static RemoteController getRemote(String name) {
        if (name != null) {
            String nameLowerCase = name.toLowerCase();

            Iterator<Map.Entry<String, RemoteController>> it = mRemoteNameMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, RemoteController> remotePair = it.next();

                String remoteToMatchLowerCase = remotePair.getKey().toLowerCase();
                // Example: the device name "ABC Remote 2" matches the key "abc remote", since "abc
                // remote 2" contains "abc remote".
                if (nameLowerCase.contains(remoteToMatchLowerCase)) {
                    return remotePair.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Builds the category list for a Bluetooth device. A configured PID with an accepted vid
     * returns at once. Otherwise results from UUIDs, name and Bluetooth class are appended in that
     * order, so the list can hold repeated values.
     */
    public static List<Integer> getType(BluetoothDevice device) {
        List<Integer> category = new ArrayList<Integer>();

        if (DEBUG) {
            Log.d(TAG, "getType(BluetoothDevice): VID:PID " + AmazonBluetoothDevice.getVid(device) + ":" + AmazonBluetoothDevice.getPid(device));
        }

        if (AmazonBluetoothDevice.getPid(device) > 0 && mPidMap.containsKey(AmazonBluetoothDevice.getPid(device))) {
            RemoteController remoteController = mPidMap.get(AmazonBluetoothDevice.getPid(device));
            if (remoteController != null) {
                // The device's vid must equal the entry's vid or AMAZON_VID. Otherwise the PID
                // match is ignored and classification falls through to UUIDs, name and class.
                if (AmazonBluetoothDevice.getVid(device) == remoteController.vid || AmazonBluetoothDevice.getVid(device) == AMAZON_VID) {
                    category.addAll(remoteController.category);
                    // Category 10 is appended on this path whatever the entry's auto_pair value.
                    // getType(String) adds it only when autoPairEnabled is true.
                    category.add(10);
                    return category;
                }
            }
        }

        // The list is still empty here, because the branch above returns as soon as it adds
        // anything.
        if (category.size() <= 0) {
            ParcelUuid uuids[] = device.getUuids();
            if (uuids != null) {
                if (DEBUG) {
                    Log.d(TAG, "Remote device uuids:" + uuids.toString());
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, "Null uuids");
                }
            }

            if (uuids != null && uuids.length > 0) {
                // The else-if chain adds at most one UUID-based category, favouring the earlier
                // sets.
                if (matchUuids(uuids, A2DPPROFILE_SINK_UUIDS)) {
                    category.add(6);
                } else if (matchUuids(uuids, A2DP_SINK_PROFILE_UUIDS)) {
                    category.add(5);
                } else if (matchUuids(uuids, HEADSET_PROFILE_UUIDS)) {
                    category.add(9);
                }
            }
        }

        List<Integer> temp = null;
        //Check the name
        temp = getType(device.getName());
        if (temp != null && temp.size() > 0) {
            category.addAll(temp);
        }
        //Check the class
        temp = getType(device.getBluetoothClass());
        if (temp != null && temp.size() > 0) {
            category.addAll(temp);
        }
        return category;
    }

    /*
     * Get the type of device from the Bluetooth Class.
     */
    private static List<Integer> getType(BluetoothClass BTClass) {
        List<Integer> category = null;
        // Returns null rather than an empty list for a missing class. The caller checks for both.
        if (BTClass == null) {
            Log.e(TAG, "Invalid BTClass");
            return category;
        }

        int major = BTClass.getMajorDeviceClass();
        int deviceClass = BTClass.getDeviceClass();

        if (DEBUG) {
            Log.d(TAG, "getType..major:" + major + ",minor:" + deviceClass);
        }

        category = new ArrayList<Integer>();

        // Only the PERIPHERAL, AUDIO_VIDEO, PHONE and COMPUTER major classes add anything. Any
        // other major class returns an empty list.
        if (major == BluetoothClass.Device.Major.PERIPHERAL) {
            Log.d(TAG, "Peripheral Device");
            /* To check Low deviceClass Subtypes */
            switch (deviceClass & BluetoothPeripheralSubtypes.LOW_MASK) {
                // Example: deviceClass 0x548 masks to 0x08 and adds 3. Its 0x40 bit then adds 7,
                // and with 0x80 clear no 8 is added, giving [3, 7].
                case BluetoothPeripheralSubtypes.LOW_JOYSTICK:
                case BluetoothPeripheralSubtypes.LOW_GAMEPAD:
                    category.add(3);
                    break;
                default:
                    break;
            }

            if ((deviceClass & BluetoothPeripheralSubtypes.HIGH_KEYBOARD) != 0) {
                category.add(7);
            }

            if ((deviceClass & BluetoothPeripheralSubtypes.HIGH_POINTING) != 0) {
                category.add(8);
            }

        } else if (major == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            Log.d(TAG, "Audio Video Device");
            //WEARABLE class have AUDIO_VIDEO major class
            if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES ||
                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO ||
                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER ||
                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO ||
                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {

                // The two device-class tests are independent, so a handsfree or wearable headset
                // class gets both 6 and 5.
                category.add(6);
            }
            if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE ||
                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                category.add(5);
            }
            // The RENDER service bit adds 6 again even when the class test above already added it.
            // A HiFi audio device advertising RENDER therefore yields [6, 6].
            if (BTClass.hasService(BluetoothClass.Service.RENDER)) {
                category.add(6);
            }
        } else if (major == BluetoothClass.Device.Major.PHONE ||
                major == BluetoothClass.Device.Major.COMPUTER) {
            Log.d(TAG, "Phone Device");
            // Phones and computers both get CATEGORY_MOBILE.
            category.add(CATEGORY_MOBILE);
        }

        return category;
    }

    // In case we need to create RemoteDevice object from Name only
    public static List<Integer> getType(String name) {
        // Never returns null: a null or unmatched name gives an empty list. Matching is the same
        // case-insensitive substring test as in getRemote.
        List<Integer> category = new ArrayList<Integer>();

        if (name != null) {
            String nameLowerCase = name.toLowerCase();

            for (Map.Entry<String, RemoteController> remotePair : mRemoteNameMap.entrySet()) {

                String remoteToMatchLowerCase = remotePair.getKey().toLowerCase();
                if (nameLowerCase.contains(remoteToMatchLowerCase)) {
                    RemoteController remoteController = remotePair.getValue();
                    if (remoteController != null) {
                        category.addAll(remoteController.category);
                        // With auto pairing enabled, a matched entry with categories [1] yields
                        // [1, 10]. With it disabled the result is [1].
                        if (remoteController.autoPairEnabled) {
                            category.add(10);
                        }
                    }
                    // Stops at the first matching name, so at most one entry contributes
                    // categories.
                    break;
                }
            }
        }
        return category;
    }

    /**
     * True as soon as any advertised UUID is in the sought set. An empty array returns false.
     */
    private static boolean matchUuids(ParcelUuid[] uuids, Set<UUID> soughtUuids) {
        boolean matched = false;
        for (ParcelUuid uuid : uuids) {
            if (soughtUuids.contains(uuid.getUuid())) {
                matched = true;
                break;
            }
        }
        return matched;
    }
}
