package com.amazon.connectivitycontroller.utility;

import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.android.metrics.MetricEvent;
import com.amazon.android.metrics.MetricsFactory;
import com.amazon.android.metrics.Mlog;

/**
 * The Utility class for metric related utility methods.
 */
public final class MetricsUtility{
    private static final String TAG = MetricsUtility.class.getSimpleName();
    public static final String METRIC_CONNECTIVITY_MGR_PROGRAM = "ConnectivityControllerService";
    public static final String METRIC_DFU_PROGRAM = "dfu";
    private static final String RDM_DFU_PROGRAM = "RdmDfuMetrics";
    private static final String CONNECTIVITY_CONTROLLER_PROGRAM = "ConnectivityControllerMetrics";
    public static final String DFU_SUCCESS = "Success";
    public static final String DFU_FAILURE = "Failure";

    public static final String METRIC_SOURCE_WIFI_DEVICE = "wifi_device";
    public static final String METRIC_SOURCE_BT_DEVICE = "bluetooth_device";
    public static final String METRIC_SOURCE_BT_HEADSET = "bluetooth_headset";
    public static final String METRIC_SOURCE_DEVICE_FIRMWARE = "device_firmware";

    /**
     * METRIC_DEVICE_CONNECTED_KEY and METRIC_CONNECTED_KEY hold the same string, so they name the
     * same key.
     */
    public static final String METRIC_DEVICE_CONNECTED_KEY = "connected";
    public static final String METRIC_DEVICE_FOUND_KEY = "found";
    public static final String METRIC_DEVICE_NAME_KEY = "device_name";
    public static final String METRIC_CONNECTED_KEY = "connected";
    public static final String METRIC_ERROR_KEY = "error";
    public static final String METRIC_VERION_KEY = "version";

    private static final String DFU_EVENT = "dfuEvent";
    private static final String COUNTER = "counter";
    private static final String PARAM_PID = "pid";
    private static final String PARAM_VID = "vid";
    private static final String BATTERY_DROP_EVENT = "battery_drop";
    private static final String DFU_RESULT = "dfuResult";
    private static final String PARAM_REMOTE_INFO = "pidvid";
    private static final String PARAM_RSSI = "rssi";
    private static final String PARAM_PERFORMED = "performed";
    private static final String PARAM_INTERVAL = "interval";
    private static final String PARAM_LEVEL = "level";
    private static final String PARAM_BATTERY_DROP_GROUP = "drop_group";

    /**
     * The factory is fetched once when the class loads, and every helper below shares it.
     */
    private static final MetricsFactory sMetricsFactory = Mlog.getLogger();

    /**
     * Create the MetricEvent.
     */
    public static MetricEvent createMetricEvent(String name, String source) {
        return sMetricsFactory.createMetricEvent(name , source);
    }

    /**
     * Record the MetricEvent .
     * @param event MetricsEvent.
     */
    public static void recordMetric(MetricEvent event) {
        sMetricsFactory.record(event);
    }

    /**
     * Record the KDM event for DFU.
     * @param status the status of DFU performance.
     * @param pid the product id of the DUT
     * @param vid the vendor id of the DUT
     */
    public static void recordKdmMetricForDfu(String status, int pid, int vid) {
        // Each call adds one count of 1.0 to the DFU counter. The status text is stored exactly as
        // given and is not checked against DFU_SUCCESS or DFU_FAILURE.
        KdmEvent event = KdmRecorder.createEvent(RDM_DFU_PROGRAM, DFU_EVENT, 1.0, COUNTER);
        event.setDimension(PARAM_PID, String.valueOf(pid));
        event.setDimension(PARAM_VID, String.valueOf(vid));
        event.setDimension(DFU_RESULT, status);
        event.record();
    }

    /**
     * Record the KDM event for battery drop.
     * @param pid the product id of the DUT
     * @param vid the vendor id of the DUT
     * @param version The version of the firmware of the device
     * @param rssi the RSSI value of the remote before battery drop
     * @param currentLevel the battery level of the remote within which the drop happened
     * @param lastReportedLevel the previous battery level of the remote before drop
     * @param interval the time interval between two battery level reports
     * @param performed action before the battery drop
     */
    public static void recordKdmMetricForBatteryLevelDrop(
            int pid,
            int vid,
            String version,
            int rssi,
            int currentLevel,
            int lastReportedLevel,
            long interval,
            String performed) {

        // The remote info dimension joins pid, vid and version, so pid 1040, vid 6473 and version
        // "1.2" give "1040_6473-1.2". A null version is formatted as "null".
        KdmEvent event = KdmRecorder.createEvent(CONNECTIVITY_CONTROLLER_PROGRAM, BATTERY_DROP_EVENT, 1.0, COUNTER);
        // 1. Add remote information which includes product id, vendor id and firmware version
        event.setDimension(PARAM_REMOTE_INFO, String.format("%d_%d-%s", pid, vid, version));

        // 2. Add rssi group, by using the steps of 10dBm.
        if (rssi >= -50) {
            // The branches are checked top down, so each test only needs a lower bound. For
            // example, -65 fails the -50 and -60 tests and lands in the -70 bucket. Anything below
            // -90 falls into the last branch.
            event.setDimension(PARAM_RSSI, "greater than or equals to -50dBm");
        } else if (rssi >= -60) {
            event.setDimension(PARAM_RSSI, "greater than or equals to -60dBm and less than -50dBm");
        } else if (rssi >= -70) {
            event.setDimension(PARAM_RSSI, "greater than or equals to -70dBm and less than -60dBm");
        } else if (rssi >= -80) {
            event.setDimension(PARAM_RSSI, "greater than or equals to -80dBm and less than -70dBm");
        } else if (rssi >= -90) {
            event.setDimension(PARAM_RSSI, "greater than or equals to -90dBm and less than -80dBm");
        } else {
            event.setDimension(PARAM_RSSI, "less than -90dBm");
        }

        // 3. Interval between the two reports of battery level around the drop
        final long secondsPerDay = 24 * 60 * 60;
        // Dividing by 86400 treats interval as seconds. Integer division truncates, so 172799 s
        // (1.99 days) gives day 1, in the "1d to 2d" bucket. A negative interval gives day 0,
        // which is "less than 1d".
        long day = interval / secondsPerDay;
        if (day >= 29) {
            event.setDimension(PARAM_INTERVAL, "greater than or equal to 29d");
        } else if (day >= 15) {
            event.setDimension(PARAM_INTERVAL, "greater than or equal to 15d and less than 29d");
        } else if (day >= 8) {
            event.setDimension(PARAM_INTERVAL, "greater than or equal to 8d and less than 15d");
        } else if (day >= 2) {
            event.setDimension(PARAM_INTERVAL, "greater than or equal to 2d and less than 8d");
        } else if (day >= 1) {
            event.setDimension(PARAM_INTERVAL, "greater than or equal to 1d and less than 2d");
        } else {
            event.setDimension(PARAM_INTERVAL, "less than 1d");
        }

        // 4. A rough level of the battery after battery drop happens
        final int level75Percent = 75;
        final int level50Percent = 50;
        final int level30Percent = 30;
        final int level15Percent = 15;
        // The lower bound of each label is inclusive: 50 maps to "50-75", 15 to "15-30", and any
        // negative level to "0-15".
        if (currentLevel >= level75Percent) {
            event.setDimension(PARAM_LEVEL, "75-100");
        } else if (currentLevel >= level50Percent) {
            event.setDimension(PARAM_LEVEL, "50-75");
        } else if (currentLevel >= level30Percent) {
            event.setDimension(PARAM_LEVEL, "30-50");
        } else if (currentLevel >= level15Percent) {
            event.setDimension(PARAM_LEVEL, "15-30");
        } else {
            event.setDimension(PARAM_LEVEL, "0-15");
        }

        // 5. The drop groups start at 5% and use 5% steps up to 20%.
        final int drop5Percent = 5;
        final int drop10Percent = 10;
        final int drop15Percent = 15;
        final int drop20Percent = 20;
        // A positive drop means the level fell since the last report. The last branch has no lower
        // bound, so a drop under 5, zero, or a rise all land in the "5% to 10%" group.
        // drop5Percent is only used in that label's text.
        int drop = lastReportedLevel - currentLevel;
        if (drop >= drop20Percent) {
            event.setDimension(PARAM_BATTERY_DROP_GROUP, "greater than or equal to 20%");
        } else if (drop >= drop15Percent) {
            event.setDimension(PARAM_BATTERY_DROP_GROUP, "greater than or equal to 15% and less than 20%");
        } else if (drop >= drop10Percent) {
            event.setDimension(PARAM_BATTERY_DROP_GROUP, "greater than or equal to 10% and less than 15%");
        } else {
            event.setDimension(PARAM_BATTERY_DROP_GROUP, "greater than or equal to " + drop5Percent + "% and less than 10%");
        }

        // 6. The kind of key press performed before the drop
        event.setDimension(PARAM_PERFORMED, performed);

        // Record the event
        event.record();
    }
}
