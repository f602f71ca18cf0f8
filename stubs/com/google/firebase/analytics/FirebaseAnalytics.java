/* Stand-in for Firebase Analytics: logged events go to Logcat and to a process-wide list. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<Event> EVENTS = new ArrayList<>();

    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Any event name is recorded here, whereas Firebase Analytics checks names and parameters
        // and drops the invalid ones.
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        Log.i(TAG, "Logging event: " + name + " " + copy);
        synchronized (EVENTS) {
            EVENTS.add(new Event(name, copy));
        }
    }

    /** A snapshot of every event logged in this process, oldest first. */
    public static List<Event> getLoggedEvents() {
        synchronized (EVENTS) {
            return Collections.unmodifiableList(new ArrayList<>(EVENTS));
        }
    }
}
