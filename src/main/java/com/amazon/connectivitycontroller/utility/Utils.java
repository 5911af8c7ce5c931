/*
 * Static helpers for the connectivity controller: they gate and launch firmware updates (DFU) for
 * remote devices, derive a hashed input descriptor for a device, and persist lightning devices. A
 * silent update passes isDFUReady and a secure-setting check before a start broadcast goes out and
 * the update service is started; if the setting blocks it, a completion broadcast is sent instead.
 * Lightning devices are stored as Gson JSON in one private SharedPreferences file keyed by device
 * address, and read back as a list. Debug gating combines the build type with the log tag's
 * loggability, both read once at class load.
 */
package com.amazon.connectivitycontroller.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.amazon.connectivitycontroller.RemoteDeviceInternal;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.RemoteDevice;
import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Utils
{
    public static final String LOG_PROP_TAG = "ConnectivityController";

    /**
     * Static final, so the build type and the DEBUG loggability on the next line are captured once
     * per process; changing the log level later has no effect until the process restarts.
     */
    private final static boolean mIsUserBuild = Build.TYPE.equalsIgnoreCase("user");
    private final static boolean mIsDebugAllowed =  Log.isLoggable(LOG_PROP_TAG, Log.DEBUG);

    // Intents for remote action complete
    public static final String ACTION_REMOTE_ACTION_COMPLETED = "com.amazon.device.action.REMOTE_ACTION_COMPLETE";
    /**
     * Extra key for the device MAC, shared by the DFU start broadcast and the
     * remote-action-complete broadcast.
     */
    public static final String PARAM_MAC = "mac";

    // SilentDFU
    private static final String DFU_SERVICE_PACKAGE_NAME = "com.amazon.device.rdmapplication";
    private static final String DFU_SERVICE_CLASS_NAME = "com.amazon.device.rdmapplication.wifidfu.service.SilentDFUService";
    private static final String DFU_MANUAL_SERVICE_NAME = "com.amazon.device.bluetoothdfu.service.ManualDFUService";
    private static final String DFU_ACTION = "com.amazon.device.DFU_ACTION";
    private static final String DFU_ADDRESS_KEY = "address";
    private static final String DFU_PID_KEY = "pid";
    /**
     * Receivers must hold this permission to get either broadcast sent from this class.
     */
    public static final String DFU_PERMISSION = "com.amazon.device.bluetoothdfu.permission.BLUETOOTH_DFU";
    private static final String EXTRA_DFU_STARTED = "started";

    // Manual DFU UI
    private static final String START_MANUAL_DFU_ACTION = "com.amazon.device.bluetoothdfu.action.START_DFU";

    // OOBE
    private static final String OOBE_PACKAGE = "com.amazon.tv.oobe";
    private static final String OOBE_ACTIVITY = "com.amazon.tv.oobe.OOBEActivity";

    /**
     * SharedPreferences file name; each key is a device address and each value is that device's
     * RemoteDeviceInternal as JSON.
     */
    private static final String LIGHTNING_SHARED_PREFS = "Lightning_Devices";

    /**
     * Value of the "type" extra for the silent DFU service when the device has no category 3;
     * NEFARIO_TYPE below is used when it does.
     */
    private static final int GELATO_TYPE = 0x10;

    private static final int NEFARIO_TYPE = 0x20;

    /**
     * Secure setting name; while it reads 1, silent DFU is skipped.
     */
    private final static String STANDBY_BLOCKED_LEARNING_MODE = "dc_notification_active";

    private final static String TAG = "ConnectivityUtils";

    public final static int INVALID_LEGACY_TYPE = 0x0;

    //PID to Legacy category mapping table
    public static HashMap<Integer, Integer> PID_TO_LEGACY_TYPE_MAP;

    public static HashMap<Integer, Integer> PID_TO_GAMECONTROLLER_TYPE_MAP;
    static {
        PID_TO_LEGACY_TYPE_MAP = new HashMap<Integer, Integer>();
        // Each value is a distinct power of two, from 1 to 4096, one bit per PID; the PIDs are not
        // in value order, e.g. 1031 maps to 16 and 1029 to 64.
        PID_TO_LEGACY_TYPE_MAP.put(1025, 1);
        PID_TO_LEGACY_TYPE_MAP.put(1026, 2);
        PID_TO_LEGACY_TYPE_MAP.put(1027, 4);
        PID_TO_LEGACY_TYPE_MAP.put(1028, 8);
        PID_TO_LEGACY_TYPE_MAP.put(1031, 16);
        PID_TO_LEGACY_TYPE_MAP.put(1030, 32);
        PID_TO_LEGACY_TYPE_MAP.put(1029, 64);
        PID_TO_LEGACY_TYPE_MAP.put(1039, 128);
        PID_TO_LEGACY_TYPE_MAP.put(1040, 256);
        PID_TO_LEGACY_TYPE_MAP.put(1041, 512);
        PID_TO_LEGACY_TYPE_MAP.put(1042, 1024);
        PID_TO_LEGACY_TYPE_MAP.put(1043, 2048);
        PID_TO_LEGACY_TYPE_MAP.put(1044, 4096);

        PID_TO_GAMECONTROLLER_TYPE_MAP = new HashMap<Integer, Integer>();
        // Only two PIDs are mapped here, and both also appear as keys in the legacy map.
        PID_TO_GAMECONTROLLER_TYPE_MAP.put(1030, 0);
        PID_TO_GAMECONTROLLER_TYPE_MAP.put(1026, 1);
    }


    public static boolean isUserSetupComplete(Context context)
    {
        // A missing setting defaults to 0 and so counts as setup not complete.
        return (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0) == 1);
    }

    public static boolean isDFUReady(Context context)
    {
        // Silent DFU is allowed once setup is complete, or before that when the persisted property
        // persist.enable.silent.dfu is true.
        return isUserSetupComplete(context) || SystemProperties.getBoolean("persist.enable.silent.dfu", false);
    }

    /**
     * Turn on our debugging if it is also OK to do so normally
     */
    public static boolean allowDebugging()
    {
        // Both conditions must hold: the log tag is loggable at DEBUG and the build is not a user
        // build.
        return mIsDebugAllowed && allowNormalDebugging();
    }

    /**
     *  On user builds debugging is disabled
     */
    public static boolean allowNormalDebugging() {
        return (!mIsUserBuild);
    }

    /**
     * Convert List to array
     *
     *
     * @param list of integers.
     * @return int[] array with elements from the list, or null if the list is null or empty.
     */
    public static int[] convertToArray(List<Integer> list) {
        // Null, not an empty array, is returned for null or empty input, so callers must check for
        // null. Example: [3, 7] gives {3, 7}. A null element would throw on unboxing.
        int[] result = null;

        if (list != null && list.size() > 0) {
            result = new int[list.size()];
            int i = 0;

            for (Integer data : list) {
                result[i++] = data;
            }
        }

        return result;
    }

    /**
     * Check if the int array contains a specific value.
     *
     * @param list the array to search
     * @param element the value to look for
     */
    public static boolean arrayContains(int[] list, int element) {
        boolean result = false;
        // False for a null or empty array; the loop stops at the first match. Example: {2, 5, 9}
        // with 5 gives true after two checks.
        if ((list != null) && list.length > 0) {
            for (int data : list) {
                if (data == element) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Start a silent DFU for the first device in the list.
     * @param context the activity context
     */
    public static void updateAllDevices(Context context, List<RemoteDeviceInternal> remotes) {
        if (!isDFUReady(context)) {
            Log.i(TAG, "Ignore silent DFU update during OOBE");
            return;
        }

        // Only the first device is updated
        for (RemoteDeviceInternal rd : remotes) {
            // An empty list starts nothing. The readiness check is repeated inside
            // silentlyUpdateDevice because it can also be called directly.
            silentlyUpdateDevice(context, rd);
            break;
        }
    }

    public static void silentlyUpdateDevice(Context context, RemoteDeviceInternal rd) {

        if (!isDFUReady(context)) {
            Log.i(TAG, "Ignore silentlyUpdateDevice during OOBE");
            return;
        }

        if (rd == null) {
            Log.e(TAG, "DFU request for invalid device");
            return;
        }

        // When this setting reads 1, the update is not started, but a completion broadcast for
        // this MAC is still sent.
        if (android.provider.Settings.Secure.getInt(context.getContentResolver(),
                STANDBY_BLOCKED_LEARNING_MODE,
                0) == 1) {
            Log.e(TAG, "DCS Settings is running. Ignore DFU");
            sendRemoteActionComplete(rd.getAddress(), context);
            return;
        }

        Log.i(TAG, "About to perform silent DFU on " + rd);

        // Broadcast that DFU has started
        Intent aIntent = new Intent(DFU_ACTION);
        aIntent.putExtra(PARAM_MAC, rd.getAddress());
        aIntent.putExtra(EXTRA_DFU_STARTED, true);
        context.sendBroadcast(aIntent, DFU_PERMISSION);

        // Send a start BG DFU intent

        Intent intent = new Intent();
        // An explicit package and class name target one service component.
        intent.setClassName(DFU_SERVICE_PACKAGE_NAME, DFU_SERVICE_CLASS_NAME);
        // The type extra is NEFARIO_TYPE (0x20) when any category equals 3, otherwise GELATO_TYPE
        // (0x10).
        if (isGamePad(rd)) {
           intent.putExtra("type", NEFARIO_TYPE);
        } else {
           intent.putExtra("type", GELATO_TYPE);
        }
        intent.putExtra(DFU_ADDRESS_KEY, rd.getAddress());
        intent.putExtra(DFU_PID_KEY, rd.getPid());
        context.startService(intent);
    }

    private static boolean isGamePad(RemoteDevice rd) {
        boolean result = false;
        // Scans the category array and stops at the first 3. Example: categories {10, 3} give
        // true.
        for(int i = 0; i < rd.getCategory().length; i++) {
           if (rd.getCategory()[i] == 3){
               result = true;
               break;
           }
        }
        return result;
    }


    private static void sendRemoteActionComplete(String mac, Context context) {
        Log.d(TAG, "Sending Remote action completed broadcast");
        Intent remoteLoggingCompletedEvent = new Intent(ACTION_REMOTE_ACTION_COMPLETED);
        remoteLoggingCompletedEvent.putExtra(PARAM_MAC, mac);
        context.sendBroadcast(remoteLoggingCompletedEvent, DFU_PERMISSION);
    }

    /**
     * Unlike the silent path, there is no readiness or settings check and no type extra. The
     * service class and the START_MANUAL_DFU_ACTION action differ.
     */
    public static void manuallyUpdateDevice(Context context, RemoteDeviceInternal rd) {

        Log.i(TAG, "About to perform manual DFU on " + rd);

        if (rd == null) {
            Log.e(TAG, "Manual DFU request for invalid device");
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(DFU_SERVICE_PACKAGE_NAME, DFU_MANUAL_SERVICE_NAME);
        intent.putExtra(DFU_ADDRESS_KEY, rd.getAddress());
        intent.putExtra(DFU_PID_KEY, rd.getPid());
        intent.setAction(START_MANUAL_DFU_ACTION);

        context.startService(intent);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte byt : bytes) {
            // Formatting a byte with %02x gives its unsigned value as two lowercase hex digits,
            // e.g. -1 gives "ff", so a 20-byte SHA-1 digest becomes 40 characters.
            result.append(String.format("%02x", byt));
        }
        return result.toString();
    }

    public static void updateInputDescriptor(RemoteDeviceInternal rd) {
        Log.d(TAG, "updateInputDescriptor for remote object [" + rd +"]");

        // Devices of type 2 are identified by DSN, so they are skipped until a DSN is present.
        if (rd.getType() == 2 &&
                (rd.getDSN() == null || rd.getDSN().isEmpty())) {
            Log.e(TAG, "Can't update input descriptor for WIFI remotes as DSN is not available yet");
            return;
        }

        // Update the input descriptor

        int vid = rd.getVid();
        int pid = rd.getPid();

        // The PID must be positive; zero or negative leaves the descriptor unset.
        if (pid <= 0) {
            Log.e(TAG, "Can't update input descriptor for remotes with invalid PID");
            return;
        }

        // An existing descriptor is kept, so it is computed only once per device object.
        if (rd.getInputDescriptor() == null) {

            String uniqueId;

            // WIFI remotes are identified by DSN, others by address
            if (rd.getType() == 2) {
                uniqueId = rd.getDSN();
            }
            else {
                uniqueId = rd.getAddress();
            }

            // Hash the unique id with SHA-1
            String input = String.format(":%04x:%04x:uniqueId:%s", vid, pid, uniqueId);
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                // If SHA1 is unavailable, md stays null and the descriptor remains null.
                Log.wtf(TAG, "Device does not have a SHA1 digest?!");
            }
            if(md != null){
                byte[] messageDigest = md.digest(input.getBytes());
                // The plain vid and pid are appended after the hash, e.g. 40 hex characters
                // followed by ":00010406" for vid 1 and pid 1030.
                String unhashedDescriptor = String.format(":%04x%04x", vid, pid);
                rd.setInputDescriptor(bytesToHex(messageDigest)+unhashedDescriptor);
            }
        }
    }

    public static void addLightningDevice(Context context, RemoteDeviceInternal rd) {
        if (rd == null) {
            Log.e(TAG, "Not storing invalid lightning device");
            return;
        }
        if (allowNormalDebugging()) Log.d(TAG, "addLightningDevice..device["+rd+"]");
        SharedPreferences appSharedPrefs =
                context.getSharedPreferences(LIGHTNING_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(rd);
        // The address is the key, so adding the same address again replaces the stored JSON.
        // apply() commits in memory and writes to disk in the background.
        prefsEditor.putString(rd.getAddress(), json);
        prefsEditor.apply();
    }

    public static List<RemoteDeviceInternal> getLightningDeviceList(Context context) {
        if (allowNormalDebugging()) Log.d(TAG, "getLightningDeviceList");
        List<RemoteDeviceInternal> lightningDevices = new ArrayList<RemoteDeviceInternal>();
        SharedPreferences appSharedPrefs =
                context.getSharedPreferences(LIGHTNING_SHARED_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = appSharedPrefs.getAll();
        if (allEntries != null) {
            Gson gson = new Gson();
            for (Map.Entry<String,?> entry : allEntries.entrySet()) {
                // Entries whose JSON is null or empty are skipped, as are JSON values that Gson
                // parses to null, so the list holds only non-null devices.
                String json = appSharedPrefs.getString(entry.getKey(), null);
                if (json != null && !json.isEmpty()) {
                    RemoteDeviceInternal rd = gson.fromJson(json, RemoteDeviceInternal.class);
                    if (allowNormalDebugging()) Log.d(TAG, "getLightningDeviceList..device:["+rd+"]");
                    if (rd == null) {
                        Log.e(TAG, "getLightningDeviceList..RemoteDeviceInternal is null");
                        continue;
                    }
                    lightningDevices.add(rd);
                }
            }
        }
        return lightningDevices;
    }

    public static boolean isAmazonRemote(RemoteDeviceInternal remoteDevice) {
        if (remoteDevice != null) {
            // Passes the device's categories and a one-element list holding 10 to
            // ConnectivityManager.matchCategory and returns its answer; a null device gives false.
            ArrayList<Integer> types = new ArrayList<Integer>(Arrays.asList(10));
            return (ConnectivityManager.matchCategory(remoteDevice.getCategory(), types));
        }
        return false;
    }
}
