package com.galveren.sloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.galveren.sloth.ad.AdLoaderActivity;
import com.galveren.sloth.ad.AdManager;
import com.galveren.sloth.billing.BillingUtils.PurchaseState;
import com.galveren.sloth.billing.PurchaseActivity;
import com.galveren.sloth.billing.PurchaseStateRegistry;
import com.galveren.sloth.dialog.DialogActivity;
import com.galveren.sloth.lockwindow.layout.FunctionWindowLayout;
import com.galveren.sloth.lockwindow.layout.PokemonGoMaskWindowLayout;
import com.galveren.sloth.lockwindow.layout.StandbyWindowLayout;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The premium purchase through the billing client, and the ads. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAndAdsTest {

    /**
     * The one SKU the store lists and sells; the registry lookups and the purchase JSON use the
     * same string.
     */
    private static final String PREMIUM = "com.galveren.sloth.premium";

    /** The Play Store as a test sets it up; the stand-in's own answers unless told otherwise. */
    static class Store extends InAppBillingService.BillingBinder {
        /**
         * A value of 0 yields NOT_PURCHASED in the first test, and 3 yields UNKNOWN with no
         * binding left open.
         */
        int billingSupport = 0;
        boolean listsPremium = true;
        boolean ownsPremium = false;
        /**
         * Holds the developer payload from the last getBuyIntent call, so tests can compare it
         * with the installation id.
         */
        String payload;

        Store(Context context) {
            super(context);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return billingSupport;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle details = super.getSkuDetails(apiVersion, packageName, type, skus);
            if (!listsPremium) {
                details.getStringArrayList("DETAILS_LIST").clear();
            }
            return details;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
            if (ownsPremium) {
                // Adds one entry to each of the three lists, keeping them aligned by index: the
                // SKU, its purchase JSON with purchaseState 0, and a fixed signature string.
                owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(PREMIUM);
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"" + PREMIUM
                        + "\",\"purchaseState\":0,\"purchaseToken\":\"t\"}");
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmVk");
            }
            return owned;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            this.payload = payload;
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }
    }

    /**
     * JUnit builds a new instance for each test, so every test gets a Phone whose constructor has
     * reset the app's singletons. store is declared after phone because it needs phone.app.
     */
    private final Phone phone = new Phone();
    /**
     * Built here but bound only when a test passes it to installBillingService.
     */
    private final Store store = new Store(phone.app);

    private PurchaseState queryState() {
        // The explicit MainService component makes Phone.deliver start the service instead of
        // filing the intent under external.
        Intent intent = new Intent("ACTION_BILLING_GET_PURCHASE_STATE", null, phone.app, MainService.class);
        intent.putExtra("sku", PREMIUM);
        phone.deliver(intent);
        // The pump lets the service's billing calls and background threads finish before the
        // registry is read.
        phone.pump();
        return PurchaseStateRegistry.getInstance().getState(PREMIUM);
    }

    /**
     * Scans every activity the phone ever started, including finished ones, whereas phone.activity
     * finds only live ones. Tests use both to show that a screen opened and then closed.
     */
    private boolean started(Class<? extends Activity> type) {
        for (Activity activity : phone.started) {
            if (type.isInstance(activity)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void purchaseStateComesFromTheStore() {
        // No billing service has been installed yet, and the state stays UNKNOWN.
        assertEquals(PurchaseState.UNKNOWN, queryState());

        phone.installBillingService(store);
        assertEquals(PurchaseState.NOT_PURCHASED, queryState());

        store.ownsPremium = true;
        // Even with the purchase added to the store's lists, the state still reads NOT_PURCHASED.
        assertEquals(PurchaseState.NOT_PURCHASED, queryState());

        store.listsPremium = false;
        assertEquals(PurchaseState.UNKNOWN, queryState());

        store.listsPremium = true;
        store.billingSupport = 3;
        assertEquals(PurchaseState.UNKNOWN, queryState());
        // With billing unsupported, no service connection stays bound after the query.
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void purchaseFromTheBannerEndsUnpaidWithoutAMessage() {
        phone.installBillingService(store);
        MainActivity main = phone.launch();

        main.findViewById(R.id.premium_upgrade_layout).performClick();
        phone.pump();

        assertTrue(started(PurchaseActivity.class));
        assertNull(phone.activity(PurchaseActivity.class));
        assertFalse(started(DialogActivity.class));
        assertEquals(InstallationId.getInstallationId(), store.payload);
        assertEquals(PurchaseState.NOT_PURCHASED, PurchaseStateRegistry.getInstance().getState(PREMIUM));
        Map<String, String> hit = MainApplication.getInstance().getTracker(MainApplication.TrackerName.BILLING)
                .getSentHits().get(0);
        assertEquals("main_activity", hit.get("&ec"));
        assertEquals("not_purchased", hit.get("&ea"));
    }

    @Test
    public void purchasesFromTheLockAndUnlockMenusAreTrackedForEachMenu() {
        AppRegistry.getInstance().getPreferences().setBoolean("showGuideBubbleLock", false);
        AppRegistry.getInstance().getPreferences().setBoolean("showGuideBubbleUnlock", false);
        phone.installBillingService(store);
        // Fetches the purchase state so the registry holds the store's answer before the windows
        // open.
        queryState();
        start("ACTION_WINDOW_STANDBY_INIT_SHORTCUT");
        Tracker billing = MainApplication.getInstance().getTracker(MainApplication.TrackerName.BILLING);

        phone.tapFloatingButton();
        // Slot func_3 of the lock menu starts a purchase; its hit is the first on the BILLING
        // tracker.
        phone.chooseMenuItem(R.id.func_3);
        assertEquals(InstallationId.getInstallationId(), store.payload);
        assertEquals("lock_menu", billing.getSentHits().get(0).get("&ec"));

        // The second round locks with func_1, then opens the unlock menu and buys from its func_2.
        // This gives a second hit, tagged unlock_menu, and leaves no lock window visible.
        phone.tapFloatingButton();
        phone.chooseMenuItem(R.id.func_1);
        phone.tapLockButton();
        phone.chooseMenuItem(R.id.func_2);
        assertFalse(com.galveren.sloth.lockwindow.LockWindowState.getInstance().isAnyVisible());
        assertEquals("unlock_menu", billing.getSentHits().get(1).get("&ec"));
        assertNull(phone.activity(PurchaseActivity.class));
    }

    @Test
    public void failedSetupShowsThePurchaseFailedDialogAndAnEmptySkuClosesAtOnce() {
        // The data Uri carries the SKU. With no billing service installed, setup fails and the
        // setup-failure dialog is shown.
        phone.deliver(new Intent("ACTION_MAIN_ACTIVITY", Uri.parse(PREMIUM), phone.app, PurchaseActivity.class));
        phone.pump();
        DialogActivity dialog = phone.activity(DialogActivity.class);
        assertEquals(phone.app.getString(R.string.dialog_purchase_failed_content_setup),
                ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertNull(phone.activity(PurchaseActivity.class));

        // Without a data Uri the activity finishes at once, so the only trace it ran is the last
        // entry in started.
        phone.deliver(new Intent("ACTION_MAIN_ACTIVITY", null, phone.app, PurchaseActivity.class));
        phone.pump();
        assertNull(phone.activity(PurchaseActivity.class));
        assertTrue(phone.started.get(phone.started.size() - 1) instanceof PurchaseActivity);
    }

    /** A user who has locked three times, with the rollouts and the store as given. */
    private void adUser(String standbyRollout, String admobRollout) {
        // Three recorded locks; adsWaitForThreeLocks lowers this to 2 and sees no ad.
        AppRegistry.getInstance().getPreferences().setLong("lockScreen", 3);
        AppRegistry.getInstance().getPreferences().setBoolean("showGuideBubbleLock", false);
        AppRegistry.getInstance().getPreferences().setBoolean("showGuideBubbleUnlock", false);
        FirebaseRemoteConfig.SERVER_VALUES.put("ad_standby_window_probability", standbyRollout);
        FirebaseRemoteConfig.SERVER_VALUES.put("ad_source_admob_probability", admobRollout);
        // Fetches the remote config after SERVER_VALUES is filled, so the config is read with the
        // given rollouts.
        AppRegistry.getInstance().getRemoteConfig();
        phone.installBillingService(store);
        queryState();
        start("ACTION_WINDOW_STANDBY_INIT_SHORTCUT");
    }

    private void start(String action) {
        phone.deliver(new Intent(action, null, phone.app, MainService.class));
        phone.pump();
    }

    @Test
    public void adBeforeTheLockMenuOpensThenTheMenuFollows() {
        adUser("100", "100");
        // Slot 101 is the one checked before the lock menu; the unlock test checks 102, and the
        // game-mask test checks 103.
        assertTrue(AdManager.getInstance().isAdReady(101));

        phone.tapFloatingButton();

        // The ad loader ran and closed, the current ad was cleared, the menu opened after it, and
        // slot 101 was used up.
        assertTrue(started(AdLoaderActivity.class));
        assertNull(phone.activity(AdLoaderActivity.class));
        assertFalse(AdManager.getInstance().hasCurrentAd());
        assertNotNull(phone.window(FunctionWindowLayout.class));
        assertFalse(AdManager.getInstance().isAdReady(101));
    }

    @Test
    public void adsWaitForThreeLocks() {
        adUser("100", "100");
        AppRegistry.getInstance().getPreferences().setLong("lockScreen", 2);
        // Clears nextSequence so the next tap is decided with the lowered count of 2.
        ReflectionHelpers.setField(com.galveren.sloth.lockwindow.LockWindowState.getInstance(), "nextSequence", null);

        phone.tapFloatingButton();
        assertFalse(started(AdLoaderActivity.class));
        assertNotNull(phone.window(FunctionWindowLayout.class));
    }

    @Test
    public void adAfterUnlockThenTheButtonComesBack() {
        adUser("0", "100");
        phone.tapFloatingButton();
        phone.chooseMenuItem(R.id.func_1);
        phone.tapLockButton();
        assertTrue(AdManager.getInstance().isAdReady(102));

        phone.chooseMenuItem(R.id.func_1);
        assertTrue(started(AdLoaderActivity.class));
        assertNull(phone.window(FunctionWindowLayout.class));
        assertNotNull(phone.window(StandbyWindowLayout.class));
    }

    @Test
    public void adWithTheGameMaskThenTheButtonComesBack() {
        adUser("0", "100");
        phone.tapFloatingButton();
        phone.chooseMenuItem(R.id.func_2);
        assertNotNull(phone.window(PokemonGoMaskWindowLayout.class));
        assertTrue(AdManager.getInstance().isAdReady(103));

        phone.tapFloatingButton();
        phone.chooseMenuItem(R.id.func_2);
        assertTrue(started(AdLoaderActivity.class));
        assertNull(phone.window(PokemonGoMaskWindowLayout.class));
        assertNotNull(phone.window(StandbyWindowLayout.class));
    }

    @Test
    public void facebookSourceServesAndReloadsWhileActiveAndALoadErrorSuspendsIt() throws Exception {
        // Adds a Facebook account and sets the Facebook error suspend time to 1500 ms. With the
        // admob rollout at "0", adSource reads 2.
        shadowOf(AccountManager.get(phone.app)).addAccount(new Account("me", "com.facebook.auth.login"));
        FirebaseRemoteConfig.SERVER_VALUES.put("ad_facebook_error_suspend_time", "1500");
        adUser("100", "0");
        assertEquals(2, (int) ReflectionHelpers.getField(AdManager.getInstance(), "adSource"));

        phone.tapFloatingButton();
        assertTrue(started(AdLoaderActivity.class));
        assertFalse(AdManager.getInstance().isAdReady(101));
        // Closing the menu with the back icon reloads slot 101 while the Facebook source is
        // active.
        phone.window(FunctionWindowLayout.class).findViewById(R.id.icon_back).performClick();
        phone.pump();
        assertTrue(AdManager.getInstance().isAdReady(101));
        phone.tapFloatingButton();
        assertNotNull(phone.window(FunctionWindowLayout.class));

        // Makes the next Facebook load fail, so the restarted button falls back to adSource 1.
        com.facebook.ads.InterstitialAd.FAIL_NEXT_LOAD = "no fill";
        phone.chooseMenuItem(R.id.func_2);
        restartButton();
        assertEquals(1, (int) ReflectionHelpers.getField(AdManager.getInstance(), "adSource"));

        // 1600 ms is longer than the 1500 ms suspend time, so the next restart returns to source
        // 2.
        Thread.sleep(1600);
        restartButton();
        assertEquals(2, (int) ReflectionHelpers.getField(AdManager.getInstance(), "adSource"));
    }

    private void restartButton() {
        // Posts an UnlockEvent, then sends ACTION_WINDOW_STANDBY_NEW_AD_SOURCE so the standby
        // window starts again and the ad source is chosen anew.
        AppRegistry.getInstance().getEventBus().post(new com.galveren.sloth.lockwindow.event.UnlockEvent());
        phone.pump();
        start("ACTION_WINDOW_STANDBY_NEW_AD_SOURCE");
    }

    @Test
    public void boughtClearsEveryAd() {
        adUser("100", "100");
        // Marking premium as purchased directly is enough to clear the ready slot, and no ad
        // loader starts on the next tap.
        PurchaseStateRegistry.getInstance().setState(PREMIUM, PurchaseState.PURCHASED);
        assertFalse(AdManager.getInstance().isAdReady(101));
        phone.tapFloatingButton();
        assertFalse(started(AdLoaderActivity.class));
    }
}
