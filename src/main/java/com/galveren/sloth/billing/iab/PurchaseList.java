package com.galveren.sloth.billing.iab;

import java.util.HashMap;

/**
 * What the store answered to one query: the listing of each product it was asked about and knows,
 * and the purchases whose signature verified.
 */
public class PurchaseList {

    private final HashMap<String, String> listings = new HashMap<>();
    private final HashMap<String, Purchase> purchases = new HashMap<>();

    void addListing(String sku, String listing) {
        listings.put(sku, listing);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * The store's listing of the product as its JSON text, or null when the store does not list
     * it.
     */
    public String find(String sku) {
        return listings.get(sku);
    }

    public boolean isPurchased(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase get(String sku) {
        return purchases.get(sku);
    }
}
