/*
 * Stand-in for the platform's com.amazon.android.metrics.MetricEvent, which cannot be had here.
 */
package com.amazon.android.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A metric of a program and source, with string values.
 */
public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, String> mValues = new LinkedHashMap<>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public void addString(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public String toString() {
        return mProgram + "/" + mSource + " " + mValues;
    }
}
