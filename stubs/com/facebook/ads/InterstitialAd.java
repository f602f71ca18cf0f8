/*
 * Stand-in for Facebook Audience Network's InterstitialAd: loadAd() finishes on the next turn of
 * the main looper, and show() opens the ad and closes it on the turn after. Setting
 * FAIL_NEXT_LOAD to a message makes the next load fail with that message, as a network error
 * would.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    /** When non-null, the next load fails with this message (and the field is cleared). */
    public static volatile String FAIL_NEXT_LOAD;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private int generation;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public synchronized void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public synchronized void loadAd() {
        final String failure;
        synchronized (InterstitialAd.class) {
            failure = FAIL_NEXT_LOAD;
            FAIL_NEXT_LOAD = null;
        }
        final int loadGeneration = generation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener current;
                synchronized (InterstitialAd.this) {
                    if (loadGeneration != generation) {
                        return;
                    }
                    loaded = failure == null;
                    current = listener;
                }
                if (current == null) {
                    return;
                }
                if (failure == null) {
                    current.onAdLoaded(InterstitialAd.this);
                } else {
                    current.onError(InterstitialAd.this, new AdError(1000, failure));
                }
            }
        });
    }

    /** Destroy: drops the listener and the loaded ad; a pending load is abandoned. */
    public synchronized void destroy() {
        listener = null;
        loaded = false;
        generation++;
    }

    public synchronized boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        InterstitialAdListener current;
        synchronized (this) {
            if (!loaded) {
                return false;
            }
            loaded = false;
            current = listener;
        }
        if (current != null) {
            current.onInterstitialDisplayed(this);
            current.onLoggingImpression(this);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener current;
                synchronized (InterstitialAd.this) {
                    current = listener;
                }
                if (current != null) {
                    current.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }
}
