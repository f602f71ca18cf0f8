/*
 * Application object that exposes itself through a static accessor, installs multidex support,
 * sets a process-wide crash handler and lazily builds one analytics Tracker per TrackerName.
 */
package com.galveren.sloth;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.galveren.sloth.exceptionhandler.CrashHandler;

import java.util.HashMap;

public class MainApplication extends Application {

    /**
     * Each value carries the XML resource that configures its tracker.
     */
    public static enum TrackerName {
        LOCKER(R.xml.ga_locker),
        LOCKED_PACKAGE(R.xml.ga_locked_pkg),
        BILLING(R.xml.ga_billing),
        BALL(R.xml.ga_ball),
        PERMISSION(R.xml.ga_permission);

        public int analyticsXmlRes;

        private TrackerName(int analyticsXmlRes) {
            this.analyticsXmlRes = analyticsXmlRes;
        }
    }

    /**
     * Assigned in the constructor, so getInstance returns this object from construction onward,
     * before onCreate.
     */
    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    public MainApplication() {
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes in secondary dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From here on, uncaught exceptions on any thread go to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        // A failure in this call is reported instead of stopping startup.
        try {
            FacebookSdk.sdkInitialize(this);
        } catch (Throwable error) {
            CrashReporter.report("COMMONS", error);
        }
    }

    /**
     * Synchronized so concurrent callers for the same name get a single Tracker. The first request
     * builds it from the enum's XML with dry run off, and later calls return the cached instance.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(false);
            Tracker tracker = analytics.newTracker(trackerName.analyticsXmlRes);
            trackers.put(trackerName, tracker);
        }

        return trackers.get(trackerName);
    }
}
