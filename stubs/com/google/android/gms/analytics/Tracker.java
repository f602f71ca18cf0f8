/*
 * Stand-in for a Google Analytics Tracker: send() stamps the hit with the tracking id ("&tid"),
 * logs it (as dispatched, or as held back in dry run) and keeps it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        copy.put("&tid", trackingId);
        Log.i(TAG, (analytics.dryRun ? "Dry run, not dispatched: " : "Dispatching hit: ") + copy);
        synchronized (sentHits) {
            sentHits.add(Collections.unmodifiableMap(copy));
        }
    }

    public String getTrackingId() {
        return trackingId;
    }

    /** A snapshot of the hits this tracker has sent, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return Collections.unmodifiableList(new ArrayList<>(sentHits));
        }
    }
}
