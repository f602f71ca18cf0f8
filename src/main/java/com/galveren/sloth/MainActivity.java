/*
 * Main screen that hosts a three-page lock guide pager, two permission switches, a feedback row, a
 * premium upgrade banner and an optional promotional event row. onCreate wires the views, writes
 * default preferences on first run, builds the guide pages, registers on the app event bus and
 * asks for the premium purchase state. Purchase updates arrive through onEvent and are handed to a
 * Handler, which refreshes the banner. Intent actions are read at creation and again in
 * onNewIntent, and a pending ad makes the screen finish at once. Pages are activated on resume and
 * all deactivated on pause.
 */
package com.galveren.sloth;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.eventbus.Subscribe;
import com.galveren.sloth.ad.AdManager;
import com.galveren.sloth.tracking.event.PermissionEvent;
import com.galveren.sloth.billing.BillingUtils;
import com.galveren.sloth.billing.PurchaseActivity;
import com.galveren.sloth.billing.PurchaseEvent;
import com.galveren.sloth.billing.PurchaseStateRegistry;
import com.galveren.sloth.dialog.DialogActivity;
import com.galveren.sloth.lockwindow.LockWindowManager;
import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.lockwindow.event.UnlockEvent;
import com.galveren.sloth.notification.NotifyHelper;
import com.galveren.sloth.pages.GuideLock;
import com.galveren.sloth.pages.PageLayout;
import com.galveren.sloth.remote.message.RemoteMessageHandler;
import com.galveren.sloth.remote.message.TopicSubscriber;
import com.galveren.sloth.widget.ToolbarActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends ToolbarActivity {

    private static final String ACTION_PURCHASE_IN_LOCK_MENU = "ACTION_PURCHASE_IN_LOCK_MENU";
    private static final String ACTION_PURCHASE_IN_UNLOCK_MENU = "ACTION_PURCHASE_IN_UNLOCK_MENU";
    private static final String ACTION_MAIN_ACTIVITY = "ACTION_MAIN_ACTIVITY";
    private static final String ACTION_DISMISS_MAIN_NOTIFICATION = "ACTION_DISMISS_MAIN_NOTIFICATION";
    private static final String ACTION_GUIDE_PERMISSION_ACCESSIBILITY = "ACTION_GUIDE_PERMISSION_ACCESSIBILITY";
    private static final String ACTION_GUIDE_PERMISSION_APP_USAGE_STATS = "ACTION_GUIDE_PERMISSION_APP_USAGE_STATS";
    private static final String ACTION_WINDOW_STANDBY_INIT_MAIN_ACTIVITY = "ACTION_WINDOW_STANDBY_INIT_MAIN_ACTIVITY";
    private static final String ACTION_LOCK_MENU = "ACTION_LOCK_MENU";
    private static final String ACTION_UNLOCK_MENU = "ACTION_UNLOCK_MENU";

    /**
     * Request code for the dismiss dialog; onActivityResult matches it together with RESULT_OK
     * before turning the standby notification off.
     */
    private static int DISMISS_REQUEST_CODE = 1;

    /**
     * Runs banner refreshes on the Handler's thread. It holds the activity weakly so a queued
     * message does not keep the activity alive, and it drops the message once the activity has
     * been collected.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;

            // Only code 1, sent by onEvent, is handled; any other code is ignored.
            switch (msg.what) {
                case 1:
                    activity.updatePremiumBanner();
                    break;
            }
        }
    }

    /**
     * Serves the prebuilt views in pages directly as pager items, so the object for each position
     * is the view itself.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity comparison works because instantiateItem returns the same view it adds.
            return view == o;
        }

        /**
         * Removes the view from the container but keeps it in pages, so it can be added again when
         * the pager returns to that position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            return pages.get(position);
        }
    }

    /**
     * Guide pages in display order. setupGuidePages fills the list once, and both the adapter and
     * setActivePage index it by pager position.
     */
    private ArrayList<PageLayout> pages = new ArrayList<PageLayout>();

    /**
     * True from onCreate until the first onResume. That resume then skips reactivating the page,
     * because setupGuidePages has already activated page 0.
     */
    private boolean initialResume = false;
    /**
     * Set when a switch tap sends the user off to grant a permission. The next onResume clears the
     * flag and records a PermissionEvent if the permission is now held.
     */
    private boolean awaitingAccessibility = false;
    private boolean awaitingAppUsage = false;

    private MainHandler handler;
    private LinearLayout premiumUpgradeLayout;
    private TextView premiumUpgradeTitle;
    private TextView premiumUpgradeContent;
    private View eventDivider;
    private LinearLayout eventLayout;
    private TextView eventTitle;
    private TextView eventContent;
    private SwitchCompat switchAccessibility;
    private SwitchCompat switchAppUsage;

    private PageAdapter pagerAdapter;
    private ViewPager viewPager;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Holds the last value passed to the listener's onPageScrollStateChanged and starts at 0; the
     * arrow buttons compare it with ViewPager.SCROLL_STATE_IDLE before acting.
     */
    private int scrollState;

    /**
     * Runs on whatever thread posts to the event bus, so the banner update is sent through handler
     * as message 1 instead of being done here. Only state updates for the premium product match.
     */
    @Subscribe
    public void onEvent(PurchaseEvent event) {
        if (PurchaseEvent.Type.ON_PURCHASE_STATE_UPDATED == event.type
                && "com.galveren.sloth.premium".equals(event.data)) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected ToolbarConfig getToolbarConfig() {
        return new ToolbarConfig(this);
    }

    @Override
    protected MenuHandler getMenuHandler() {
        // Replaces the dismiss menu action with a DialogActivity confirmation opened without
        // animation; the answer comes back to onActivityResult under DISMISS_REQUEST_CODE.
        return new MenuHandler(this) {
            @Override
            public void dismissNotification() {
                Intent dialogIntent = new Intent(ACTION_DISMISS_MAIN_NOTIFICATION, null,
                        MainActivity.this, DialogActivity.class);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                SystemUtils.startActivityForResultSafely(MainActivity.this, dialogIntent, DISMISS_REQUEST_CODE);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialResume = true;

        // Created on the main thread in onCreate, so its messages and posted runnables run on the
        // main looper.
        handler = new MainHandler(this);

        LinearLayout switchAccessibilityLayout
                = (LinearLayout) findViewById(R.id.switch_accessibility_layout);
        assert switchAccessibilityLayout != null;
        switchAccessibilityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Computed before any change, as the inverse of the switch's current state.
                final boolean newValue = !switchAccessibility.isChecked();

                // Without the accessibility service, the switch is forced off and the user is sent
                // to enable the service. The preference is written only when the service is
                // already on.
                if (!SystemUtils.isAccessibilityServiceEnabled(MainActivity.this)) {
                    switchAccessibility.setChecked(false);
                    awaitingAccessibility = true;
                    SystemUtils.startAccessibilityService(MainActivity.this,
                            ACTION_GUIDE_PERMISSION_ACCESSIBILITY);
                } else {
                    switchAccessibility.setChecked(newValue);
                    AppRegistry.getInstance().getPreferences()
                            .setBoolean("switchAccessibility", newValue);
                }
            }
        });

        // Hides the whole row where accessibility is not available.
        switchAccessibilityLayout.setVisibility(SystemUtils.isAccessibilityAvailable(this)
                ? View.VISIBLE : View.GONE);

        LinearLayout switchAppUsageLayout
                = (LinearLayout) findViewById(R.id.switch_app_usage_layout);
        assert switchAppUsageLayout != null;
        switchAppUsageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean newValue = !switchAppUsage.isChecked();

                // The user is redirected only when usage access exists but has not been granted.
                // Where usage access is unavailable, the tap just toggles the switch and stores
                // the value.
                if (SystemUtils.isUsageAccessAvailable(MainActivity.this)
                        && !SystemUtils.hasUsageStats(MainActivity.this)) {
                    switchAppUsage.setChecked(false);
                    awaitingAppUsage = true;
                    SystemUtils.startUsageService(MainActivity.this,
                            ACTION_GUIDE_PERMISSION_APP_USAGE_STATS);
                } else {
                    switchAppUsage.setChecked(newValue);
                    AppRegistry.getInstance().getPreferences()
                            .setBoolean("switchAppUsage", newValue);
                }
            }
        });

        LinearLayout feedbackLayout = (LinearLayout) findViewById(R.id.feedback_layout);
        assert feedbackLayout != null;
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends a diagnostic suffix to the mail subject, shaped like " (versionName,
                // versionCode, manufacturer/model/display, sdkVersion, locale)".
                String versionInfo = " (" + SystemUtils.getVersionName() + ", "
                        + SystemUtils.getVersionCode() + ", "
                        + SystemUtils.getManufacturer() + "/" + SystemUtils.getModel() + "/"
                        + SystemUtils.getBuildDisplay() + ", "
                        + SystemUtils.getSdkVersion() + ", " + SystemUtils.getLocaleString() + ")";
                String title = getString(R.string.feedback_mail_title) + versionInfo;
                String content = getString(R.string.feedback_mail_content);
                SystemUtils.sendFeedbackEmail(MainActivity.this, title, content);
            }
        });

        feedbackLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Copies "RID:" plus the registration id to the clipboard under the label "debug";
                // any failure is reported rather than thrown.
                try {
                    final String id = "RID:"
                            + AppRegistry.getInstance().getPreferences().getRemoteMessageToken();
                    ClipboardManager clipboard
                            = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("debug", id));
                } catch (Throwable error) {
                    CrashReporter.report("COMMONS", error);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        premiumUpgradeLayout = (LinearLayout) findViewById(R.id.premium_upgrade_layout);
        premiumUpgradeTitle = (TextView) findViewById(R.id.premium_upgrade_title);
        premiumUpgradeContent = (TextView) findViewById(R.id.premium_upgrade_content);

        eventDivider = findViewById(R.id.event_divider);
        eventLayout = (LinearLayout) findViewById(R.id.event_layout);
        eventTitle = (TextView) findViewById(R.id.event_title);
        eventContent = (TextView) findViewById(R.id.event_content);

        switchAccessibility = (SwitchCompat) findViewById(R.id.switch_accessibility);
        switchAppUsage = (SwitchCompat) findViewById(R.id.switch_app_usage);

        scrollState = 0;
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Keeps the arrows and the active page in step with the given position;
            // setupGuidePages also calls this directly for the first page.
            @Override
            public void onPageSelected(int position) {
                updateArrowVisibility();
                setActivePage(position);
            }

            // Stores the value so the arrow clicks can ignore taps while it differs from
            // ViewPager.SCROLL_STATE_IDLE.
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        };

        pagerAdapter = new PageAdapter();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        assert viewPager != null;
        // The adapter and listener are attached before setupGuidePages runs, since that method
        // notifies this adapter and selects an item on this pager.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        arrowLeft = (ImageView) findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current item minus one, and only while idle; on the first page the
                // arrow is hidden by updateArrowVisibility.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                }
            }
        });

        arrowRight = (ImageView) findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same idle check with the current item plus one; the right arrow is hidden on the
                // last page.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }
        });

        // A last version code of -1 marks a first run: defaults are written, then the version code
        // is saved, so later launches skip this block.
        if (AppRegistry.getInstance().getPreferences().getInstalledVersionCode() == -1) {
            AppRegistry.getInstance().getPreferences().initDefaults();
            AppRegistry.getInstance().getPreferences().saveInstalledVersionCode();
        }

        setupGuidePages();

        // Registering before the purchase query lets a state update that arrives afterwards reach
        // onEvent; onDestroy unregisters.
        AppRegistry.getInstance().getEventBus().register(this);
        BillingUtils.queryPurchaseState(this, "com.galveren.sloth.premium");

        AppRegistry.getInstance().getRemoteConfig();
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger.activateApp(MainApplication.getInstance());
        }
        TopicSubscriber.subscribe("sloth");
        TopicSubscriber.unsubscribe("dev");

        // Reads the launch intent's action and extras; onNewIntent repeats this for later intents.
        handleIntentAction();

        // With an ad pending, the activity closes straight away and skips the event row and the
        // standby service start.
        if (AdManager.getInstance().hasCurrentAd()) {
            finish();
        } else {
            showEvent();

            // Starts MainService with the init action only when the standby window is not already
            // active.
            if (!LockWindowState.getInstance().isWindowActive(LockWindowState.WindowType.STANDBY)) {
                startService(new Intent(ACTION_WINDOW_STANDBY_INIT_MAIN_ACTIVITY, null, this,
                        MainService.class));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that handleIntentAction, which reads getIntent, sees this
        // intent and not the launch intent.
        setIntent(intent);

        handleIntentAction();

        if (AdManager.getInstance().hasCurrentAd()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Switch states are reloaded from LockWindowManager on every resume, overwriting whatever
        // the taps set before the user left.
        syncSwitches();
        updatePremiumBanner();
        // Shows the standby notification and records it as enabled; MainReceiver reads this flag
        // after a boot or an app update.
        NotifyHelper.showStandbyNotification(this);
        AppRegistry.getInstance().getPreferences().setBoolean("mainNotificationEnabled", true);

        // onPause deactivated every page, so later resumes reactivate the current one. The first
        // resume skips this because setupGuidePages already did it.
        if (initialResume) {
            initialResume = false;
        } else {
            setActivePage(viewPager.getCurrentItem());
        }

        // A permission is tracked only if it is granted after the tap; declining just clears the
        // flag.
        if (awaitingAccessibility) {
            awaitingAccessibility = false;

            if (SystemUtils.isAccessibilityServiceEnabled(this)) {
                new PermissionEvent()
                        .setPermission(PermissionEvent.Permission.ACCESSIBILITY).track(this);
            }
        }

        if (awaitingAppUsage) {
            awaitingAppUsage = false;

            if (SystemUtils.hasUsageStats(this)) {
                new PermissionEvent()
                        .setPermission(PermissionEvent.Permission.APP_USAGE).track(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // -1 matches no index, so every page is deactivated.
        setActivePage(-1);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through a user action such as pressing Home finishes the activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        AppRegistry.getInstance().getEventBus().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed dismiss reaches this block. It turns off the notification, stores the
        // flag as false so MainReceiver will not restore it, posts UnlockEvent to bus subscribers,
        // and closes the activity without a transition animation.
        if (requestCode == DISMISS_REQUEST_CODE && resultCode == RESULT_OK) {
            NotifyHelper.cancelStandbyNotification(this);
            AppRegistry.getInstance().getPreferences()
                    .setBoolean("mainNotificationEnabled", false);
            AppRegistry.getInstance().getEventBus().post(new UnlockEvent());
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Builds three pages from the same layout, each with its own type, text and image. It then
     * selects the page whose type is GUIDE_LOCK_1, falling back to position 0 if none matches.
     */
    private void setupGuidePages() {
        final LayoutInflater inflater = getLayoutInflater();

        GuideLock page1 = (GuideLock) inflater.inflate(R.layout.page_guide_lock, null);
        page1.findViews();
        page1.setContent(PageLayout.PageType.GUIDE_LOCK_1, getText(R.string.main_activity_guide_lock_step_1),
                R.drawable.main_activity_guide_lock_step_1_image);
        pages.add(page1);

        GuideLock page2 = (GuideLock) inflater.inflate(R.layout.page_guide_lock, null);
        page2.findViews();
        page2.setContent(PageLayout.PageType.GUIDE_LOCK_2, getText(R.string.main_activity_guide_lock_step_2),
                R.drawable.main_activity_guide_lock_step_2_image);
        pages.add(page2);

        GuideLock page3 = (GuideLock) inflater.inflate(R.layout.page_guide_lock, null);
        page3.findViews();
        page3.setContent(PageLayout.PageType.GUIDE_LOCK_3, getText(R.string.main_activity_guide_lock_step_3),
                R.drawable.main_activity_guide_lock_step_3_image);
        pages.add(page3);

        // Tells the pager that the count changed before an item is selected.
        pagerAdapter.notifyDataSetChanged();

        int startPosition = 0;
        final PageLayout.PageType target = PageLayout.PageType.GUIDE_LOCK_1;
        // GUIDE_LOCK_1 is the first page added, so the loop stops at i = 0 and startPosition stays
        // 0.
        for (int i = 0, l = pages.size(); i < l; i++) {
            if (pages.get(i).getPage() == target) {
                startPosition = i;
                break;
            }
        }
        viewPager.setCurrentItem(startPosition);

        // The pager does not report a selection of the initial item, so trigger it manually
        if (startPosition == 0) {
            pageChangeListener.onPageSelected(startPosition);
        }

        // Runs again so the arrows match the final position even when the manual call above is
        // skipped.
        updateArrowVisibility();
    }

    /**
     * Starts a purchase flow for the two purchase actions, and hands the extras to
     * RemoteMessageHandler for every intent.
     */
    private void handleIntentAction() {
        final String action = getIntent().getAction();

        if (ACTION_PURCHASE_IN_LOCK_MENU.equals(action)
                || ACTION_PURCHASE_IN_UNLOCK_MENU.equals(action)) {
            // Posting defers the purchase screen to a later turn of the main loop instead of
            // starting it inside onCreate or onNewIntent.
            handler.post(new Runnable() {
                private String targetAction;

                // Captures the action at post time: ACTION_PURCHASE_IN_LOCK_MENU becomes
                // ACTION_LOCK_MENU, and the other accepted action becomes ACTION_UNLOCK_MENU.
                Runnable initFrom(String action) {
                    targetAction = ACTION_PURCHASE_IN_LOCK_MENU.equals(action)
                            ? ACTION_LOCK_MENU : ACTION_UNLOCK_MENU;
                    return this;
                }

                @Override
                public void run() {
                    startPurchaseFlow(targetAction);
                }
            }.initFrom(action));
        }

        RemoteMessageHandler.getInstance().handleBundle(this, getIntent().getExtras());
    }

    /**
     * With three pages, position 0 hides the left arrow, position 2 hides the right arrow, and
     * position 1 shows both.
     */
    private void updateArrowVisibility() {
        final int position = viewPager.getCurrentItem();

        arrowLeft.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        arrowRight.setVisibility((position == pagerAdapter.getCount() - 1) ? View.GONE : View.VISIBLE);
    }

    /**
     * Activates exactly the page at position and deactivates all others; a position outside
     * 0..size-1 deactivates them all.
     */
    private void setActivePage(final int position) {
        for (int i = 0, l = pages.size(); i < l; i++) {
            if (position == i) {
                pages.get(i).onShow();
            } else {
                pages.get(i).onHide();
            }
        }
    }

    private void syncSwitches() {
        switchAccessibility.setChecked(LockWindowManager.isAccessibilitySwitchOn());
        switchAppUsage.setChecked(LockWindowManager.isUsageSwitchOn());
    }

    /**
     * Any state other than PURCHASED or NOT_PURCHASED, including null, falls to the last branch.
     * Tapping there asks billing for the state again, and onEvent refreshes the banner when an
     * update for this product arrives.
     */
    private void updatePremiumBanner() {
        final BillingUtils.PurchaseState state
                = PurchaseStateRegistry.getInstance().getState("com.galveren.sloth.premium");
        if (BillingUtils.PurchaseState.PURCHASED == state) {
            premiumUpgradeTitle.setText(getString(R.string.premium_upgrade_purchased_title, getString(R.string.app_name)));
            premiumUpgradeContent.setText(R.string.premium_upgrade_purchased_content);
            // A purchased banner takes no taps.
            premiumUpgradeLayout.setOnClickListener(null);
        } else if (BillingUtils.PurchaseState.NOT_PURCHASED == state) {
            premiumUpgradeTitle.setText(R.string.premium_upgrade_not_purchased_title);
            premiumUpgradeContent.setText(R.string.premium_upgrade_not_purchased_content);
            premiumUpgradeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchaseFlow(ACTION_MAIN_ACTIVITY);
                }
            });
        } else {
            premiumUpgradeTitle.setText(R.string.premium_upgrade_unknown_title);
            premiumUpgradeContent.setText(R.string.premium_upgrade_unknown_content);
            premiumUpgradeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BillingUtils.queryPurchaseState(MainActivity.this, "com.galveren.sloth.premium");
                }
            });
        }
    }

    /**
     * Shows the stored promotional event if one loads and renders. If none loads, or any step
     * throws, the row and its divider are hidden.
     */
    private void showEvent() {
        final NotificationEvent event = NotificationEvent.load();

        if (event != null) {
            try {
                eventDivider.setVisibility(View.VISIBLE);
                eventLayout.setVisibility(View.VISIBLE);
                eventTitle.setText(event.title);
                eventContent.setText(event.subtitle);

                // Colours are applied only when present; Color.parseColor throws on an unparsable
                // value, and the catch turns that into a hidden row.
                if (!TextUtils.isEmpty(event.titleColor)) {
                    eventTitle.setTextColor(Color.parseColor(event.titleColor));
                }

                if (!TextUtils.isEmpty(event.subtitleColor)) {
                    eventContent.setTextColor(Color.parseColor(event.subtitleColor));
                }

                eventLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the link either in an external viewer as a new cleared task, or in
                        // WebViewActivity with the link as the intent data.
                        if (event.openInSystemBrowser) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.link));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            SystemUtils.startActivitySafely(MainActivity.this, intent);
                        } else {
                            Intent intent = new Intent(null, Uri.parse(event.link), MainActivity.this,
                                    WebViewActivity.class);
                            SystemUtils.startActivitySafely(MainActivity.this, intent);
                        }
                    }
                });
                // Returns early, so the hiding below runs only when no event loaded or the setup
                // threw.
                return;
            } catch (Exception error) {
                CrashReporter.report("COMMONS", error);
            }
        }
        eventDivider.setVisibility(View.GONE);
        eventLayout.setVisibility(View.GONE);
    }

    /**
     * Launches PurchaseActivity with the caller's action and the premium product id as the
     * intent's data URI.
     */
    private void startPurchaseFlow(String action) {
        final Intent intent = new Intent(action, Uri.parse("com.galveren.sloth.premium"),
                this, PurchaseActivity.class);
        SystemUtils.startActivitySafely(this, intent);
    }
}
