/*
 * Holds process-wide lock-window state in a lazily created singleton: which window types are
 * active, whether the standby and function windows are visible, a sequence counter, and two
 * guide-bubble flags. The active set and the visibility flags live only in memory and start empty
 * or false. The sequence and guide flags are read from preferences on first use, and changes are
 * written back through them.
 */
package com.galveren.sloth.lockwindow;

import com.galveren.sloth.AppRegistry;

import java.util.HashSet;

public class LockWindowState {

    public enum WindowType {
        STANDBY,
        FUNCTION,
        POKEMON_GO_MASK,
        GUIDE_BUBBLE,
    }

    /**
     * Being a set, activating a type twice keeps one entry, and deactivating an inactive type does
     * nothing.
     */
    private HashSet<WindowType> activeWindows;

    private boolean standbyVisible;
    private boolean functionVisible;
    /**
     * Boxed types so that null means the value has not yet been loaded from preferences.
     */
    private Long nextSequence;
    private Boolean guideLockShown;
    private Boolean guideUnlockShown;

    private LockWindowState() {
        activeWindows = new HashSet<>();
        standbyVisible = false;
        functionVisible = false;
    }

    public boolean isWindowActive(WindowType windowType) {
        return activeWindows.contains(windowType);
    }

    public void setWindowActive(WindowType windowType, boolean active) {
        if (active) {
            activeWindows.add(windowType);
        } else {
            activeWindows.remove(windowType);
        }
    }

    public void setStandbyVisible(boolean standbyVisible) {
        this.standbyVisible = standbyVisible;
    }

    public boolean isStandbyVisible() {
        return standbyVisible;
    }

    public void setFunctionVisible(boolean functionVisible) {
        this.functionVisible = functionVisible;
    }

    public boolean isFunctionVisible() {
        return functionVisible;
    }

    public boolean isAnyVisible() {
        return isStandbyVisible() || isFunctionVisible();
    }

    /**
     * Reads the lock-screen counter once, then returns the in-memory value.
     */
    public long getSequence() {
        if (nextSequence == null) {
            nextSequence = AppRegistry.getInstance().getPreferences().getLockScreenCounter();
        }
        return nextSequence;
    }

    /**
     * Bumps the in-memory counter and increments the preference named by setting. For example, a
     * stored counter of 7 gives getSequence 7 before this call and 8 after.
     */
    public void recordSequence(String setting) {
        if (nextSequence == null) {
            nextSequence = AppRegistry.getInstance().getPreferences().getLockScreenCounter();
        }
        nextSequence++;
        AppRegistry.getInstance().getPreferences().incrementLong(setting);
    }

    public boolean isGuideLockShown() {
        if (guideLockShown == null) {
            // true when the key has never been stored.
            guideLockShown = AppRegistry.getInstance().getPreferences().getBoolean("showGuideBubbleLock", true);
        }
        return guideLockShown;
    }

    public void setGuideLockShown(boolean guideLockShown) {
        // Unboxes for the comparison and writes the preference only on first set or on a real
        // change.
        if (this.guideLockShown == null || this.guideLockShown != guideLockShown) {
            this.guideLockShown = guideLockShown;
            AppRegistry.getInstance().getPreferences().putBoolean("showGuideBubbleLock", guideLockShown);
        }
    }

    public boolean isGuideUnlockShown() {
        if (guideUnlockShown == null) {
            guideUnlockShown = AppRegistry.getInstance().getPreferences().getBoolean("showGuideBubbleUnlock", true);
        }
        return guideUnlockShown;
    }

    public void setGuideUnlockShown(boolean guideUnlockShown) {
        if (this.guideUnlockShown == null || this.guideUnlockShown != guideUnlockShown) {
            this.guideUnlockShown = guideUnlockShown;
            AppRegistry.getInstance().getPreferences().putBoolean("showGuideBubbleUnlock", guideUnlockShown);
        }
    }

    // Holder pattern
    private static class InstanceHolder {
        /**
         * Created once, by class initialization, the first time getInstance runs.
         */
        private static final LockWindowState instance = new LockWindowState();
    }

    public static LockWindowState getInstance() {
        return InstanceHolder.instance;
    }

}
