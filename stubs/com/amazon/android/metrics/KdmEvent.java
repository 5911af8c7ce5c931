/*
 * Stand-in for the platform's com.amazon.android.metrics.KdmEvent, which cannot be had here.
 */
package com.amazon.android.metrics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A KDM counter or timer value with its dimensions.
 */
public class KdmEvent {
    private static final String TAG = "KdmRecorder";
    private final String mProgram;
    private final String mOperation;
    private final double mValue;
    private final String mUnit;
    private final Map<String, String> mDimensions = new LinkedHashMap<>();

    KdmEvent(String program, String operation, double value, String unit) {
        mProgram = program;
        mOperation = operation;
        mValue = value;
        mUnit = unit;
    }

    public void setDimension(String name, String value) {
        mDimensions.put(name, value);
    }

    /** Logs the event and keeps it in KdmRecorder.getRecorded(). */
    public void record() {
        Log.i(TAG, "record " + this);
        KdmRecorder.sRecorded.add(this);
    }

    public String getOperation() {
        return mOperation;
    }

    public Map<String, String> getDimensions() {
        return mDimensions;
    }

    @Override
    public String toString() {
        return mProgram + "/" + mOperation + " " + mValue + " " + mUnit + " " + mDimensions;
    }
}
