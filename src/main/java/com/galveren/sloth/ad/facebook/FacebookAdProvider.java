/*
 * Wraps one Facebook interstitial as an AdUnit. The constructor picks a placement from the type
 * code, load and show each attach a fresh FacebookAdListener bound to the caller's AdCallback, and
 * release destroys the SDK object. The interstitial holds one listener at a time, so whichever of
 * load or show ran last decides which callback gets later events.
 */
package com.galveren.sloth.ad.facebook;

import android.content.Context;

import com.facebook.ads.InterstitialAd;
import com.galveren.sloth.ad.AdCallback;
import com.galveren.sloth.ad.AdUnit;

public class FacebookAdProvider implements AdUnit {

    private InterstitialAd interstitialAd;

    public FacebookAdProvider(Context context, int type) {

        String adId;
        // Type 101 selects the first placement and 102 the second; every other value, including
        // unknown codes, falls back to the third.
        if (101 == type) {
            adId = "FACEBOOK_PLACEMENT_ID_1";
        } else if (102 == type) {
            adId = "FACEBOOK_PLACEMENT_ID_2";
        } else {
            adId = "FACEBOOK_PLACEMENT_ID_3";
        }

        interstitialAd = new InterstitialAd(context, adId);
    }

    @Override
    public void load(AdCallback callback) {
        // An ad that is already loaded is not requested again; the caller hears onAlreadyLoaded,
        // and the listener from the earlier load stays attached.
        if (interstitialAd.isAdLoaded()) {
            if (null != callback) {
                callback.onAlreadyLoaded();
            }
        } else {
            // The listener is set before loadAd so that onAdLoaded or onError reaches this call's
            // callback.
            interstitialAd.setAdListener(new FacebookAdListener(callback));
            interstitialAd.loadAd();
        }
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.isAdLoaded();
    }

    @Override
    public void show(AdCallback callback) {
        FacebookAdListener listener = new FacebookAdListener(callback);
        try {
            interstitialAd.setAdListener(listener);
            interstitialAd.show();
        } catch (Throwable t) {
            // A failure to show is reported as a dismissal, so the caller gets onClosed and
            // carries on as if the ad had been closed.
            listener.onInterstitialDismissed(null);
        }
    }

    @Override
    public void release() {
        interstitialAd.destroy();
    }
}
