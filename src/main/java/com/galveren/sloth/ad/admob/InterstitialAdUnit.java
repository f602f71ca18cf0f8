/*
 * Wraps one Google Mobile Ads InterstitialAd per slot: the constructor picks the ad unit id from
 * the slot number, load starts a request only when the ad is idle, and show installs a fresh
 * listener before displaying.
 */
package com.galveren.sloth.ad.admob;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.galveren.sloth.ad.AdCallback;
import com.galveren.sloth.ad.AdUnit;

public class InterstitialAdUnit implements AdUnit {
        private InterstitialAd interstitialAd;

        public InterstitialAdUnit(Context context, int position) {
            String adId;
            // Slots 101 and 102 each map to their own unit id, and every other slot, including
            // 103, uses the third.
            if (101 == position) {
                adId = "<ADMOB_AD_UNIT_ID_1>";
            } else if (102 == position) {
                adId = "<ADMOB_AD_UNIT_ID_2>";
            } else {
                adId = "<ADMOB_AD_UNIT_ID_3>";
            }

            this.interstitialAd = new InterstitialAd(context);
            this.interstitialAd.setAdUnitId(adId);
    }

        public void load(AdCallback callback) {
            // If a request is already running or an ad is waiting, the caller gets onNotReady and
            // the existing listener and request stay untouched.
            if (!this.interstitialAd.isLoading() && !this.interstitialAd.isLoaded()) {
                // setAdListener replaces the previous listener, so only the callback from the
                // latest load or show receives events.
                this.interstitialAd.setAdListener(new AdMobListener(callback));
                this.interstitialAd.loadAd(this.buildAdRequest());
            } else if (callback != null) {
                callback.onNotReady();
            }

    }

        public boolean isLoaded() {
            return this.interstitialAd.isLoaded();
    }

        public void show(AdCallback callback) {
            AdMobListener listener = new AdMobListener(callback);

            try {
                this.interstitialAd.setAdListener(listener);
                this.interstitialAd.show();
            } catch (Throwable e) {
                // Any failure while showing is turned into a close event, so AdLoaderActivity
                // still finishes and AdManager clears its current ad.
                listener.onAdClosed();
            }

        }

        public void release() {
        }

        private AdRequest buildAdRequest() {
            return (new AdRequest.Builder()).build();
        }
}
