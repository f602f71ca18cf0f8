/*
 * Callback that runs the AdCallback base behaviour for each event and then passes the same event
 * on to a wrapped listener. Subclasses override an event, call super and add a step, as AdManager
 * and AdLoaderActivity do with onClosed to chain clearing and finishing.
 */
package com.galveren.sloth.ad;

public class ForwardingAdCallback extends AdCallback {
        /**
         * May be null, in which case each event stops after the base behaviour.
         */
        private AdCallback delegate;

        public ForwardingAdCallback(AdCallback listener) {
            this.delegate = listener;
        }

        public void onClosed() {
            super.onClosed();
            if (this.delegate != null) {
                this.delegate.onClosed();
            }

        }

        public void onFailed(String errorMessage) {
            super.onFailed(errorMessage);
            if (this.delegate != null) {
                this.delegate.onFailed(errorMessage);
            }
        }

        public void onLeftApplication() {
            super.onLeftApplication();
            if (this.delegate != null) {
                this.delegate.onLeftApplication();
            }
        }

        public void onOpened() {
            super.onOpened();
            if (this.delegate != null) {
                this.delegate.onOpened();
            }
        }

        public void onLoaded() {
            super.onLoaded();
            if (this.delegate != null) {
                this.delegate.onLoaded();
            }
        }

        public void onNotReady() {
            super.onNotReady();
            if (this.delegate != null) {
                this.delegate.onNotReady();
            }
        }
}
