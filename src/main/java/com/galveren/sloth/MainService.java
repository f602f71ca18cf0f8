/*
 * Runs the app's overlay windows from start intents, choosing a window or job by the intent's
 * action string. Window types that must appear only once are marked active in LockWindowState
 * before SystemUtils.addView, and the mark is cleared again if the add fails. The service
 * registers on the shared EventBus from onCreate until onDestroy: Show and Dismiss events keep it
 * in the foreground, and a CloseDialog event drops foreground status. Purchase state for the
 * premium SKU is fetched through a BillingClient and stored in PurchaseStateRegistry. When a
 * standby window is added, that state decides whether ads are loaded or cleared.
 */
package com.galveren.sloth;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.google.common.eventbus.Subscribe;
import com.galveren.sloth.ad.AdManager;
import com.galveren.sloth.billing.BillingUtils;
import com.galveren.sloth.billing.PurchaseStateRegistry;
import com.galveren.sloth.billing.iab.BillingClient;
import com.galveren.sloth.billing.iab.BillingResult;
import com.galveren.sloth.billing.iab.PurchaseList;
import com.galveren.sloth.dialog.DialogActivity;
import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.lockwindow.event.AlertEvent;
import com.galveren.sloth.lockwindow.event.CloseDialogEvent;
import com.galveren.sloth.lockwindow.event.DismissEvent;
import com.galveren.sloth.lockwindow.event.ShowEvent;
import com.galveren.sloth.lockwindow.event.WindowStateEvent;
import com.galveren.sloth.lockwindow.layout.CloseDialogWindowLayout;
import com.galveren.sloth.lockwindow.layout.FunctionWindowLayout;
import com.galveren.sloth.lockwindow.layout.GuidePermissionWindowLayout;
import com.galveren.sloth.lockwindow.layout.HintBubbleWindowLayout;
import com.galveren.sloth.lockwindow.layout.PermissionHintWindowLayoutActivity;
import com.galveren.sloth.lockwindow.layout.StandbyWindowLayout;
import com.galveren.sloth.notification.NotifyHelper;
import com.galveren.sloth.tracking.TrackingRegistry;
import com.galveren.sloth.tracking.event.BallEvent;
import com.galveren.sloth.widget.ScrollWindowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Background service for performing the main jobs of the application.
 */
public class MainService extends Service {
    /**
     * Uses notification id 1; each call re-posts the standby notification under the same id.
     */
    private void showForegroundNotification() {
        startForeground(1, NotifyHelper.buildStandbyNotification(this));
    }

    /**
     * Foreground status and its notification are removed first. A plain standby notification is
     * posted again only when the "mainNotificationEnabled" preference is true, and an absent
     * preference counts as false.
     */
    private void refreshNotification() {
        stopForeground(true);
        if (AppRegistry.getInstance().getPreferences().getBooleanOr("mainNotificationEnabled", false)) {
            NotifyHelper.showStandbyNotification(this);
        }
    }

    /**
     * Returns no binder, so the service is reached only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        //noinspection UnstableApiUsage
        AppRegistry.getInstance().getEventBus().register(this);
    }

    /**
     * onStartCommand forwards here, so every start intent passes through handleIntent.
     */
    @Override public void onStart(Intent intent, int startId) { handleIntent(intent); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // With START_NOT_STICKY the system does not restart the service after killing it, so
        // windows reappear only on a new start intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //noinspection UnstableApiUsage
        AppRegistry.getInstance().getEventBus().post(new AlertEvent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //noinspection UnstableApiUsage
        AppRegistry.getInstance().getEventBus().unregister(this);
        // Runs after unregistering, so no event arriving during teardown reaches this service.
        AdManager.getInstance().clearAds();
    }

    @Subscribe
    public void onEvent(ShowEvent event) {
        // Both showing and dismissing a window re-assert the foreground notification.
        showForegroundNotification();
    }

    @Subscribe
    public void onEvent(DismissEvent event) {
        showForegroundNotification();
    }

    @Subscribe
    public void onEvent(CloseDialogEvent event) {
        // Closing the dialog gives up foreground status, and a notification stays only if the
        // preference enables it.
        refreshNotification();
    }

    /**
     * A null intent and unknown actions do nothing. Data strings and the "sku" extra are handed on
     * unchecked to the helpers below.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("ACTION_WINDOW_STANDBY_INIT_NOTIFICATION".equals(action) ||
            "ACTION_WINDOW_STANDBY_INIT_SHORTCUT".equals(action)) {
            // Notification and shortcut launches without overlay permission open the permission
            // settings page and stop. If an ad is ready and MainActivity starts, the service also
            // stops there. Otherwise it requests the premium purchase state and shows the standby
            // window.
            SystemUtils.DeviceInfo deviceInfo = SystemUtils.getDeviceInfo(this);
            if (!deviceInfo.overlayAllowed) {
                showSystemAlertWindowSettings(deviceInfo);
                return;
            }

            if (AdManager.getInstance().hasCurrentAd()) {
                Intent intentActivity = new Intent(this, MainActivity.class);
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (SystemUtils.startActivitySafely(this, intentActivity)) {
                    return;
                }
            }

            // The request goes out before the window is added; showStandbyWindow reads
            // PurchaseStateRegistry later, in its addView success callback.
            BillingUtils.queryPurchaseState(this, "com.galveren.sloth.premium");
            showStandbyWindow("ACTION_WINDOW_STANDBY_INIT_NOTIFICATION".equals(action) ?
                    StandbyWindowLayout.LaunchSource.FROM_NOTIFICATION :
                    StandbyWindowLayout.LaunchSource.FROM_SHORTCUT);
        } else if ("ACTION_WINDOW_STANDBY_INIT_BOOT".equals(action) ||
                   "ACTION_WINDOW_STANDBY_INIT_MAIN_ACTIVITY".equals(action)) {
            // Boot and main-activity launches without overlay permission return silently instead
            // of opening the settings page.
            if (!SystemUtils.getDeviceInfo(this).overlayAllowed) {
                return;
            }
            if (AdManager.getInstance().hasCurrentAd()) {
                Intent intentActivity = new Intent(this, MainActivity.class);
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (SystemUtils.startActivitySafely(this, intentActivity)) {
                    return;
                }
            }

            BillingUtils.queryPurchaseState(this, "com.galveren.sloth.premium");
            showStandbyWindow("ACTION_WINDOW_STANDBY_INIT_BOOT".equals(action) ?
                    StandbyWindowLayout.LaunchSource.FROM_BOOT :
                    StandbyWindowLayout.LaunchSource.FROM_ACTIVITY);
        } else if ("ACTION_WINDOW_STANDBY_NEW_AD_SOURCE".equals(action)) {
            showStandbyWindow(StandbyWindowLayout.LaunchSource.FROM_FUNCTION_WINDOW_NEW_AD_SOURCE);
        } else if ("ACTION_WINDOW_STANDBY".equals(action)) {
            showStandbyWindow(StandbyWindowLayout.LaunchSource.FROM_FUNCTION_WINDOW);
        } else if ("ACTION_WINDOW_FUNCTION".equals(action)) {
            // The data string must be the exact name of an ExpandMode constant, because
            // Enum.valueOf throws IllegalArgumentException for any other name and
            // NullPointerException for null.
            showFunctionWindow(intent.getDataString());
        } else if ("ACTION_WINDOW_CLOSE_DIALOG".equals(action)) {
            showCloseDialogWindow();
        } else if ("ACTION_HINT_BUBBLE_INTRODUCTION_LOCK_FUNCTION".equals(action)) {
            showHintBubble(HintBubbleWindowLayout.HintType.INTRODUCTION_LOCK_FUNCTION, intent.getDataString());
        } else if ("ACTION_HINT_BUBBLE_INTRODUCTION_UNLOCK_FUNCTION".equals(action)) {
            showHintBubble(HintBubbleWindowLayout.HintType.INTRODUCTION_UNLOCK_FUNCTION, intent.getDataString());
        } else if ("ACTION_HINT_BUBBLE_UNLOCK".equals(action)) {
            showHintBubble(HintBubbleWindowLayout.HintType.UNLOCK, intent.getDataString());
        } else if ("ACTION_GUIDE_PERMISSION_ACCESSIBILITY".equals(action)) {
            showGuidePermissionWindow(GuidePermissionWindowLayout.PermissionType.ACCESSIBILITY);
        } else if ("ACTION_GUIDE_PERMISSION_ACCESSIBILITY_SCROLL".equals(action)) {
            showScrollWindow();
        } else if ("ACTION_GUIDE_PERMISSION_APP_USAGE_STATS".equals(action)) {
            showGuidePermissionWindow(GuidePermissionWindowLayout.PermissionType.APP_USAGE_STATS);
        } else if ("ACTION_GUIDE_SYSTEM_ALERT_WINDOW".equals(action)) {
            showSystemAlertWindowHint();
        } else if ("ACTION_BILLING_GET_PURCHASE_STATE".equals(action)) {
            queryPurchaseState(intent.getStringExtra("sku"));
        }
    }

    private void showSystemAlertWindowSettings(SystemUtils.DeviceInfo deviceInfo) {
        // API 23 (M) and above use the "_23" action, lower versions the plain one. NEW_TASK is
        // needed to start an activity from a service context, and CLEAR_TASK also clears any
        // existing task for the activity.
        if (deviceInfo.sdkVersion >= Build.VERSION_CODES.M) {
            Intent intent = new Intent("ACTION_SYSTEM_ALERT_WINDOW_SETTING_PAGE_23", null,
                    this, DialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            SystemUtils.startActivitySafely(this, intent);
        } else {
            Intent intent = new Intent("ACTION_SYSTEM_ALERT_WINDOW_SETTING_PAGE", null,
                    this, DialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            SystemUtils.startActivitySafely(this, intent);
        }
    }

    /**
     * Synchronized with the other guarded show methods, so the check and the setting of an active
     * flag cannot interleave between two calls. The flag goes up before the asynchronous add, so
     * repeat intents during the add see the window as active.
     */
    private synchronized void showStandbyWindow(final StandbyWindowLayout.LaunchSource source) {
        // An existing standby window gets a WindowStateEvent instead of a second layout.
        if (LockWindowState.getInstance().isWindowActive(LockWindowState.WindowType.STANDBY)) {
            // A standby window already exists: notify it instead of adding another one.
            //noinspection UnstableApiUsage
            AppRegistry.getInstance().getEventBus().post(new WindowStateEvent());
        } else {
            LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.STANDBY, true);
            final StandbyWindowLayout layout = StandbyWindowLayout.inflate(LayoutInflater.from(this));
            final WindowManager.LayoutParams params = StandbyWindowLayout.getParams();
            SystemUtils.addView(layout, params, new SystemUtils.ViewCallback() {
                @Override
                public void onSuccess() {
                    layout.show(source, params);
                    showForegroundNotification();
                    // Only these four launch sources start a new BallEvent; the function-window
                    // sources leave the current tracking event in place.
                    if (StandbyWindowLayout.LaunchSource.FROM_NOTIFICATION == source) {
                        TrackingRegistry.getInstance().ballEvent = new BallEvent().start(BallEvent.Source.NOTIFICATION);
                    } else if (StandbyWindowLayout.LaunchSource.FROM_SHORTCUT == source) {
                        TrackingRegistry.getInstance().ballEvent = new BallEvent().start(BallEvent.Source.SHORTCUT);
                    } else if (StandbyWindowLayout.LaunchSource.FROM_BOOT == source) {
                        TrackingRegistry.getInstance().ballEvent = new BallEvent().start(BallEvent.Source.BOOT);
                    } else if (StandbyWindowLayout.LaunchSource.FROM_ACTIVITY == source) {
                        TrackingRegistry.getInstance().ballEvent = new BallEvent().start(BallEvent.Source.ACTIVITY);
                    }

                    // Load ads only while the premium item is not purchased.
                    if (BillingUtils.PurchaseState.NOT_PURCHASED == PurchaseStateRegistry.getInstance()
                            .getState("com.galveren.sloth.premium")) {
                        // Ads load only for the state NOT_PURCHASED, and then only for these five
                        // sources or when the final AdManager condition holds. Example:
                        // FROM_FUNCTION_WINDOW with NOT_PURCHASED loads only if that last
                        // condition is true. UNKNOWN or PURCHASED states fall to clearAds.
                        if (StandbyWindowLayout.LaunchSource.FROM_NOTIFICATION == source ||
                            StandbyWindowLayout.LaunchSource.FROM_SHORTCUT == source ||
                            StandbyWindowLayout.LaunchSource.FROM_BOOT == source ||
                            StandbyWindowLayout.LaunchSource.FROM_ACTIVITY == source ||
                            StandbyWindowLayout.LaunchSource.FROM_FUNCTION_WINDOW_NEW_AD_SOURCE == source ||
                            AdManager.getInstance().isFacebookActive()) {
                            AdManager.getInstance().loadAds(MainService.this);
                            AdManager.getInstance().loadAd(101);
                        }
                    } else {
                        AdManager.getInstance().clearAds();
                    }
                }

                @Override
                public void onFailure() {
                    // Clearing the flag lets a later intent try again; otherwise a failed add
                    // would block standby windows for the life of the process.
                    LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.STANDBY, false);
                }
            });
        }
    }

    private synchronized void showFunctionWindow(String expandMode) {
        // The mode is parsed before the active check, so a bad data string throws even when a
        // function window is already showing.
        final FunctionWindowLayout.ExpandMode mode = FunctionWindowLayout.ExpandMode.valueOf(expandMode);
        // When a function window is already active, the request is dropped silently.
        if (!LockWindowState.getInstance().isWindowActive(LockWindowState.WindowType.FUNCTION)) {
            LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.FUNCTION, true);
            final FunctionWindowLayout layout = FunctionWindowLayout.inflate(LayoutInflater.from(this));
            final WindowManager.LayoutParams params = FunctionWindowLayout.getParams();
            SystemUtils.addView(layout, params, new SystemUtils.ViewCallback() {
                @Override
                public void onSuccess() {
                    layout.show(mode, params);
                }

                @Override
                public void onFailure() {
                    LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.FUNCTION, false);
                }
            });
        }
    }

    /**
     * Not guarded by any LockWindowState flag, so each close-dialog intent adds another layout. A
     * failed add is ignored.
     */
    private void showCloseDialogWindow() {
        final CloseDialogWindowLayout layout = CloseDialogWindowLayout.inflate(LayoutInflater.from(this));
        SystemUtils.addView(layout, CloseDialogWindowLayout.getWindowLayoutParams(), new SystemUtils.ViewCallback() {
            @Override public void onSuccess() { layout.onHide(); }
            @Override public void onFailure() {}
        });
    }

    /**
     * Only one hint bubble at a time. hintArg must name a LockWindowState.WindowType constant; it
     * is parsed in onSuccess, after the view has already been added.
     */
    private synchronized void showHintBubble(final HintBubbleWindowLayout.HintType hintType, final String hintArg) {
        if (!LockWindowState.getInstance().isWindowActive(LockWindowState.WindowType.GUIDE_BUBBLE)) {
            LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.GUIDE_BUBBLE, true);
            final HintBubbleWindowLayout layout =
                    HintBubbleWindowLayout.inflate(LayoutInflater.from(this), hintType);
            SystemUtils.addView(layout, HintBubbleWindowLayout.getWindowLayoutParams(), new SystemUtils.ViewCallback() {
                @Override
                public void onSuccess() {
                    layout.display(LockWindowState.WindowType.valueOf(hintArg));
                }

                @Override
                public void onFailure() {
                    LockWindowState.getInstance().setWindowActive(LockWindowState.WindowType.GUIDE_BUBBLE, false);
                }
            });
        }
    }

    /**
     * Unguarded like the close dialog, so repeated intents add one window each, and a failed add
     * is ignored.
     */
    private void showGuidePermissionWindow(GuidePermissionWindowLayout.PermissionType permissionType) {
        final GuidePermissionWindowLayout layout = GuidePermissionWindowLayout.inflate(
                LayoutInflater.from(this), this, permissionType);
        SystemUtils.addView(layout, GuidePermissionWindowLayout.getWindowLayoutParams(), new SystemUtils.ViewCallback() {
            @Override public void onSuccess() { layout.onHide(); }
            @Override public void onFailure() {}
        });
    }

    private void showScrollWindow() {
        final ScrollWindowLayout layout = ScrollWindowLayout.create(LayoutInflater.from(this),
                this, 1);
        SystemUtils.addView(layout, ScrollWindowLayout.createLayoutParams(this), new SystemUtils.ViewCallback() {
            @Override public void onSuccess() { layout.show(); }
            @Override public void onFailure() {}
        });
    }

    /** Shows the hint activity that guides the user to enable the system alert window permission. **/
    private void showSystemAlertWindowHint() {
        Intent intent = new Intent(this, PermissionHintWindowLayoutActivity.class);
        // NEW_TASK is required because the start comes from a service and not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void queryPurchaseState(String skuId) {
        // Each query builds its own BillingClient from text read through
        // BillingUtils.readEncryptedAssetText, and the connection is ended again in deliverResult.
        final BillingClient billingClient = new BillingClient(this, BillingUtils.readEncryptedAssetText(this));
        // Every path from here ends in deliverResult: setup failure, an exception when starting
        // the query, and the query callback. So the state is stored and the connection ended after
        // each outcome.
        billingClient.startSetup(new BillingClient.SetupListener() {
            String sku;

            // An anonymous class cannot take a constructor argument, so the SKU is set through
            // this chained setter when the listener is created.
            public BillingClient.SetupListener withSku(String skuId) {
                this.sku = skuId;
                return this;
            }

            @Override
            public void onSetupFinished(BillingResult billingResult) {
                if (!billingResult.isSuccess()) {
                    deliverResult(BillingUtils.PurchaseState.UNKNOWN);
                } else {
                    queryPurchase();
                }
            }

            private void queryPurchase() {
                List<String> skuIds = new ArrayList<>();
                skuIds.add(sku);

                try {
                    billingClient.queryPurchases(true, skuIds, null, new BillingClient.PurchasesListener() {
                        @Override
                        public void onQueryPurchasesFinished(BillingResult billingResult, PurchaseList purchaseList) {
                            // Mapping: query failure gives UNKNOWN and a SKU missing from the list
                            // gives UNKNOWN. A purchased SKU whose purchase state is 0 gives
                            // PURCHASED, and every other listed case gives NOT_PURCHASED.
                            if (billingResult.isFailure()) {
                                deliverResult(BillingUtils.PurchaseState.UNKNOWN);
                            } else if (purchaseList.find(sku) == null) {
                                deliverResult(BillingUtils.PurchaseState.UNKNOWN);
                            } else {
                                if (purchaseList.isPurchased(sku) && purchaseList.get(sku).getPurchaseState() == 0) {
                                    deliverResult(BillingUtils.PurchaseState.PURCHASED);
                                } else {
                                    deliverResult(BillingUtils.PurchaseState.NOT_PURCHASED);
                                }
                            }
                        }
                    });
                } catch (BillingClient.BillingException e) {
                    CrashReporter.report("BILLING", e);
                    deliverResult(BillingUtils.PurchaseState.UNKNOWN);
                }
            }

            private void deliverResult(BillingUtils.PurchaseState state) {
                // The state is stored before the connection ends, so a failure in endConnection
                // cannot lose the result; such failures are only reported.
                PurchaseStateRegistry.getInstance().setState(sku, state);

                try {
                    billingClient.endConnection();
                } catch (BillingClient.BillingException e) {
                    CrashReporter.report("BILLING", e);
                }
            }
        }.withSku(skuId));
    }
}
