/*
 * Stand-in for the platform's KDM metrics recorder com.amazon.android.metrics.KdmRecorder, which
 * cannot be had here. Recorded events are logged and kept in getRecorded(); nothing is uploaded.
 */
package com.amazon.android.metrics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates KDM counter and timer events.
 */
public final class KdmRecorder {
    static final List<KdmEvent> sRecorded = new CopyOnWriteArrayList<>();

    private KdmRecorder() {
    }

    public static KdmEvent createEvent(String program, String operation, double value,
            String unit) {
        return new KdmEvent(program, operation, value, unit);
    }

    /** The events recorded so far, oldest first. */
    public static List<KdmEvent> getRecorded() {
        return sRecorded;
    }
}
