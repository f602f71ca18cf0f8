/*
 * Measures wall-clock milliseconds between start and stop and hands them to the Google Analytics
 * tracker, which sends a hit only when the duration is at least one millisecond.
 */
package com.galveren.sloth.tracking.event;

import android.content.Context;

import com.galveren.sloth.AppRegistry;

public class TimingEvent {
    public long startTime = 0;
    public long endTime = 0;

    public TimingEvent start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public TimingEvent stop() {
        endTime = System.currentTimeMillis();
        return this;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public void track(Context context) {
        AppRegistry.getInstance().getGoogleAnalyticsTracker().trackTiming(context, this);
    }
}
