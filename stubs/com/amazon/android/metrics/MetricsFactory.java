/*
 * Stand-in for the platform's com.amazon.android.metrics.MetricsFactory, which cannot be had here.
 * Recorded events are logged and kept in getRecorded(); nothing is uploaded.
 */
package com.amazon.android.metrics;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates and records metric events.
 */
public class MetricsFactory {
    private static final String TAG = "Metrics";
    private final List<MetricEvent> mRecorded = new CopyOnWriteArrayList<>();

    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    public void record(MetricEvent event) {
        Log.i(TAG, "record " + event);
        mRecorded.add(event);
    }

    /** The events recorded so far, oldest first. */
    public List<MetricEvent> getRecorded() {
        return mRecorded;
    }
}
