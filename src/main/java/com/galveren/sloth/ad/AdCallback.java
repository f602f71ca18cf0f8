package com.galveren.sloth.ad;

/**
 * Receives the events of one ad load or show; every method does nothing unless overridden. The
 * Facebook adapter reports three events under its SDK's names (onShown, onError, onAlreadyLoaded),
 * which hand on to the AdMob names (onOpened, onFailed, onNotReady) that ForwardingAdCallback
 * forwards.
 */
public class AdCallback {
        public void onLoaded() {
        }

        public void onFailed(String errorMessage) {
        }

        public void onNotReady() {
        }

        public void onAlreadyLoaded() {
            onNotReady();
        }

        public void onOpened() {
        }

        public void onShown() {
            onOpened();
        }

        public void onImpression() {
        }

        public void onClosed() {
        }

        public void onLeftApplication() {
        }

        public void onError(String errorMessage) {
            onFailed(errorMessage);
        }
}
