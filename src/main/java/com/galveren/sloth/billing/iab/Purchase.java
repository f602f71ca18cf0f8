/*
 * Reads four fields from the JSON text that `BillingClient` has already checked against its
 * signature, and exposes them through getters.
 */
package com.galveren.sloth.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned or just bought product, read from the store's signed purchase data.
 */
public class Purchase {

    private final String sku;
    private final int purchaseState;
    private final String token;
    private final String developerPayload;

    /**
     * Only text that is not a JSON object throws. Missing fields read as empty strings, and a
     * missing `purchaseState` reads as 0.
     */
    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        sku = json.optString("productId");
        purchaseState = json.optInt("purchaseState");
        token = json.optString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    /**
     * 0 is purchased, 1 cancelled, 2 refunded.
     */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
