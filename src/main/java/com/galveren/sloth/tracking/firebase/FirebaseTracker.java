/*
 * Turns a lock event into a Firebase Analytics "lock_info" event: logLockInfo fills the
 * event-specific bundle, and logEvent adds the shared purchase state and installation id keys
 * before sending.
 */
package com.galveren.sloth.tracking.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galveren.sloth.InstallationId;
import com.galveren.sloth.billing.BillingUtils;
import com.galveren.sloth.billing.PurchaseStateRegistry;
import com.galveren.sloth.tracking.event.LockEvent;

public class FirebaseTracker {
    public void logLockInfo(Context context, LockEvent event) {
        // Events with no lockType are dropped, so nothing is logged before start has run.
        if (event != null && event.lockType != null) {
            Bundle bundle = new Bundle();
            bundle.putString("lock", event.lockType.value);
            // Missing packages are logged as the literal "NULL", so both package keys are always
            // present.
            bundle.putString("lock_package", event.getLockedPackage("NULL"));
            bundle.putString("unlock_package", event.getUnlockPackage("NULL"));
            bundle.putBoolean("same_pacakge", event.isSamePackage());
            // Whole seconds, truncated: 2999 ms becomes 2.
            bundle.putLong("secs", event.getDuration() / 1000);

            logEvent(context, "lock_info", bundle);
        }
    }

    private void logEvent(Context context, String event, Bundle bundle) {
        // Shared keys are added only when absent, so a value the caller already set wins; a state
        // other than the three checked leaves the key out.
        if (!bundle.containsKey(BundleKey.PURCHASE_STATE.key)) {
            BillingUtils.PurchaseState state = PurchaseStateRegistry.getInstance().getState("com.galveren.sloth.premium");
            if (BillingUtils.PurchaseState.NOT_PURCHASED == state) {
                bundle.putString(BundleKey.PURCHASE_STATE.key, "not_purchased");
            } else if (BillingUtils.PurchaseState.PURCHASED == state) {
                bundle.putString(BundleKey.PURCHASE_STATE.key, "purchased");
            } else if (BillingUtils.PurchaseState.UNKNOWN == state) {
                bundle.putString(BundleKey.PURCHASE_STATE.key, "unknown");
            }
        }

        if (!bundle.containsKey(BundleKey.APP_ID.key)) {
            bundle.putString(BundleKey.APP_ID.key, InstallationId.getInstallationId());
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Keys that logEvent adds to every event.
     */
    private enum BundleKey {
        PURCHASE_STATE("purchase_state"),
        APP_ID("app_id");

        public String key;

        BundleKey(String k) {
            key = k;
        }
    }
}
