/*
 * Carries one purchase notification on the app event bus; for ON_PURCHASE_STATE_UPDATED,
 * PurchaseStateRegistry sets data to the SKU whose state changed.
 */
package com.galveren.sloth.billing;

public class PurchaseEvent {

    public enum Type {
        ON_PURCHASE_STATE_UPDATED,
    }

    public Type type;
    public Object data;

    public PurchaseEvent(Type type, Object data) {
        this.type = type;
        this.data = data;
    }
}
