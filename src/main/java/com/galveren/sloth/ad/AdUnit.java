/*
 * Contract for a slot's ad: load with a callback, poll readiness, show, release.
 */
package com.galveren.sloth.ad;

public interface AdUnit {
        void load(AdCallback listener);

        boolean isLoaded();

        void release();

        void show(AdCallback listener);
}
