/*
 * Shares one mutable slot per in-progress tracking event across the app; every field starts null,
 * so callers must assign an event before reading it.
 */
package com.galveren.sloth.tracking;

import com.galveren.sloth.tracking.event.BallEvent;
import com.galveren.sloth.tracking.event.LockEvent;
import com.galveren.sloth.tracking.event.MenuEvent;
import com.galveren.sloth.tracking.event.TimingEvent;

public class TrackingRegistry {
    public LockEvent lockEvent;
    public BallEvent ballEvent;
    public MenuEvent menuEvent;
    public TimingEvent timingEvent;

    private TrackingRegistry() {}

    /**
     * Built lazily, once, when the holder class first loads.
     */
    public static TrackingRegistry getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final TrackingRegistry instance = new TrackingRegistry();
    }
}
