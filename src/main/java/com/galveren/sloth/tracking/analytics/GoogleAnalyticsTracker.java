/*
 * Converts the app's tracking events into Google Analytics hits. Each public track method drops a
 * null event or one missing its key enum, then maps fields onto category, variable or action,
 * label and value. It sends either a timing hit or an event hit through the tracker that
 * MainApplication returns for a TrackerName. The installation id goes into the label of every hit,
 * so hits can be grouped per install.
 */
package com.galveren.sloth.tracking.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galveren.sloth.InstallationId;
import com.galveren.sloth.MainApplication;
import com.galveren.sloth.tracking.event.BallEvent;
import com.galveren.sloth.tracking.event.LockEvent;
import com.galveren.sloth.tracking.event.MenuEvent;
import com.galveren.sloth.tracking.event.PermissionEvent;
import com.galveren.sloth.tracking.event.TimingEvent;

public class GoogleAnalyticsTracker {
    public void trackLock(Context context, LockEvent event) {
        if (event != null && event.lockType != null) {
            // Always sends one LOCKER timing hit keyed by lock type, with "not_detected" standing
            // in for an unknown locked package.
            sendTiming(MainApplication.TrackerName.LOCKER,
                       event.lockType.value,
                       event.getLockedPackage("not_detected"),
                       InstallationId.getInstallationId(),
                       event.getDuration());

            // timing package info
            if (event.hasLockedPackage() && event.hasUnlockPackage()) {
                // A second hit pairs the locked and unlocked packages only when both are known, so
                // its empty defaults are never used.
                sendTiming(MainApplication.TrackerName.LOCKED_PACKAGE,
                        event.getLockedPackage(""),
                        event.getUnlockPackage(""),
                        InstallationId.getInstallationId(),
                        event.getDuration());
            }
        }
    }

    public void trackBall(Context context, BallEvent event) {
        if (event != null && event.source != null) {
            // The variable is "dragged" or "not_dragged" from the event flag, and the value is the
            // duration in milliseconds.
            sendTiming(MainApplication.TrackerName.BALL,
                    event.source.value,
                    event.dragged ? "dragged" : "not_dragged",
                    InstallationId.getInstallationId(),
                    event.getDuration());
        }
    }

    public void trackTiming(Context context, TimingEvent event) {
        // A zero or negative duration, as from an event never started or not yet stopped, is not
        // sent.
        if (event != null && event.getDuration() >= 1) {
            sendTiming(MainApplication.TrackerName.BALL,
                    "pokemon_mask",
                    "enabled",
                    InstallationId.getInstallationId(),
                    event.getDuration());
        }
    }

    public void trackMenu(Context context, MenuEvent event) {
        if (event != null && event.menu != null) {
            // When purchased, the label becomes the installation id, a colon, then info, so id
            // "abc" with info "x" gives "abc:x"; otherwise it is the bare id.
            sendEvent(MainApplication.TrackerName.BILLING,
                    event.menu.value,
                    event.purchased ? "purchased" : "not_purchased",
                    InstallationId.getInstallationId() + (event.purchased ? ":" + event.info : ""),
                    1);
        }
    }

    public void trackPermission(Context context, PermissionEvent event) {
        if (event != null && event.permission != null) {
            sendEvent(MainApplication.TrackerName.PERMISSION,
                    event.permission.value,
                    "enabled",
                    InstallationId.getInstallationId(),
                    1);
        }
    }

    private void sendTiming(MainApplication.TrackerName trackerName, String category, String var, String label, long value) {
        Tracker tracker = MainApplication.getInstance().getTracker(trackerName);
        tracker.send(new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setVariable(var)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Callers always pass 1 as the value, so each event hit counts one occurrence.
     */
    private void sendEvent(MainApplication.TrackerName trackerName, String category, String action, String label, long value) {
        Tracker tracker = MainApplication.getInstance().getTracker(trackerName);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
