/* Stand-in for Firebase Crash Reporting: reports go to Logcat with their stack trace and to a process-wide list. */
package com.google.firebase.crash;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";
    private static final List<Throwable> REPORTS = new ArrayList<>();

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "Crash report", throwable);
        synchronized (REPORTS) {
            REPORTS.add(throwable);
        }
    }

    /** A snapshot of every throwable reported in this process, oldest first. */
    public static List<Throwable> getReports() {
        synchronized (REPORTS) {
            return Collections.unmodifiableList(new ArrayList<>(REPORTS));
        }
    }
}
