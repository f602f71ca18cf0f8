/*
 * Process-wide singleton that picks an ad network, keeps one ad unit per slot id, and hands the ad
 * chosen for display to AdLoaderActivity. loadAds must run first: it picks the source (1 for AdMob
 * interstitials, 2 for the Facebook provider) and fills loadedAds from cached or newly built
 * units, while loadAd, isAdReady and showAd only look ids up in loadedAds. showAd stores a unit
 * and a wrapping listener as the current pair, which the activity reads and the close event
 * clears. A Facebook load failure records a time that suspends Facebook for a remotely configured
 * span.
 */
package com.galveren.sloth.ad;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.CrashReporter;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.ad.admob.InterstitialAdUnit;
import com.galveren.sloth.ad.facebook.FacebookAdProvider;
import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.remote.config.Rollout;

import java.util.HashSet;

public class AdManager {
        /**
         * Starts at -1, so the elapsed time is the full epoch time plus one, and there is no
         * suspension unless the threshold exceeds that.
         */
        private long lastFacebookErrorTime = -1L;
        /**
         * Units for the source picked by the latest loadAds, keyed by slot id and rebuilt on each
         * call, while the two per-network arrays below cache units across calls until clearAds.
         */
        private SparseArray<AdUnit> loadedAds = new SparseArray<>();
        private SparseArray<AdUnit> adMobAds = new SparseArray<>();
        private SparseArray<AdUnit> facebookAds = new SparseArray<>();
        /**
         * 1 is AdMob and 2 is Facebook; before the first loadAds it is 0, so isFacebookActive
         * returns false.
         */
        private int adSource;
        private AdUnit currentAd;
        private ForwardingAdCallback currentListener;

        private AdManager() {
        }

        public static AdManager getInstance() {
            return InstanceHolder.instance;
    }

        public boolean isFacebookActive() {
            return 2 == this.adSource && !this.isFacebookSuspended();
    }

        public void loadAds(Context context) {
            this.loadedAds.clear();
            boolean adMobActive = false;
            if (!this.isFacebookSuspended() && this.hasFacebookAccount(context)) {
                adMobActive = false;
            } else {
                adMobActive = true;
            }

            // Facebook is used only when it is not suspended, an account exists and the AdMob
            // rollout check fails, so an account plus a true rollout still gives source 1.
            this.adSource = adMobActive || Rollout.isInRollout("ad_source_admob_probability") ? 1 : 2;

            // createAdIds yields two ids, 101 or 102 plus 103, each reusing its cached unit for
            // the chosen network or creating and caching one.
            for (Integer adId : this.createAdIds()) {
                AdUnit ad;
                if (1 == this.adSource) {
                    ad = this.adMobAds.get(adId);
                    if (ad == null) {
                        ad = new InterstitialAdUnit(context, adId);
                        this.adMobAds.put(adId, ad);
                    }
                } else if (2 == this.adSource) {
                    ad = this.facebookAds.get(adId);
                    if (ad == null) {
                        ad = new FacebookAdProvider(context, adId);
                        this.facebookAds.put(adId, ad);
                    }
                } else {
                    ad = null;
                }
                if (ad != null) {
                    this.loadedAds.put(adId, ad);
                }
            }
    }

        private boolean hasFacebookAccount(Context context) {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.facebook.auth.login");
            return accounts != null && accounts.length > 0;
    }

        private boolean isFacebookSuspended() {
            long threshold = AppRegistry.getInstance().getRemoteConfig().getLong("ad_facebook_error_suspend_time");
            // The network counts as suspended while the time since the last failure is within the
            // threshold; with a threshold of 600000 and a failure 300000 ms ago, it is suspended.
            return System.currentTimeMillis() - this.lastFacebookErrorTime <= threshold;
    }

        private HashSet<Integer> createAdIds() {
            HashSet<Integer> adIds = new HashSet<>();
            if (Rollout.isInRollout("ad_standby_window_probability")) {
                adIds.add(101);
            } else {
                adIds.add(102);
            }

            adIds.add(103);
            return adIds;
    }

        /**
         * An id missing from loadedAds, as before loadAds or after clearAds, makes this a no-op.
         */
        public void loadAd(int adId) {
            AdUnit ad = this.loadedAds.get(adId);
            if (ad != null) {
                try {
                    ad.load(new AdCallback() {
                        public void onLoaded() {
                            super.onLoaded();
                        }

                        public void onFailed(String errorMessage) {
                            super.onFailed(errorMessage);
                            // adSource is read when the failure arrives, so a failure is charged
                            // to Facebook only if Facebook is still the source then.
                            if (2 == AdManager.this.adSource) {
                                AdManager.this.lastFacebookErrorTime = System.currentTimeMillis();
                            }

                        }

                        public void onNotReady() {
                            super.onNotReady();
                        }
                    });
                } catch (IllegalStateException e) {
                    CrashReporter.report("AD", e);
                }

        }

    }

        public boolean isAdReady(int adId) {
            AdUnit ad = this.loadedAds.get(adId);
            // Needs a lock window sequence of at least 3; isLoaded is only evaluated once the left
            // side is true, so a null unit is never dereferenced.
            return (ad != null & LockWindowState.getInstance().getSequence() >= 3L) && ad.isLoaded();
    }

        public void showAd(Context context, int adId, AdCallback listener) {
            AdUnit ad = this.loadedAds.get(adId);
            if (ad != null) {
                // The wrapper forwards close to the caller's listener first and then clears the
                // current pair, so hasCurrentAd turns false once the ad is dismissed.
                this.setCurrent(ad, new ForwardingAdCallback(listener) {
                    public void onClosed() {
                        super.onClosed();
                        AdManager.this.clearCurrent();
                    }
                });
                Intent intent = new Intent(context, AdLoaderActivity.class);
                // NEW_TASK lets a non-activity context start the host, and CLEAR_TASK drops any
                // earlier instance of its task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                SystemUtils.startActivitySafely(context, intent);
            }

    }

        /**
         * Releases every cached unit of both networks and empties the caches, so the next loadAds
         * builds fresh units.
         */
        public void clearAds() {
            this.loadedAds.clear();

            int i;
            for (i = 0; i < this.adMobAds.size(); ++i) {
                this.adMobAds.valueAt(i).release();
            }

            this.adMobAds.clear();

            for (i = 0; i < this.facebookAds.size(); ++i) {
                this.facebookAds.valueAt(i).release();
            }

            this.facebookAds.clear();
    }

        private void setCurrent(AdUnit ad, ForwardingAdCallback listener) {
            this.currentAd = ad;
            this.currentListener = listener;
    }

        /**
         * Package-private getters read by AdLoaderActivity when it starts.
         */
        AdUnit getCurrentAd() {
            return this.currentAd;
    }

        AdCallback getCurrentListener() {
            return this.currentListener;
    }

        private void clearCurrent() {
            this.setCurrent(null, null);
    }

        public boolean hasCurrentAd() {
            return this.currentAd != null;
    }

        /**
         * Holder class: the instance is built on first getInstance call, and class initialization
         * makes that thread-safe.
         */
        private static class InstanceHolder {
            private static final AdManager instance = new AdManager();
        }
}
