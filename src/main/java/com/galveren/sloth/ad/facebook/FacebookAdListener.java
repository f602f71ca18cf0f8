package com.galveren.sloth.ad.facebook;

import com.facebook.ads.a;
import com.facebook.ads.b;
import com.facebook.ads.h;
import com.galveren.sloth.ad.AdCallback;

/**
 * Forwards each SDK event to the AdCallback. A null callback is allowed, and every event is then
 * dropped.
 */
public class FacebookAdListener implements h {

    private AdCallback callback;

    public FacebookAdListener(AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void c(a ad) {
        if (null != callback) {
            callback.onShown();
        }
    }

    @Override
    public void d(a ad) {
        if (null != callback) {
            callback.onClosed();
        }
    }

    @Override
    public void a(a ad, b adError) {
        if (null != callback) {
            callback.onError(adError.b());
        }
    }

    @Override
    public void a(a ad) {
        if (null != callback) {
            callback.onLoaded();
        }
    }

    @Override
    public void b(a ad) {
        if (null != callback) {
            callback.onImpression();
        }
    }
}
