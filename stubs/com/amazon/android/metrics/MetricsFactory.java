/*
 * Stand-in for the platform's com.amazon.android.metrics.MetricsFactory, which cannot be had here.
 * Recorded events are logged; nothing is uploaded.
 */
package com.amazon.android.metrics;

import android.util.Log;

/**
 * Creates and records metric events.
 */
public class MetricsFactory {
    private static final String TAG = "Metrics";

    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    public void record(MetricEvent event) {
        Log.i(TAG, "record " + event);
    }
}
