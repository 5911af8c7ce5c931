/*
 * Stand-in for the platform's event tracker com.amazon.framework.ceviche.Ceviche, which cannot be
 * had here. Tracked events are logged and kept in getTracked(); nothing is uploaded.
 */
package com.amazon.framework.ceviche;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks named events with their properties for one tracker name.
 */
public class Ceviche {
    private static final String TAG = "Ceviche";
    private static final List<Pair<String, EventProps>> sTracked = new CopyOnWriteArrayList<>();
    private final String mName;

    private Ceviche(String name) {
        mName = name;
    }

    public static Ceviche with(Context context, String name) {
        return new Ceviche(name);
    }

    public void track(String eventName, EventProps props) {
        Log.i(TAG, mName + " track " + eventName + " " + props);
        sTracked.add(new Pair<>(eventName, props));
    }

    /** The events tracked so far, oldest first. */
    public static List<Pair<String, EventProps>> getTracked() {
        return sTracked;
    }
}
