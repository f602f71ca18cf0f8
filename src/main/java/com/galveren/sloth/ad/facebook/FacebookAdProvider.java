package com.galveren.sloth.ad.facebook;

import android.content.Context;

import com.facebook.ads.g;
import com.galveren.sloth.ad.AdCallback;
import com.galveren.sloth.ad.AdUnit;

public class FacebookAdProvider implements AdUnit {

    private g interstitialAd;

    /**
     * type 101 and 102 select their own placement IDs; any other value falls back to the third ID.
     */
    public FacebookAdProvider(Context context, int type) {

        String adId;
        if (101 == type) {
            adId = "FACEBOOK_PLACEMENT_ID_1";
        } else if (102 == type) {
            adId = "FACEBOOK_PLACEMENT_ID_2";
        } else {
            adId = "FACEBOOK_PLACEMENT_ID_3";
        }

        interstitialAd = new g(context, adId);
    }

    @Override
    public void load(AdCallback callback) {
        if (interstitialAd.c()) {
            if (null != callback) {
                callback.onAlreadyLoaded();
            }
        } else {
            interstitialAd.a(new FacebookAdListener(callback));
            interstitialAd.a();
        }
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.c();
    }

    @Override
    public void show(AdCallback callback) {
        FacebookAdListener listener = new FacebookAdListener(callback);
        try {
            interstitialAd.a(listener);
            interstitialAd.d();
        } catch (Throwable t) {
            listener.d(null);
        }
    }

    @Override
    public void release() {
        interstitialAd.b();
    }
}
