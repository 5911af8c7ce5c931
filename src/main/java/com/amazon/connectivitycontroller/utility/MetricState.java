/*
 * Defines the operation states, counter names and battery thresholds that MetricBus records as KDM
 * events. Integer states become timer names by indexing sources, so only states 1 to 8 have a
 * name. The strings go straight to addCounter as event names.
 */
package com.amazon.connectivitycontroller.utility;

public class MetricState {
    /**
     * Start states: MetricBus switches on a start event's current state to pick the timer name, so
     * PAIRING_REQUEST 3 yields pair_request.
     */
    public static final int START_DISCOVERY = 1;
    public static final int BEGIN_FACTORY_RESET = 2;
    public static final int PAIRING_REQUEST = 3;
    public static final int UN_PAIRING_REQUEST = 4;
    public static final int GET_DFU_VERSION = 5;
    public static final int BEGIN_DFU = 6;
    public static final int BEGIN_REMOTE_WIPE = 7;
    public static final int TRACK_BATTERY_LEVEL = 8;
    /**
     * End states. For example, STOP_DISCOVERY 21 ends START_DISCOVERY 1: an end event carrying it
     * closes the start event stored under that target state.
     */
    public static final int STOP_DISCOVERY = 21;
    public static final int END_FACTORY_RESET = 22;
    public static final int RD_CONNECTED = 23;
    public static final int RD_DISCONNECTED = 24;
    public static final int GOT_DFU_VERSION = 25;
    public static final int END_REMOTE_WIPE = 27;

    public static final String BT_PAIRED = "bt_paired";
    public static final String BT_UNPAIRED = "bt_unpaired";
    public static final String WIFI_PAIRED = "wifi_paired";
    public static final String WIFI_UNPAIRED = "wifi_unpaired";
    public static final String REMOTE_PAIRED = "remote_paired";
    public static final String REMOTE_UNPAIRED = "remote_unpaired";
    public static final String REMOTE_CONNECTED = "remote_connected";
    public static final String REMOTE_DISCONNECTED = "remote_disconnected";
    public static final String DFU_SUCCESSFUL_EVENT = "dfu_successful_event";
    public static final String REMOTE_STATS = "remote_stats";
    public static final String REMOTE_FIRMWARE_VERSION_KEY = "remote_firmware_version";
    /**
     * Battery tracking starts above 85 percent and stops below 15, and it records whole elapsed
     * days, so 3.5 days from 90 to 10 records 3.
     */
    public static final int BATTERY_THRESHOLD_HIGH = 85;
    public static final int BATTERY_THRESHOLD_LOW = 15;
    public static final int BATTERY_THRESHOLD_LEVEL_DROP = 5;

    // Operation names indexed by the state constants above.
    public static final String[] sources = {"",
            "discovery",
            "factory_reset",
            "pair_request",
            "unpair_request",
            "dfu_version",
            "perform_dfu",
            "perform_remote_wipe",
            "battery_timeline"};
}
