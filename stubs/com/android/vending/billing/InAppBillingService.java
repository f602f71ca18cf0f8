/*
 * Stand-in for the Play Store's in-app billing service (API version 3). It lists every sku asked
 * about at one price, owns no purchases, and its buy intent opens BuyActivity, where no payment can
 * be made. Tests subclass BillingBinder to answer otherwise (for example with a paid purchase).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ERROR = 6;

    @Override
    public IBinder onBind(Intent intent) {
        return new BillingBinder(this);
    }

    public static class BillingBinder extends IInAppBillingService.Stub {
        protected final Context context;

        public BillingBinder(Context context) {
            this.context = context;
        }

        /** OK, or why a request with these arguments cannot be served. */
        protected int checkRequest(int apiVersion, String packageName, String type) {
            boolean knownType = "inapp".equals(type) || "subs".equals(type);
            // packageName is ignored in this stub; the Play Store's service checks it against the
            // calling app.
            return apiVersion >= 3 && knownType ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return checkRequest(apiVersion, packageName, type);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            int response = checkRequest(apiVersion, packageName, type);
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (response == RESULT_OK && skus == null) {
                response = RESULT_DEVELOPER_ERROR;
            }
            result.putInt("RESPONSE_CODE", response);
            if (response != RESULT_OK) {
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String sku : skus) {
                    // Every sku asked about is listed at the same fixed price, with its own id as
                    // title. The Play Store lists only the skus defined for the app, each at its
                    // own price.
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", "$1.99")
                            .put("price_amount_micros", 1990000L)
                            .put("price_currency_code", "USD")
                            .put("title", sku)
                            .put("description", "")
                            .toString());
                }
            } catch (JSONException e) {
                result.putInt("RESPONSE_CODE", RESULT_ERROR);
                return result;
            }
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle result = new Bundle();
            int response = checkRequest(apiVersion, packageName, type);
            result.putInt("RESPONSE_CODE", response);
            if (response != RESULT_OK) {
                return result;
            }
            Intent intent = new Intent(context, BuyActivity.class);
            intent.putExtra("sku", sku);
            intent.putExtra("type", type);
            intent.putExtra("developerPayload", developerPayload);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            int response = checkRequest(apiVersion, packageName, type);
            result.putInt("RESPONSE_CODE", response);
            if (response != RESULT_OK) {
                return result;
            }
            // Purchases are never owned here, so all three lists are always empty, unlike the Play
            // Store, which lists the items the user owns.
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            result.putString("INAPP_CONTINUATION_TOKEN", null);
            return result;
        }
    }
}
