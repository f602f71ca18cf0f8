/*
 * Translates Google Mobile Ads AdListener events into AdCallback calls: loaded, opened,
 * left-application and closed map one to one, while load failures become short text messages
 * passed to onFailed. A null callback is allowed, and the events then only reach the base
 * AdListener.
 */
package com.galveren.sloth.ad.admob;

import com.google.android.gms.ads.AdListener;
import com.galveren.sloth.ad.AdCallback;

public class AdMobListener extends AdListener {
        private AdCallback callback;

        public AdMobListener(AdCallback callback) {
            this.callback = callback;
        }

        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (this.callback != null) {
                // onFailed takes a message rather than the SDK's numeric code, so the code is
                // turned into text first.
                this.callback.onFailed(this.getErrorMessage(errorCode));
            }

    }

        /**
         * Codes 0 to 3 each get a fixed phrase, such as 3 giving "no fill", and any other code,
         * such as 7, gives "unknown".
         */
        private String getErrorMessage(int errorCode) {
            String message;
            switch (errorCode) {
                case 0:
                    message = "internal error";
                    break;
                case 1:
                    message = "invalid request";
                    break;
                case 2:
                    message = "network error";
                    break;
                case 3:
                    message = "no fill";
                    break;
                default:
                    message = "unknown";
            }

            return message;
    }

        public void onAdOpened() {
            super.onAdOpened();
            if (this.callback != null) {
                this.callback.onOpened();
            }

    }

        public void onAdLoaded() {
            super.onAdLoaded();
            if (this.callback != null) {
                this.callback.onLoaded();
            }

    }

        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            if (this.callback != null) {
                this.callback.onLeftApplication();
            }

    }

        public void onAdClosed() {
            super.onAdClosed();
            if (this.callback != null) {
                // This close event is what drives the ForwardingAdCallback chain that clears
                // AdManager's current ad and finishes AdLoaderActivity.
                this.callback.onClosed();
            }
    }
}
