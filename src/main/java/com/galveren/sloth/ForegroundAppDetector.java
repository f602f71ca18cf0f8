/*
 * Finds the package name of the app in the foreground, choosing a strategy by SDK level. From
 * Lollipop up it takes the newest move-to-foreground usage event of the past hour. If that yields
 * nothing, it scans running processes for a foreground one in top process state. Below Lollipop it
 * reads the top activity of the most recent running task. Every path returns a ForegroundAppResult
 * whose name stays empty when detection fails, so callers test hasPackage rather than null.
 */
package com.galveren.sloth;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ForegroundAppDetector {

    /**
     * Holds the detection outcome; the instance initializer makes packageName start as an empty
     * string rather than null.
     */
    public static class ForegroundAppResult {
        public String packageName;

        {
            packageName = "";
        }

        public boolean hasPackage() {
            return ! TextUtils.isEmpty(packageName);
        }
    }

    public static ForegroundAppResult getForegroundApp(final Context context) {
        ForegroundAppResult foregroundApp;

        if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            foregroundApp = getForegroundAppFromUsageEvents(context);
            if (! foregroundApp.hasPackage()) {
                foregroundApp = getForegroundAppFromProcesses(context);
            }
        } else {
            foregroundApp = getForegroundAppFromTasks(context);
        }

        return foregroundApp;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ForegroundAppResult getForegroundAppFromUsageEvents(final Context context) {
        long now = System.currentTimeMillis();

        ForegroundAppResult res = new ForegroundAppResult();

        // Keyed by timestamp so that lastKey gives the newest event; two events with the same
        // millisecond timestamp overwrite each other, and the one read later is kept.
        SortedMap<Long,UsageEvents.Event> usageEvents = new TreeMap<Long,UsageEvents.Event>();

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // The window is the last hour, 1000*60*60 = 3,600,000 ms before now. A foreground switch
        // older than that is not seen, which leaves the result empty and triggers the process
        // fallback.
        UsageEvents events = usageStatsManager.queryEvents(now - 1000*60*60, now);
        if (events != null) {
            while (events.hasNextEvent()) {
                UsageEvents.Event event = new UsageEvents.Event();
                // A fresh Event is filled on each pass because the map keeps references to them;
                // reusing one object would make every entry point at the last event read.
                boolean hasNext = events.getNextEvent(event);
                if (hasNext && UsageEvents.Event.MOVE_TO_FOREGROUND == event.getEventType()) {
                    usageEvents.put(event.getTimeStamp(), event);
                }
            }

            if (usageEvents.size() > 0) {
                // Get last key
                UsageEvents.Event event = usageEvents.get(usageEvents.lastKey());
                res.packageName = event.getPackageName();
            }
        }

        return res;
    }

    private static ForegroundAppResult getForegroundAppFromProcesses(final Context context) {
        ForegroundAppResult res = new ForegroundAppResult();

        try {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            // Reads the hidden processState field by reflection; if it is absent, the exception
            // lands in the catch below and the result stays empty.
            Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");

            ActivityManager.RunningAppProcessInfo fgProcess = null;
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (processStateField.getInt(process) == 2) { // 2 = PROCESS_STATE_TOP
                            fgProcess = process;
                            break;
                        }
                    }
                }
            }

            // A process that hosts several packages is ambiguous, so only a single-package process
            // gives a name.
            if (fgProcess != null && fgProcess.pkgList.length == 1) {
                res.packageName = fgProcess.pkgList[0];
            }
        } catch (Throwable t) {
            CrashReporter.report("COMMONS", t);
        }

        return res;
    }

    private static ForegroundAppResult getForegroundAppFromTasks(final Context context) {
        ForegroundAppResult res = new ForegroundAppResult();

        try {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            // Asks for at most one task, the most recent, and takes its top activity as the
            // foreground app.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && tasks.size() > 0) {
                ActivityManager.RunningTaskInfo info = tasks.get(0);
                ComponentName componentName = info.topActivity;
                if (componentName != null) {
                    String packageName = componentName.getPackageName();
                    if (!TextUtils.isEmpty(packageName)) {
                        res.packageName = packageName;
                    }
                }
            }
        } catch (Throwable t) {
            CrashReporter.report("COMMONS", t);
        }

        return res;
    }
}
