/*
 * Binds to the Play Store's billing service and keeps its binder in `service`, which `checkSetup`
 * hands to `queryPurchases` and `launchPurchaseFlow`. Both throw `BillingException` until
 * `startSetup`'s connection has delivered a binder, so setup must finish first.
 * `launchPurchaseFlow` leaves `purchaseRequestCode` and `purchaseListener` set, and
 * `handleActivityResult` consumes them, so only one buy flow can be pending at a time. Purchase
 * data from both the query path and the buy path passes through `verify` before a `Purchase` is
 * built. `endConnection` clears all of this state and unbinds.
 */
package com.galveren.sloth.billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.galveren.sloth.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store's in-app billing service (API version 3). startSetup binds to the
 * service and asks whether billing is supported; queryPurchases reads the owned purchases and the
 * product listings on a background thread and answers on the main thread; launchPurchaseFlow
 * starts the store's buy screen for a result, which handleActivityResult reads back. Each purchase
 * must carry a signature that verifies with the public key given to the constructor; one that
 * does not is not counted, so without a key nothing counts as bought.
 */
public class BillingClient {

    /**
     * Package-visible so `BillingResult.isSuccess` can compare against it; zero is the only code
     * counted as success.
     */
    static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    /**
     * Codes from here down are produced only by this class, for a failed binder call, missing or
     * malformed data, a failed signature check, an intent that could not be sent, a cancelled buy
     * screen, and an activity result code it does not expect.
     */
    private static final int RESULT_REMOTE_EXCEPTION = -1001;
    private static final int RESULT_BAD_RESPONSE = -1002;
    private static final int RESULT_VERIFICATION_FAILED = -1003;
    private static final int RESULT_SEND_INTENT_FAILED = -1004;
    private static final int RESULT_USER_CANCELLED = -1005;
    private static final int RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed on every service call, and also the version `isBillingSupported` is asked about
     * during setup.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Subscriptions are queried only when `queryPurchases` gets a non-null `moreSubsSkus`; buying
     * always uses the in-app type.
     */
    private static final String ITEM_TYPE_SUBS = "subs";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchasesListener {
        void onQueryPurchasesFinished(BillingResult result, PurchaseList purchaseList);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so `queryPurchases` can hand its result from the worker thread
     * back to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until `onServiceConnected` runs, and null again after a disconnect or `endConnection`;
     * callers read it once through `checkSetup` and then keep using their local copy.
     */
    private IInAppBillingService service;
    /**
     * Kept so `endConnection` can unbind. It stays null when binding was skipped or failed, and it
     * survives `onServiceDisconnected`.
     */
    private ServiceConnection connection;
    /**
     * The request code and listener of the pending buy flow; a second `launchPurchaseFlow` before
     * the first result arrives overwrites both.
     */
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    public BillingClient(Context context, String base64PublicKey) {
        // Storing the application context means no passed-in activity is held, and `bindService`
        // and `unbindService` both use this same context.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void startSetup(final SetupListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the Play Store's own service.
        intent.setPackage("com.android.vending");
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // `asInterface` gives null for a null binder, which is reported as billing
                // unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                if (service == null) {
                    result = new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "No billing service");
                } else {
                    try {
                        // The store's answer code becomes the result as is. `service` stays
                        // assigned whatever that code is.
                        result = new BillingResult(service.isBillingSupported(API_VERSION,
                                context.getPackageName(), ITEM_TYPE_INAPP), "Billing support");
                    } catch (RemoteException e) {
                        result = new BillingResult(RESULT_REMOTE_EXCEPTION, e.toString());
                    }
                }
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped here; `connection` is kept so `endConnection` still
                // unbinds it.
                service = null;
            }
        };

        boolean bound = false;
        // When no service answers the intent, `bindService` is never called and the listener below
        // runs synchronously, before `startSetup` returns.
        if (!context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        if (!bound) {
            // Clearing the connection keeps `endConnection` from unbinding something that was
            // never bound.
            connection = null;
            listener.onSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /**
     * Reads the owned products and, when asked, the listings of those and of the given skus; a
     * null list asks for none of that type.
     */
    public void queryPurchases(final boolean querySkuDetails, final List<String> moreItemSkus,
                               final List<String> moreSubsSkus, final PurchasesListener listener)
            throws BillingException {
        // Checked on the caller's thread, so a client that is not set up throws to the caller
        // instead of reaching the listener.
        final IInAppBillingService billingService = checkSetup();
        // The blocking binder calls run on a new thread for each query; only the listener call
        // goes back to the main thread.
        new Thread() {
            @Override
            public void run() {
                final PurchaseList purchaseList = new PurchaseList();
                BillingResult result;
                try {
                    result = queryItems(billingService, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus, purchaseList);
                    // A null `moreSubsSkus` skips subscriptions entirely, while a null
                    // `moreItemSkus` still reads in-app purchases. A failed in-app query also
                    // stops the subscription query.
                    if (result.isSuccess() && moreSubsSkus != null) {
                        result = queryItems(billingService, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus, purchaseList);
                    }
                } catch (RemoteException e) {
                    // Either query's exception becomes the single result. The list still carries
                    // whatever was added before the failure and is delivered with it.
                    result = new BillingResult(RESULT_REMOTE_EXCEPTION, e.toString());
                } catch (JSONException e) {
                    result = new BillingResult(RESULT_BAD_RESPONSE, e.toString());
                }
                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryPurchasesFinished(finalResult, purchaseList);
                    }
                });
            }
        }.start();
    }

    /**
     * Appends into the shared `purchaseList`, so in-app and subscription results end up in one
     * list. It returns at the first store error; a `Purchase` or listing that cannot be parsed
     * throws `JSONException`, which the caller maps to `RESULT_BAD_RESPONSE`.
     */
    private BillingResult queryItems(IInAppBillingService billingService, String itemType,
                                     boolean querySkuDetails, List<String> moreSkus,
                                     PurchaseList purchaseList) throws RemoteException, JSONException {
        // Collects the skus of verified purchases, and later the extra skus, to ask listings for.
        ArrayList<String> skus = new ArrayList<>();
        String continuationToken = null;
        // The first page is asked for with a null token, and paging continues while the store
        // returns a non-empty continuation token. For example, page one answering token "t" and
        // page two answering none makes two calls.
        do {
            Bundle owned = billingService.getPurchases(API_VERSION, context.getPackageName(),
                    itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != RESPONSE_OK) {
                return new BillingResult(response, "Error refreshing purchases");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature are paired by index, so a missing list or a length mismatch fails
            // the whole query.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return new BillingResult(RESULT_BAD_RESPONSE, "Bad purchase list");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase whose signature fails is skipped without a result code: it is neither
                // in the list nor among the skus whose listings are asked for.
                if (verify(dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(dataList.get(i));
                    purchaseList.addPurchase(purchase);
                    skus.add(purchase.getSku());
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        // Without details, `moreSkus` is ignored.
        if (!querySkuDetails) {
            return new BillingResult(RESPONSE_OK, "Purchases read");
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With no owned products and no extra skus, `getSkuDetails` is not called and the result
        // is still OK with no listings.
        if (!skus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = billingService.getSkuDetails(API_VERSION, context.getPackageName(),
                    itemType, query);
            int response = getResponseCode(details);
            ArrayList<String> listings = details.getStringArrayList("DETAILS_LIST");
            if (response != RESPONSE_OK || listings == null) {
                // The store's non-zero code is passed on; an OK answer without `DETAILS_LIST`
                // becomes `RESULT_BAD_RESPONSE`.
                return new BillingResult(response != RESPONSE_OK ? response : RESULT_BAD_RESPONSE,
                        "Error reading listings");
            }
            for (String listing : listings) {
                // Keyed by the listing's own `productId`. A listing without that field throws
                // `JSONException`, and a sku listed under both types keeps the later one, which is
                // the subscription listing.
                purchaseList.addListing(new JSONObject(listing).getString("productId"), listing);
            }
        }
        return new BillingResult(RESPONSE_OK, "Purchases and listings read");
    }

    /**
     * Asks the store for a buy intent carrying the payload and starts it for a result; the answer
     * reaches the listener through handleActivityResult, or at once when the store refuses.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener listener, String payload) throws BillingException {
        // When not set up this throws before anything else, and the listener is not called.
        IInAppBillingService billingService = checkSetup();
        try {
            Bundle buy = billingService.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, payload);
            int response = getResponseCode(buy);
            if (response != RESPONSE_OK) {
                // A refusal is reported synchronously with a null purchase, and no pending state
                // is stored.
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the buy screen starts, so `handleActivityResult` can match the result
            // to this flow.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // An empty fill-in intent and zero flags start the store's intent unchanged.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clearing the pending listener keeps a later activity result with the same request
            // code from reaching it again.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESULT_SEND_INTENT_FAILED, e.toString()), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESULT_REMOTE_EXCEPTION, e.toString()), null);
        }
    }

    /**
     * Returns false when the result is not the answer to a pending purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is read and cleared before it is called, so each flow is answered at most
        // once. A new flow started from inside the callback keeps its own listener.
        PurchaseListener listener = purchaseListener;
        // The request code is 0 before any flow, so a null listener is what marks that no flow is
        // pending.
        if (requestCode != purchaseRequestCode || listener == null) {
            return false;
        }
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE, "No purchase data"), null);
            return true;
        }
        // A missing `RESPONSE_CODE` counts as OK, so the outcome then rests on the activity result
        // code and the signature.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // For example, `RESULT_OK` with code 7 gives a result with response 7. `RESULT_CANCELED`
        // gives -1005 whatever code the store sent, and any other result code gives -1006.
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            // Missing purchase data or a missing signature also fails here, because `verify`
            // rejects empty input.
            if (!verify(purchaseData, signature)) {
                listener.onPurchaseFinished(new BillingResult(RESULT_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            try {
                listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Purchased"),
                        new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE, e.toString()), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item"), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELLED, "Purchase cancelled"), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(RESULT_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response"), null);
        }
        return true;
    }

    /**
     * Unbinds from the store; the client cannot be used afterwards.
     */
    public void endConnection() throws BillingException {
        // The fields are cleared before unbinding, so the client is torn down even when the unbind
        // throws. A second call finds `connection` null and does nothing.
        ServiceConnection bound = connection;
        connection = null;
        service = null;
        purchaseListener = null;
        if (bound != null) {
            try {
                context.unbindService(bound);
            } catch (IllegalArgumentException e) {
                throw new BillingException(e.toString());
            }
        }
    }

    private IInAppBillingService checkSetup() throws BillingException {
        IInAppBillingService billingService = service;
        if (billingService == null) {
            throw new BillingException("Billing client is not set up");
        }
        return billingService;
    }

    /**
     * The store may send the code as an int or a long; a missing code means OK.
     */
    private static int getResponseCode(Bundle bundle) {
        // `Bundle.get` returns the boxed value, so both Integer and Long pass the `instanceof`
        // check. A null bundle, a missing key or a non-number value all count as OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : RESPONSE_OK;
    }

    /**
     * Checks the store's SHA1withRSA signature of the purchase data against the app's public key.
     */
    private boolean verify(String signedData, String signature) {
        // An empty key, data or signature returns false before any crypto runs, so without a key
        // nothing verifies.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from Base64 again on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data is signed as bytes in the platform's default charset.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            CrashReporter.report("BILLING", e);
            return false;
        }
    }
}
