/*
 * Records one ball session: start sets the source and start time, markDragged flags a drag, stop
 * sets the end time, and track hands the event to the Google Analytics tracker as a timing hit.
 */
package com.galveren.sloth.tracking.event;

import android.content.Context;

import com.galveren.sloth.AppRegistry;

public class BallEvent {
    public Source source;
    public boolean dragged = false;
    public long startTime = 0;
    public long endTime = 0;

    public BallEvent start(Source s) {
        source = s;
        startTime = System.currentTimeMillis();
        return this;
    }

    public BallEvent markDragged() {
        dragged = true;
        return this;
    }

    public BallEvent stop() {
        endTime = System.currentTimeMillis();
        return this;
    }

    /**
     * Milliseconds between start and stop, so both must have run; for example, a start at 1000 and
     * a stop at 2500 give 1500.
     */
    public long getDuration() {
        return endTime - startTime;
    }

    public void track(Context context) {
        AppRegistry.getInstance().getGoogleAnalyticsTracker().trackBall(context, this);
    }

    public enum Source {
        NOTIFICATION("notification"),
        SHORTCUT("shortcut"),
        BOOT("boot"),
        ACTIVITY("activity");

        public String value;

        Source(String v) {
            value = v;
        }
    }
}
