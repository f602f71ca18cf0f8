/*
 * Keeps the app-wide, in-memory purchase state for each SKU. Setting a state also clears ads once
 * a purchase is confirmed, and posts a PurchaseEvent so listeners can read the new state back
 * through getState. States are not persisted, so after a restart every SKU reads UNKNOWN until it
 * is set again.
 */
package com.galveren.sloth.billing;

import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.ad.AdManager;
import com.galveren.sloth.billing.BillingUtils.PurchaseState;
import com.galveren.sloth.billing.PurchaseEvent.Type;

import java.util.HashMap;

public class PurchaseStateRegistry {

    private PurchaseStateRegistry() {
    }

    /**
     * The holder class is initialised only on the first getInstance call, and class initialisation
     * makes the single instance safe to create from any thread.
     */
    private static class InstanceHolder {
        private static final PurchaseStateRegistry instance = new PurchaseStateRegistry();
    }

    public static PurchaseStateRegistry getInstance() {
        return InstanceHolder.instance;
    }

    private HashMap<String, PurchaseState> states = new HashMap<>();

    public void setState(String sku, PurchaseState state) {

        states.put(sku, state);

        // clear ads when app has been purchased.
        if (PurchaseState.PURCHASED == state) {
            // Ads are cleared only on PURCHASED; setting NOT_PURCHASED does not bring them back
            // here.
            AdManager.getInstance().clearAds();
        }

        // The event is posted on every call, even when the state is unchanged, and it carries only
        // the SKU.
        AppRegistry.getInstance().getEventBus().post(new PurchaseEvent(Type.ON_PURCHASE_STATE_UPDATED, sku));
    }

    public PurchaseState getState(String sku) {
        // containsKey separates a SKU that was never set, which gives UNKNOWN, from one that was
        // stored.
        return states.containsKey(sku) ? states.get(sku) : PurchaseState.UNKNOWN;
    }
}
