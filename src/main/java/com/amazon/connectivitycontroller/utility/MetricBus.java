package com.amazon.connectivitycontroller.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;
import com.amazon.connectivitycontroller.RemoteDeviceInternal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records connectivity metrics through KdmRecorder: timers for matched start and end events,
 * counters, and a persisted list of known remotes with their battery tracking start time.
 */
public class MetricBus {
    private static final String TAG = MetricBus.class.getSimpleName();
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private static final String TIMER_MILLISEC = "ms";
    private static final String TIMER_DAYS = "days";
    private static final String COUNTER_UNIT = "counter";
    private static final String VID = "vid";
    private static final String PID = "pid";
    private static final String VERSION = "version";

    /**
     * These are static, so each new MetricBus replaces the preferences handle and remote list that
     * every instance shares.
     */
    private static SharedPreferences prefs = null;
    private static Map<String, Long> remotes = null;
    private Context mContext;

    /**
     * Pending per-device start events, keyed by address. ConcurrentHashMap rejects null keys, so a
     * tracked event needs an address.
     */
    private Map<String, ConnMetricEvent> deviceTrackerMap = new ConcurrentHashMap<String, ConnMetricEvent>();
    /**
     * Pending start events, keyed by the boxed target state. End events look them up by their
     * current state.
     */
    private Map<Object, ConnMetricEvent> eventTrackerMap = new ConcurrentHashMap<Object, ConnMetricEvent>();

    private static final String PROGRAM = "ConnectivityControllerMetrics";
    private static final String SHARED_PREF_NAME = "com.amazon.connectivitycontroller.metrics.devices";

    // RemotePairingMetrics vars
    private RemotePairingMetrics mRemotePairingMetrics;
    private static final String REMOTE_PAIRED_STATUS = "RemotePairedStatus";
    private static final String REMOTE_FIRST_CONNECTED = "RemoteFirstConnected";

    //Tracker Map each time the device is paired via FRO
    private Map<String, String> mRemoteFroMetricTrackerMap = new ConcurrentHashMap<String, String>();

    /**
     * Creates a new MetricEvent subsytem and loads the tracked remotes from the shared preferences.
     *
     * @param context Context used to access the shared preferences.
     */
    public MetricBus(Context context) {
        prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        // Stored values are strings written by this class: a millisecond start time, or "0" when
        // battery tracking has not begun.
        Map<String, ?> map = prefs.getAll();
        remotes = new ConcurrentHashMap<String, Long>();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String macId = entry.getKey();
                String val = (String) entry.getValue();
                // An entry whose text is not a number is kept with time 0, so the remote stays
                // known but untracked.
                Long time = 0L;
                try {
                    time = Long.valueOf(val);
                } catch (NumberFormatException nfe) {
                    //Just ignore bad entries.
                }
                remotes.put(macId, time);
            }
        }
        mContext = context;
        mRemotePairingMetrics = new RemotePairingMetrics(mContext);
    }

    /**
     * Start the timer for the event.
     *
     * @param targetState  - Act as a key in the map w/ the operation
     * @param event - The event holding the start time lap.
     */
    public void eventOn(int targetState, ConnMetricEvent event) {
        // The first start event for a state wins. Repeats are ignored until eventOff clears it, so
        // the duration runs from the earliest start.
        if (!eventTrackerMap.containsKey(targetState)) {
            eventTrackerMap.put(targetState, event);
        }
    }

    /**
     * If the event map contains the event type then we need to record the metric since we found
     * a match. We subtract the times and record the now turned off event.
     *
     * @param endEvent - The actual end time lap.
     */
    public void eventOff(ConnMetricEvent endEvent) {
        // The end event's current state must equal the start event's target state to match. A
        // start at elapsed 10000 ms and an end at 12500 ms give 2500 ms.
        if (eventTrackerMap.containsKey(endEvent.getCurrentState())) {
            ConnMetricEvent startEvent = eventTrackerMap.get(endEvent.getCurrentState());

            long time = endEvent.getTime() - startEvent.getTime();

            // Only discovery and factory reset starts produce a timer. Any other match is removed
            // without recording.
            switch (startEvent.getCurrentState()) {
                case MetricState.BEGIN_FACTORY_RESET:
                    KdmEvent kdmEvent = getKdmTimer(translateOperation(MetricState.BEGIN_FACTORY_RESET), time, TIMER_MILLISEC);
                    kdmEvent.record();
                    break;
                case MetricState.START_DISCOVERY:
                    kdmEvent = getKdmTimer(translateOperation(MetricState.START_DISCOVERY), time, TIMER_MILLISEC);
                    kdmEvent.record();
                    break;
            }
            eventTrackerMap.remove(endEvent.getCurrentState());
        }
    }

    /**
     * Start the timer for the device operation.
     *
     * @param event - The DeviceEvent that contains the metric to start the timer for.
     */
    public void deviceTrackingOn(ConnMetricEvent event) {
        // A newer start for the same address overwrites the older one, so only the latest
        // operation is timed.
        deviceTrackerMap.put(event.getAddress(), event);
    }

    /**
     * If the device map contains the device address then we need to record the metric since we found
     * a match. We subtract the times and record the now turned off device event.
     *
     * @param endEvent - The actual end time lap.
     */
    public void deviceTrackingOff(ConnMetricEvent endEvent) {
        if (deviceTrackerMap.containsKey(endEvent.getAddress())) {
            ConnMetricEvent startEvent = deviceTrackerMap.get(endEvent.getAddress());
            // Ensure that the start state matches the end state.
            if (startEvent.getTargetState() == endEvent.getCurrentState()) {
                long timer = (endEvent.getTime() - startEvent.getTime());
                endEvent.getVersion();

                switch (startEvent.getCurrentState()) {
                    case MetricState.PAIRING_REQUEST:
                        KdmEvent kdmEvent = getKdmTimer(translateOperation(MetricState.PAIRING_REQUEST), timer, TIMER_MILLISEC);
                        setDimensions(kdmEvent, endEvent);
                        kdmEvent.record();
                        break;
                    case MetricState.UN_PAIRING_REQUEST:
                        kdmEvent = getKdmTimer(translateOperation(MetricState.UN_PAIRING_REQUEST), timer, TIMER_MILLISEC);
                        setDimensions(kdmEvent, endEvent);
                        kdmEvent.record();
                        // Types other than 1 and 2, including the unset -1, add no per-type
                        // counter.
                        if (unPairDevice(endEvent)) { // Only count the unpaired that we know about.
                            switch (endEvent.getType()) {
                                case 1: // Bluetooth
                                    addCounter(MetricState.BT_UNPAIRED);
                                    break;
                                case 2: // Wi-Fi
                                    addCounter(MetricState.WIFI_UNPAIRED);
                                    break;
                            }
                        }
                        break;
                    case MetricState.GET_DFU_VERSION:
                        kdmEvent = getKdmTimer(translateOperation(MetricState.GET_DFU_VERSION), timer, TIMER_MILLISEC);
                        setDimensions(kdmEvent, endEvent);
                        kdmEvent.record();
                        break;
                    case MetricState.BEGIN_REMOTE_WIPE:
                        kdmEvent = getKdmTimer(translateOperation(MetricState.BEGIN_REMOTE_WIPE), timer, TIMER_MILLISEC);
                        setDimensions(kdmEvent, endEvent);
                        kdmEvent.record();
                        break;
                }
                deviceTrackerMap.remove(endEvent.getAddress());
            }
        }
    }

    /**
     * Attempts to unpair a device and then adds a metric to track the remote being completely
     * removed from Connectivity Controller
     *
     * @param metricEvent to extract data from so a dimension can be created for it.
     * @return boolean true if the device was unpaired.
     */
    public boolean unPairDevice(ConnMetricEvent metricEvent) {
        String macAddress = metricEvent.getAddress();
        boolean isUnPaired = false;
        // Removes the remote from memory and from preferences together so the two stay in step. An
        // unknown address changes nothing and adds no counter.
        if (remotes != null && remotes.containsKey(macAddress)) {
            remotes.remove(macAddress);
            commit(prefs.edit().remove(macAddress));
            addCounter(MetricState.REMOTE_UNPAIRED, metricEvent); // add a counter
            isUnPaired = true;
        }
        return isUnPaired;
    }

    /**
     * Add the kindle/BT remote address to the preferences so we have a full, active list of remotes
     * we are currently tracking.
     *
     * @param metricEvent - The event from which some data must be extracted for the counter.
     * @return boolean if we have successfully added the remote.
     */
    public boolean pairRemote(ConnMetricEvent metricEvent, boolean isGameController) {
        boolean isPaired = false;
        // Only the first pairing of an address counts. Re-pairing a known address falls through to
        // the setup-only branch below.
        if (remotes != null && !remotes.containsKey(metricEvent.getAddress())) {
            remotes.put(metricEvent.getAddress(), 0L);
            commit(prefs.edit().putString(metricEvent.getAddress(),
                    "0")); // add address to preferences. Battery tracking start time is 0 until tracking begins.
            addCounter(MetricState.REMOTE_PAIRED, metricEvent); // add a counter to track

            // Type 1 events need a DSN, because it is a ConcurrentHashMap key and null would be
            // rejected.
            if (metricEvent.getType() == 1) {
                /**
                 * Pair remote with the intent of RemoteFirstConnected(Capture only once in the lifetime)
                 * This metric will have more rich data.
                 */
                if (DEBUG) Log.d(TAG, "New remote is paired. Capture FRO metrics.");
                mRemoteFroMetricTrackerMap.put(metricEvent.getDSN(), metricEvent.getAddress());
                mRemotePairingMetrics.record(metricEvent, REMOTE_FIRST_CONNECTED, isGameController);
            }
            isPaired = true;
        } else if(!Utils.isUserSetupComplete(mContext)) {
            /**
             * During OOBE, user may pair/unpair the remote and FRO should be captured with latest paired pid and vid only
             * All the fields of metric with this name will have rich values.
             */
            if(metricEvent.getType() == 1 && !mRemoteFroMetricTrackerMap.containsKey(metricEvent.getDSN())) {
                //Currently we support enhanced paired metric for only BT remote
                if(DEBUG) Log.d(TAG, "OOBE is still progress. Capture FRO metrics.");
                mRemoteFroMetricTrackerMap.put(metricEvent.getDSN(), metricEvent.getAddress());
                mRemotePairingMetrics.record(metricEvent, REMOTE_FIRST_CONNECTED, isGameController);
            }
        }
        return isPaired;
    }

    /** Only get the battery level for the remote that is in our database otherwise throw it away.
     *  We do not want to save a firehose of random, unimportant metric data.
     *
     * @param rd - The remote device that will have its battery level metrics persisted to disk.
     * @param batteryLvl - The battery level on the device.
     */
    public void trackBattery(RemoteDeviceInternal rd, int batteryLvl) {
        String address = rd.getAddress();
        // Remotes not in the list are ignored, so unknown devices produce no battery data.
        if (remotes != null && remotes.containsKey(address)) {
            Long startTime = 0L;
            try {
                startTime = remotes.get(address);
            } catch (NumberFormatException nfe) {
            }

            // Tracking starts when a level above 85 is seen and ends on the first level below 15.
            // Levels from 15 to 85 change nothing.
            if (startTime == 0L && batteryLvl > MetricState.BATTERY_THRESHOLD_HIGH) { // We want to track if the battery level is high to start with.
                remotes.put(rd.getAddress(), System.currentTimeMillis());
                commit(prefs.edit().putString(address, String.valueOf(System.currentTimeMillis())));
            } else if (startTime != 0L && batteryLvl < MetricState.BATTERY_THRESHOLD_LOW) {
                // Reset to 0 before recording so that the next high reading can start a new
                // period.
                remotes.put(address, 0L); // We are tracking this remote so set to 0 now that we are done.
                commit(prefs.edit().putString(address, "0"));
                long endTime = System.currentTimeMillis();
                long diff = (endTime - startTime);
                // Integer division by 86,400,000 ms truncates to whole days. For example,
                // 302,400,000 ms (3.5 days) records 3.
                diff /= (1000 * 60 * 60 * 24);
                KdmEvent kdmEvent = getKdmTimer(translateOperation(MetricState.TRACK_BATTERY_LEVEL), diff, TIMER_DAYS);
                int pid = rd.getPid();
                int vid = rd.getVid();
                String version = rd.getVersion();
                // pid and vid are sent only as a pair, and only when both are nonzero.
                if (pid != 0 && vid != 0) {
                    kdmEvent.setDimension(PID, String.valueOf(pid));
                    kdmEvent.setDimension(VID, String.valueOf(vid));
                }
                if (version != null) {
                    kdmEvent.setDimension(VERSION, version);
                }
                kdmEvent.record();
            }
        }
    }

    /**
     * Allows for the commit/apply such that we can persist to disk when shared prefs updated.
     *
     * @param editor - The editor for the shared prefs that we are going to update.
     */
    private synchronized void commit(SharedPreferences.Editor editor) {
        // commit writes synchronously, and synchronized keeps this instance's writes from
        // interleaving.
        editor.commit();
    }

    /**
     * Add a counter based on what type of operation occurred.
     *
     * @param operation - The type of operation that occurred.
     */
    public void addCounter(String operation) {
        addCounter(operation, null);
    }

    /**
     * Add a counter based on what type of operation occurred.
     *
     * @param operation - The type of operation that occurred.
     * @param metricEvent - The metric event that will provide data for the vid, pid and version.
     */
    public void addCounter(String operation, ConnMetricEvent metricEvent) {
        recordKdmCounter(operation, metricEvent);
    }

    /**
     * Generic wrapper for creating a KDM timer.
     *
     * @param operation - The operation for which the timer will be started.
     * @param timer - The data contained in the timer.
     * @param unit - The unit of the timer data.
     * @return kdmEvent - The timer handle that will be used to submit the measurements.
     */
    private KdmEvent getKdmTimer(String operation, long timer, String unit) {
        KdmEvent kdmEvent = KdmRecorder.createEvent(PROGRAM, operation, timer, unit);
        return kdmEvent;
    }

    /**
     * Translate integer constants to a defined string.
     *
     * @param op - The integer representation of the operation.
     * @return String - The string representation of the operation.
     */
    private String translateOperation(int op) {
        // op must be 0 to 8, the bounds of sources. An end state such as 21 would throw
        // ArrayIndexOutOfBoundsException.
        return MetricState.sources[op];
    }

    /**
     * Record some data in a counter and make it accessible for different, human categorizations
     * in data warehouse.
     *
     * @param op - The current state or operation that should be added as a counter to kdm.
     * @param metricEvent - Some metric event processed by metric bus
     */
    private void recordKdmCounter(String op, ConnMetricEvent metricEvent) {
        String operation = op;
        // Every counter records a value of 1.0 in the "counter" unit.
        KdmEvent kdmEvent = KdmRecorder.createEvent(PROGRAM, operation, 1.0, COUNTER_UNIT);
        setDimensions(kdmEvent, metricEvent);
        kdmEvent.record();
    }

    /**
     * Add the dimensions to the kdm event based that should be used before the event gets submitted.
     * Make sure we are not adding dimensions that are blank.
     *
     * @param kdmEvent - The event that will be emitted to kdm
     * @param metricEvent - The metric event that provides the vid, pid and version.
     */
    private void setDimensions(KdmEvent kdmEvent, ConnMetricEvent metricEvent) {
        // A null event, as passed by addCounter(String), yields an event with no dimensions.
        if (metricEvent != null) {
            int pid = metricEvent.getPid();
            int vid = metricEvent.getVid();
            String version = metricEvent.getVersion();

            if (pid != 0 && vid != 0) {
                kdmEvent.setDimension(PID, String.valueOf(pid));
                kdmEvent.setDimension(VID, String.valueOf(vid));
            }
            if (version != null) {
                kdmEvent.setDimension(VERSION, version);
            }
        }
    }

    public void recordRemotePairedStatus(ConnMetricEvent metricEvent, boolean isGameController) {
        Log.i(TAG, "Recording " + REMOTE_PAIRED_STATUS + " for " + metricEvent.getAddress());
        // Unlike the first-connected metric, this records on every call with no de-duplication.
        mRemotePairingMetrics.record(metricEvent, REMOTE_PAIRED_STATUS, isGameController);
    }
}
