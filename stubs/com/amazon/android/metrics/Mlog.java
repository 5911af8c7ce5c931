/*
 * Stand-in for the platform's metrics logger com.amazon.android.metrics.Mlog, which cannot be had
 * here. Nothing is uploaded: see MetricsFactory.
 */
package com.amazon.android.metrics;

/**
 * Entry point to the metrics service.
 */
public final class Mlog {
    private static final MetricsFactory sFactory = new MetricsFactory();

    private Mlog() {
    }

    public static MetricsFactory getLogger() {
        return sFactory;
    }
}
