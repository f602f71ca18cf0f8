/*
 * Times one lock session and captures the foreground app's package at start and again at stop.
 * Callers run start, then stop, then track, which sends the same event to both Firebase and Google
 * Analytics; each tracker drops it while lockType is null. The package getters fall back to a
 * default chosen by the caller, so each tracker can use its own placeholder.
 */
package com.galveren.sloth.tracking.event;

import android.content.Context;
import android.text.TextUtils;

import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.ForegroundAppDetector;

public class LockEvent {
    public LockType lockType = null;
    public long startTime = 0;
    public long endTime = 0;
    public String lockedPackage = null;
    public String unlockPackage = null;

    public LockEvent start(Context context, LockType type) {
        lockType = type;
        startTime = System.currentTimeMillis();
        // The package in the foreground when the lock began; it is compared later against
        // unlockPackage.
        lockedPackage = ForegroundAppDetector.getForegroundApp(context).packageName;
        return this;
    }

    public LockEvent stop(Context context) {
        endTime = System.currentTimeMillis();
        unlockPackage = ForegroundAppDetector.getForegroundApp(context).packageName;
        return this;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    /**
     * An empty string counts as missing, the same as null.
     */
    public boolean hasLockedPackage() {
        return !TextUtils.isEmpty(lockedPackage);
    }

    public boolean hasUnlockPackage() {
        return !TextUtils.isEmpty(unlockPackage);
    }

    /**
     * Returns false when either package is missing, so two absent packages never count as the
     * same.
     */
    public boolean isSamePackage() {
        return hasLockedPackage() && hasUnlockPackage()
            && TextUtils.equals(lockedPackage, unlockPackage);
    }

    public String getLockedPackage(String defaultValue) {
        if (hasLockedPackage()) {
            return lockedPackage;
        } else {
            return defaultValue;
        }
    }

    public String getUnlockPackage(String defaultValue) {
        if (hasUnlockPackage()) {
            return unlockPackage;
        } else {
            return defaultValue;
        }
    }

    public void track(Context context) {
        // detailed lock info to Firebase, timing to Google Analytics
        AppRegistry.getInstance().getFirebaseTracker().logLockInfo(context, this);
        AppRegistry.getInstance().getGoogleAnalyticsTracker().trackLock(context, this);
    }

    public enum LockType {
        SCREEN_BUTTON("screen_button"),
        SCREEN("screen"),
        BUTTON("button");

        public String value;

        LockType(String v) {
            value = v;
        }
    }
}
