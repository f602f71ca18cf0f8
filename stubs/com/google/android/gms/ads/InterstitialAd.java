/*
 * Stand-in for AdMob's InterstitialAd: a load completes on the next turn of the main looper; show()
 * opens the ad at once and it closes on the next turn, as a user closing it would.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public synchronized void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public synchronized void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public synchronized void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdListener current;
                synchronized (InterstitialAd.this) {
                    loading = false;
                    // Every load succeeds in this stub; AdMob can fail a load and call
                    // onAdFailedToLoad instead.
                    loaded = true;
                    current = listener;
                }
                if (current != null) {
                    current.onAdLoaded();
                }
            }
        });
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public void show() {
        AdListener current;
        synchronized (this) {
            if (!loaded) {
                Log.w(TAG, "The interstitial has not loaded.");
                return;
            }
            loaded = false;
            current = listener;
        }
        if (current != null) {
            current.onAdOpened();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdListener current;
                synchronized (InterstitialAd.this) {
                    current = listener;
                }
                if (current != null) {
                    current.onAdClosed();
                }
            }
        });
    }
}
