/*
 * Relays the Facebook SDK's interstitial events to the app's AdCallback, so ad code depends only
 * on AdCallback and not on the SDK listener interface. A null callback is allowed, and then every
 * event is dropped.
 */
package com.galveren.sloth.ad.facebook;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.galveren.sloth.ad.AdCallback;

public class FacebookAdListener implements InterstitialAdListener {

    private AdCallback callback;

    public FacebookAdListener(AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        if (null != callback) {
            callback.onShown();
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (null != callback) {
            callback.onClosed();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (null != callback) {
            // Only the SDK error message reaches the callback; the Ad and any error code are
            // discarded.
            callback.onError(adError.getErrorMessage());
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (null != callback) {
            callback.onLoaded();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        if (null != callback) {
            callback.onImpression();
        }
    }
}
