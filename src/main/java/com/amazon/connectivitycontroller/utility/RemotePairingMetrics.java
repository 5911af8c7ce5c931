/*
 * Builds remote and game controller pairing events and sends them to Ceviche under the "RemoteFRO"
 * name. record posts its work to the main thread. There it checks a secure setting, reads the SKU
 * from a system property, picks the most recently used app from a configured package list, and
 * fills an EventProps map from the ConnMetricEvent getters before calling track. The package set
 * is loaded once in the constructor and used by every later foreground app lookup.
 */
package com.amazon.connectivitycontroller.utility;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.amazon.connectivitycontroller.R;
import com.amazon.framework.ceviche.Ceviche;
import com.amazon.framework.ceviche.EventProps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
  * This class is responsible for capturing remote pairing events and
  * relay the events to Ceviche Service
 */
public class RemotePairingMetrics {
    private static final String TAG = RemotePairingMetrics.class.getSimpleName();
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Value of the secure setting that allows recording; it is also the default, so recording goes
     * ahead when the setting has never been written.
     */
    private static final int MARKETING_OPT_OUT_SETTING_ENABLED = 1;
    /**
     * SKU reported when the system property is unset, and forced for game controllers and for the
     * SNOW_PID/SNOW_VID pair.
     */
    private static final int DEFAULT_SKU_ID = 0;
    private static final int SNOW_PID = 1040;
    private static final int SNOW_VID = 6473;

    private static final String SKU_ID_SYS_PROP = "persist.sys.remote.sku";

    // Ceviche metrics keys
    private static final String METRIC_KEY_PID = "pid";
    private static final String METRIC_KEY_VID = "vid";
    private static final String METRIC_KEY_REMOTE_TYPE = "remoteType";
    private static final String METRIC_KEY_REMOTE_DSN  = "remoteDSN";
    private static final String METRIC_KEY_SKU_ID = "skuID";
    private static final String METRIC_KEY_BATTERY_LEVEL = "batteryLevel";
    private static final String METRIC_KEY_REMOTE_FIRMWARE_VERSION = "remoteFirmwareVersion";
    private static final String METRIC_KEY_PAIRING_CONTEXT = "pairingContext";

    // Ceviche metrics value
    private static final String METRIC_VALUE_BT_REMOTE_TYPE = "BT";
    private static final String METRIC_VALUE_BLE_REMOTE_TYPE = "BLE";
    private static final String METRIC_VALUE_GAME_CONTROLLER_REMOTE_TYPE = "GameController";

    private Context mContext;
    private Ceviche mCeviche;
    private Handler mHandler;
    private Set<String> mRemotePairingPackages;

    public RemotePairingMetrics(Context context) {
        mContext = context;
        mCeviche = Ceviche.with(mContext, "RemoteFRO");
        mHandler = new Handler(Looper.getMainLooper());
        // Copied into a HashSet once, so each contains check in getForegroundAppPackage is a hash
        // lookup rather than an array scan.
        mRemotePairingPackages = new HashSet<>(Arrays.asList(mContext.getResources()
                .getStringArray(R.array.config_connectivitycontroller_remotepairingpackages)));
    }

    /**
     * Prepare and records the remote metrics to Ceviche.
     * @param connMetricEvent an {@link ConnMetricEvent} that has got all the remote data including sku and known firmwareversion, to be dumped on Ceviche
     * @param eventName unique event name for this metric post
     * @param isGameController whether it is a game controller or voice remote
     */
    public void record(final ConnMetricEvent connMetricEvent, final String eventName, final boolean isGameController) {
        // The work runs later on the main looper, not on the caller's thread, so the
        // ConnMetricEvent getters are read when the Runnable runs rather than when record is
        // called.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Log.d(TAG, "Start recording remote pairing metrics");
                }

                // Any setting value other than 1 stops here, before the foreground app lookup and
                // the property read, so nothing is tracked.
                if (!isMarketingOptOutSettingEnabled()) {
                    Log.d(TAG, "Marketing opt out setting is disabled. Do not record metrics");
                    return;
                }

                String foregroundAppPkg = getForegroundAppPackage();
                // Read on every posted record, so a change to the property applies to the next
                // event.
                int skuId = SystemProperties.getInt(SKU_ID_SYS_PROP, DEFAULT_SKU_ID);
                Log.d(TAG, "remote sku id: " + skuId);

                if (DEBUG) {
                    Log.d(TAG, "Remote pairing metrics. DSN = " + connMetricEvent.getDSN() + ", SKU ID " + skuId +
                            ", battery level " + connMetricEvent.getBatteryLevel() + " firmware version " +
                            connMetricEvent.getVersion() + ", pairing at " + foregroundAppPkg);
                }

                EventProps metricsData = new EventProps();

                int pid = connMetricEvent.getPid();
                int vid = connMetricEvent.getVid();

                // The game controller flag is checked first, so a game controller reporting
                // SNOW_PID and SNOW_VID is still typed GameController. The first two branches
                // replace the property SKU with 0, and only the BLE branch keeps it. For example,
                // pid 1040 with vid 6473 gives BT and SKU 0, while pid 1040 with any other vid
                // gives BLE and the property SKU.
                if (isGameController) {
                    metricsData.put(METRIC_KEY_REMOTE_TYPE, METRIC_VALUE_GAME_CONTROLLER_REMOTE_TYPE);
                    skuId = DEFAULT_SKU_ID;
                } else if (pid == SNOW_PID && vid == SNOW_VID) {
                    metricsData.put(METRIC_KEY_REMOTE_TYPE, METRIC_VALUE_BT_REMOTE_TYPE);
                    skuId = DEFAULT_SKU_ID;
                } else {
                    metricsData.put(METRIC_KEY_REMOTE_TYPE, METRIC_VALUE_BLE_REMOTE_TYPE);
                }

                metricsData.put(METRIC_KEY_PID, pid);
                metricsData.put(METRIC_KEY_VID, vid);
                metricsData.put(METRIC_KEY_REMOTE_DSN, connMetricEvent.getDSN());
                metricsData.put(METRIC_KEY_SKU_ID, skuId);
                metricsData.put(METRIC_KEY_BATTERY_LEVEL, connMetricEvent.getBatteryLevel());
                metricsData.put(METRIC_KEY_REMOTE_FIRMWARE_VERSION, connMetricEvent.getVersion());
                // May be null when no configured package shows up in the usage stats query.
                metricsData.put(METRIC_KEY_PAIRING_CONTEXT, foregroundAppPkg);
                mCeviche.track(eventName, metricsData);
            }
        });
    }

    /**
     * Reads the setting through the content resolver on every call rather than caching it, so a
     * user change applies to the next posted record.
     */
    private boolean isMarketingOptOutSettingEnabled() {
        int marketingOptOutSetting = Settings.Secure.getInt(mContext.getContentResolver(),
                "usage_metrics_marketing_enabled",
                MARKETING_OPT_OUT_SETTING_ENABLED);

        return marketingOptOutSetting == MARKETING_OPT_OUT_SETTING_ENABLED;
    }

    /**
     * Returns the configured package with the latest last-used time among the daily usage stats
     * queried for the last 100 seconds. Returns null if the query gives null or if no entry is in
     * the configured set.
     */
    private String getForegroundAppPackage() {
        String foregroundAppPkg = null;
        UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);

        // Get the usage stats over the past 100 sec
        final long timeRange = 1000L * 100L;
        long currTime = System.currentTimeMillis();
        List<UsageStats> statsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currTime - timeRange, currTime);
        if (statsList != null) {

            // Store the list of remote pairing app by last used time
            SortedMap<Long, UsageStats> map = new TreeMap<Long, UsageStats>();
            for (UsageStats stats : statsList) {
                if (mRemotePairingPackages.contains(stats.getPackageName())) {
                    // Keyed by last-used time, so when two entries share a time, only the one
                    // later in the list is kept. For example, entries at 5000 and 9000 leave the
                    // 9000 entry as lastKey.
                    map.put(stats.getLastTimeUsed(), stats);
                }
            }

            // Assume the last app in use would be the foreground app
            if (!map.isEmpty()) {
                foregroundAppPkg = map.get(map.lastKey()).getPackageName();
            }
        }

        return foregroundAppPkg;
    }
}
