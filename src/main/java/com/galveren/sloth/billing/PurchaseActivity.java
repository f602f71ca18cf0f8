/*
 * Runs one purchase of the SKU given as the intent's data URI, with no screen of its own, and
 * finishes as soon as the flow ends. onCreate records which menu opened it for tracking, then
 * startPurchase sets up BillingClient asynchronously and, on success, launches the purchase flow.
 * The purchase result is checked, stored in PurchaseStateRegistry, tracked, and finishWithMessage
 * closes the connection and shows a failure dialog only when there is a message. onActivityResult
 * must reach billingClient, because BillingClient completes the flow from the returned activity
 * result.
 */
package com.galveren.sloth.billing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.galveren.sloth.InstallationId;
import com.galveren.sloth.R;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.billing.BillingUtils.PurchaseState;
import com.galveren.sloth.billing.iab.BillingClient;
import com.galveren.sloth.billing.iab.BillingResult;
import com.galveren.sloth.billing.iab.Purchase;
import com.galveren.sloth.tracking.TrackingRegistry;
import com.galveren.sloth.tracking.event.MenuEvent;
import com.galveren.sloth.dialog.DialogActivity;

public class PurchaseActivity extends AppCompatActivity {

    private static final String ACTION_MAIN_ACTIVITY = "ACTION_MAIN_ACTIVITY";
    private static final String ACTION_LOCK_MENU = "ACTION_LOCK_MENU";
    private static final String ACTION_UNLOCK_MENU = "ACTION_UNLOCK_MENU";
    private static final String ACTION_PURCHASE_FAILED = "ACTION_PURCHASE_FAILED";

    /**
     * Request code passed to launchPurchaseFlow; BillingClient.handleActivityResult receives the
     * same code back in onActivityResult.
     */
    private static int purchaseRequestCode = 1;

    private String sku;

    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The SKU comes from the data URI, not from an extra; with no data the activity closes
        // without starting billing.
        sku = getIntent().getDataString();

        if (TextUtils.isEmpty(sku)) {
            finish();
        } else {
            //  track menu
            String action = getIntent().getAction();
            MenuEvent.Menu menu = null;
            if (ACTION_MAIN_ACTIVITY.equals(action)) {
                menu = MenuEvent.Menu.MAIN_ACTIVITY;
            } else if (ACTION_LOCK_MENU.equals(action)) {
                menu = MenuEvent.Menu.LOCK_MENU;
            } else if (ACTION_UNLOCK_MENU.equals(action)) {
                menu = MenuEvent.Menu.UNLOCK_MENU;
            }
            // An action outside the three known ones leaves the registry's existing menuEvent as
            // it was, so a purchase is then tracked under whatever menu was recorded last.
            if (null != menu) {
                TrackingRegistry.getInstance().menuEvent = new MenuEvent().setMenu(menu);
            }
            startPurchase();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that BillingClient does not claim ends the activity without a dialog.
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            finishWithMessage(null);
        }
    }

    private void startPurchase() {
        // The client is created with the decrypted asset text, which is null if decryption failed.
        billingClient = new BillingClient(this, BillingUtils.readEncryptedAssetText(this));
        billingClient.startSetup(new BillingClient.SetupListener() {

            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    launchPurchase();
                } else {
                    finishWithMessage(getString(R.string.dialog_purchase_failed_content_setup));
                }
            }

            private void launchPurchase() {
                try {
                    // The installation id is sent as the developer payload and compared on return,
                    // which ties the purchase to this installation.
                    billingClient.launchPurchaseFlow(PurchaseActivity.this, sku, purchaseRequestCode, new BillingClient.PurchaseListener() {

                        @Override
                        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                            String message = null;
                            boolean success = false;
                            String payload = null, token = null;
                            if (result.isSuccess()) {
                                // A purchase counts only if it exists, is for the requested SKU
                                // and has purchase state 0; otherwise success stays false and
                                // message stays null. For example, a cancelled flow gives an
                                // unsuccessful result, so the SKU is stored as NOT_PURCHASED and
                                // the activity closes without a dialog.
                                if (null != purchase && purchase.getSku().equals(sku) && purchase.getPurchaseState() == 0) {
                                    token = purchase.getToken();
                                    payload = purchase.getDeveloperPayload();
                                    // Both checks must pass: a non-empty token and a payload equal
                                    // to this installation's id. A payload from another
                                    // installation fails, and the dialog then shows the SKU, the
                                    // token and both ids.
                                    success = !TextUtils.isEmpty(token) && InstallationId.getInstallationId().equals(payload);
                                    if (!success) {
                                        message = getString(R.string.dialog_purchase_failed_content_check, sku, token, InstallationId.getInstallationId(), payload);
                                    }
                                }
                            }

                            //  purchase state has been modified
                            PurchaseStateRegistry.getInstance().setState(sku, success ? PurchaseState.PURCHASED : PurchaseState.NOT_PURCHASED);

                            //  track purchase
                            if (null != TrackingRegistry.getInstance().menuEvent) {
                                TrackingRegistry.getInstance().menuEvent.setPurchase(success, token).track(PurchaseActivity.this);
                            }

                            // The state and the tracking are already recorded before the activity
                            // closes.
                            finishWithMessage(message);
                        }
                    }, InstallationId.getInstallationId());
                } catch (BillingClient.BillingException e) {
                    // A failure to launch gets the same dialog text as a failed setup.
                    finishWithMessage(getString(R.string.dialog_purchase_failed_content_setup));
                }
            }
        });
    }

    /**
     * endConnection errors are ignored, since the activity is finishing anyway. An empty message
     * shows no dialog.
     */
    private void finishWithMessage(String message) {

        if (null != billingClient) {
            try {
                billingClient.endConnection();
            } catch (BillingClient.BillingException e) {
            }
        }

        if (!TextUtils.isEmpty(message)) {
            Intent intent = new Intent(ACTION_PURCHASE_FAILED, null, this, DialogActivity.class);
            intent.putExtra("content", message);
            SystemUtils.startActivitySafely(this, intent);
        }

        finish();
    }
}
