/*
 * Robolectric tests that drive the app through a Phone helper. Each test launches MainActivity or
 * delivers an intent, calls phone.pump(), and then checks views, preferences, notifications,
 * overlay windows, tracker hits and the intents listed in phone.external. Preferences come from
 * the AppRegistry singleton that the app also reads, so a value a test writes is the one the app
 * sees on its next launch. Remote config values are staged in FirebaseRemoteConfig.SERVER_VALUES
 * before a launch, and reflection reaches private fields such as the guide pages and the web view.
 */
package com.galveren.sloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.galveren.sloth.billing.BillingUtils;
import com.galveren.sloth.billing.PurchaseActivity;
import com.galveren.sloth.billing.PurchaseStateRegistry;
import com.galveren.sloth.dialog.DialogActivity;
import com.galveren.sloth.lockwindow.LockWindowManager;
import com.galveren.sloth.lockwindow.layout.GuidePermissionWindowLayout;
import com.galveren.sloth.lockwindow.layout.StandbyWindowLayout;
import com.galveren.sloth.pages.GuideLock;
import com.galveren.sloth.preference.PreferenceStore;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The app's start, the main screen and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Product id of the premium upgrade. The purchase intent carries it as its data string, and
     * the registry is set for it to reach the purchased state.
     */
    private static final String PREMIUM = "com.galveren.sloth.premium";

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();
    /**
     * Taken from the same AppRegistry singleton the app uses, so values written here are the ones
     * the app reads.
     */
    private final PreferenceStore preferences = AppRegistry.getInstance().getPreferences();

    /**
     * Launches with the billing service installed, so the premium banner starts in the
     * not-purchased state. The premium test calls phone.launch() directly so it can see the
     * unknown state first.
     */
    private MainActivity launch() {
        return phone.installBillingService().launch();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls phone.pump() before reading so the newest entry of phone.external is taken after
     * pending work. An empty list makes get(-1) throw an IndexOutOfBoundsException.
     */
    private Intent lastExternal() {
        phone.pump();
        return phone.external.get(phone.external.size() - 1);
    }

    /**
     * Looks up one named tracker from the application; the tests read its getSentHits() to count
     * and inspect hits.
     */
    private Tracker tracker(MainApplication.TrackerName name) {
        return MainApplication.getInstance().getTracker(name);
    }

    @Test
    public void startsFromTheLauncherWithItsTexts() {
        MainActivity main = launch();

        assertEquals("Sloth", text(main, R.id.title));
        assertEquals(main.getString(R.string.premium_upgrade_not_purchased_title),
                text(main, R.id.premium_upgrade_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.switch_accessibility_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.switch_app_usage_layout).getVisibility());
        // A standby overlay window is expected to exist right after launch.
        assertNotNull(phone.window(StandbyWindowLayout.class));
    }

    @Test
    public void guidePagerShowsThreeStepsAndTheArrowsMoveOnePage() {
        MainActivity main = launch();
        ViewPager pager = main.findViewById(R.id.view_pager);
        View left = main.findViewById(R.id.arrow_left);
        View right = main.findViewById(R.id.arrow_right);
        // The private pages list, read by reflection, holds the GuideLock views the pager shows.
        List<GuideLock> pages = ReflectionHelpers.getField(main, "pages");

        assertEquals(3, pager.getAdapter().getCount());
        int[] steps = {R.string.main_activity_guide_lock_step_1, R.string.main_activity_guide_lock_step_2,
                R.string.main_activity_guide_lock_step_3};
        for (int i = 0; i < 3; i++) {
            assertEquals(main.getString(steps[i]), ((TextView) pages.get(i).findViewById(R.id.title)).getText().toString());
            assertNotNull(((android.widget.ImageView) pages.get(i).findViewById(R.id.image)).getDrawable());
        }
        // On page 0 there is nothing to the left, so the left arrow is gone.
        assertEquals(View.GONE, left.getVisibility());

        // Each arrow moves one page. Going from 0 to 1 shows both arrows, going from 1 to 2 hides
        // the right arrow on the last of the three pages, and left from 2 returns to 1.
        right.performClick();
        phone.pump();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        right.performClick();
        phone.pump();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, right.getVisibility());

        left.performClick();
        phone.pump();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void firstRunWritesTheDefaultsOnce() {
        MainActivity main = launch();
        // The first launch stores a positive firstLaunchTime and the current version code.
        long firstLaunch = preferences.getLongOrNegative("firstLaunchTime");
        assertEquals(SystemUtils.getVersionCode(), preferences.getInstalledVersionCode());
        assertTrue(firstLaunch > 0);
        // A default changed by hand shows on relaunch whether defaults are written again. They
        // must not be, so both the false value and the first launch time survive.
        preferences.setBoolean("switchAppUsage", false);

        main.finish();
        phone.pump();
        launch();

        assertFalse(preferences.getBoolean("switchAppUsage", true));
        assertEquals(firstLaunch, preferences.getLongOrNegative("firstLaunchTime"));
    }

    @Test
    public void accessibilitySwitchSendsTheUserToSettingsUntilTheServiceIsOn() {
        MainActivity main = launch();
        SwitchCompat toggle = main.findViewById(R.id.switch_accessibility);

        // Without the accessibility service, a click leaves the switch off, opens the
        // accessibility settings and shows a guide overlay window.
        main.findViewById(R.id.switch_accessibility_layout).performClick();
        phone.pump();
        assertFalse(toggle.isChecked());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, lastExternal().getAction());
        assertNotNull(phone.window(GuidePermissionWindowLayout.class));

        // Once the service is on, returning to the activity checks the switch. The test returns
        // twice, yet the PERMISSION tracker holds one hit with event category accessibility, so a
        // repeat return logs nothing more.
        phone.turnOnAccessibilityService();
        phone.comeBack(main);
        phone.comeBack(main);
        assertTrue(toggle.isChecked());
        List<java.util.Map<String, String>> hits = tracker(MainApplication.TrackerName.PERMISSION).getSentHits();
        assertEquals(1, hits.size());
        assertEquals("accessibility", hits.get(0).get("&ec"));

        // A click on a switch that is on turns it off without visiting settings, and stores false
        // both in preferences and in LockWindowManager.
        main.findViewById(R.id.switch_accessibility_layout).performClick();
        assertFalse(toggle.isChecked());
        assertFalse(preferences.getBoolean("switchAccessibility", true));
        assertFalse(LockWindowManager.isAccessibilitySwitchOn());
    }

    @Test
    public void usageSwitchSendsTheUserToSettingsUntilUsageAccessIsGranted() {
        MainActivity main = launch();
        SwitchCompat toggle = main.findViewById(R.id.switch_app_usage);

        // Same flow as the accessibility switch, with usage access settings in place of
        // accessibility settings.
        main.findViewById(R.id.switch_app_usage_layout).performClick();
        phone.pump();
        assertFalse(toggle.isChecked());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, lastExternal().getAction());
        assertNotNull(phone.window(GuidePermissionWindowLayout.class));

        phone.grantUsageAccess();
        phone.comeBack(main);
        phone.comeBack(main);
        assertTrue(toggle.isChecked());
        assertEquals(1, tracker(MainApplication.TrackerName.PERMISSION).getSentHits().size());

        main.findViewById(R.id.switch_app_usage_layout).performClick();
        assertFalse(preferences.getBoolean("switchAppUsage", true));
        assertFalse(LockWindowManager.isUsageSwitchOn());
    }

    @Test
    public void feedbackMailsAndLongPressCopiesThePushToken() {
        MainActivity main = launch();
        // The token is set after launch and the copied text still holds it, so the token is read
        // when the long press happens.
        preferences.setRemoteMessageToken("token-1");

        main.findViewById(R.id.feedback_layout).performClick();
        Intent mail = lastExternal();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String mailto = mail.getData().getSchemeSpecificPart();
        // The mail subject is the feedback title followed by app details in parentheses; only the
        // start of those details is checked.
        assertTrue(mailto, mailto.contains("subject=" + main.getString(R.string.feedback_mail_title) + " (2.2.0, 1701210, "));

        main.findViewById(R.id.feedback_layout).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long press copies the push token, with an RID: prefix, to the clipboard.
        assertEquals("RID:token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void premiumBannerFollowsEachPurchaseState() {
        // Launched without the billing service, the banner shows the unknown-state title.
        MainActivity main = phone.launch();
        assertEquals(main.getString(R.string.premium_upgrade_unknown_title), text(main, R.id.premium_upgrade_title));

        // Once billing is installed, a click on the unknown banner asks again and yields the
        // not-purchased title. A second click then starts PurchaseActivity with the premium id as
        // its data.
        phone.installBillingService();
        main.findViewById(R.id.premium_upgrade_layout).performClick();
        phone.pump();
        assertEquals(main.getString(R.string.premium_upgrade_not_purchased_title), text(main, R.id.premium_upgrade_title));

        main.findViewById(R.id.premium_upgrade_layout).performClick();
        Intent purchase = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(PREMIUM, purchase.getDataString());

        // Setting PURCHASED in the registry changes the title to one naming the app and removes
        // the banner's click listener.
        PurchaseStateRegistry.getInstance().setState(PREMIUM, BillingUtils.PurchaseState.PURCHASED);
        phone.pump();
        assertEquals(main.getString(R.string.premium_upgrade_purchased_title, "Sloth"), text(main, R.id.premium_upgrade_title));
        assertFalse(main.findViewById(R.id.premium_upgrade_layout).hasOnClickListeners());
    }

    @Test
    public void promotionRowShowsTheRemoteEventAndOpensItsLink() {
        // The event JSON carries a title, a title colour, a subtitle and a link; #FF0000 equals
        // Color.RED.
        FirebaseRemoteConfig.SERVER_VALUES.put("event", "{\"title\":\"Sale\",\"title_color\":\"#FF0000\","
                + "\"subtitle\":\"Half price\",\"link\":\"https://example.com/sale\"}");
        MainActivity main = launch();
        // The first launch keeps the row hidden; the staged event appears only on the next launch.
        assertEquals(View.GONE, main.findViewById(R.id.event_layout).getVisibility());
        main.finish();
        phone.pump();

        main = launch();
        TextView title = main.findViewById(R.id.event_title);
        assertEquals(View.VISIBLE, main.findViewById(R.id.event_layout).getVisibility());
        assertEquals("Sale", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        // Without a browser field, the link opens inside WebViewActivity, whose private web view
        // holds the loaded URL.
        main.findViewById(R.id.event_layout).performClick();
        phone.pump();
        WebViewActivity page = phone.activity(WebViewActivity.class);
        assertEquals("https://example.com/sale", shadowOf(ReflectionHelpers.<android.webkit.WebView>getField(page, "webView")).getLastLoadedUrl());
    }

    @Test
    public void promotionRowOpensTheSystemBrowserOrHidesOnABadColour() {
        // With browser set to system, the link goes out as an ACTION_VIEW intent instead of
        // opening WebViewActivity.
        FirebaseRemoteConfig.SERVER_VALUES.put("event", "{\"title\":\"Sale\",\"subtitle\":\"Half price\","
                + "\"link\":\"https://example.com/sale\",\"browser\":\"system\"}");
        launch().finish();
        phone.pump();
        MainActivity main = launch();
        main.findViewById(R.id.event_layout).performClick();
        assertEquals(Intent.ACTION_VIEW, lastExternal().getAction());
        assertEquals(Uri.parse("https://example.com/sale"), lastExternal().getData());
        main.finish();
        phone.pump();

        // A subtitle colour that is not a colour leaves the row hidden.
        FirebaseRemoteConfig.SERVER_VALUES.put("event", "{\"title\":\"Sale\",\"subtitle\":\"Half price\","
                + "\"link\":\"https://example.com/sale\",\"subtitle_color\":\"reddish\"}");
        // Clearing the cached config makes getRemoteConfig build a new instance, which fetches the
        // changed event before the next launch.
        ReflectionHelpers.setField(AppRegistry.getInstance(), "remoteConfig", null);
        AppRegistry.getInstance().getRemoteConfig();
        phone.pump();
        assertEquals(View.GONE, launch().findViewById(R.id.event_layout).getVisibility());
    }

    @Test
    public void dismissMenuAsksFirstThenDropsTheNotificationAndTheWindows() {
        MainActivity main = launch();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // The menu item opens a confirmation dialog whose title names the app.
        shadowOf(main).clickMenuItem(R.id.action_hide_main_notification);
        phone.pump();
        DialogActivity dialog = phone.activity(DialogActivity.class);
        assertEquals(main.getString(R.string.dialog_dismiss_notification_title, "Sloth"), text(dialog, R.id.title));
        // The negative answer keeps the activity, notification 1 and the standby window.
        dialog.findViewById(R.id.negative_btn).performClick();
        phone.pump();
        assertFalse(main.isFinishing());
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertNotNull(phone.window(StandbyWindowLayout.class));

        shadowOf(main).clickMenuItem(R.id.action_hide_main_notification);
        phone.pump();
        // The positive answer finishes the activity, cancels notification 1, stores
        // mainNotificationEnabled as false and removes the standby window.
        phone.activity(DialogActivity.class).findViewById(R.id.positive_btn).performClick();
        phone.pump();
        assertTrue(main.isFinishing() || main.isDestroyed());
        assertNull(shadowOf(notifications).getNotification(1));
        assertFalse(preferences.getBoolean("mainNotificationEnabled", true));
        assertNull(phone.window(StandbyWindowLayout.class));
    }

    @Test
    public void standbyNotificationStartsTheButtonOrAsksForTheOverlayPermission() {
        // Without overlay permission, the app still posts notification 1 but shows no standby
        // window.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = launch();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(main.getString(R.string.main_notification_content),
                notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertNull(phone.window(StandbyWindowLayout.class));

        // The intent saved in the notification's PendingIntent is delivered by hand to act as a
        // tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        phone.deliver(tap);
        phone.pump();
        DialogActivity dialog = phone.activity(DialogActivity.class);
        // The dialog's positive button opens the overlay permission settings for this package.
        dialog.findViewById(R.id.positive_btn).performClick();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", lastExternal().getAction());
        assertEquals("package:com.galveren.sloth", lastExternal().getDataString());

        // Once overlays are allowed, the same tap shows the standby window and switches the
        // notification text to the standby content.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        phone.deliver(tap);
        phone.pump();
        assertNotNull(phone.window(StandbyWindowLayout.class));
        assertEquals(main.getString(R.string.foreground_service_notificaion_content_standby),
                shadowOf(notifications).getNotification(1).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void bootAndUpdateBringTheNotificationBackWhenItWasOn() {
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With mainNotificationEnabled unset, boot posts nothing.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.pump();
        assertNull(shadowOf(notifications).getNotification(1));

        preferences.setBoolean("mainNotificationEnabled", true);
        // After a package update the notification returns, but without the standby window; a later
        // boot brings the window as well.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        phone.pump();
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertNull(phone.window(StandbyWindowLayout.class));

        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.pump();
        assertNotNull(phone.window(StandbyWindowLayout.class));
    }

    @Test
    public void webPageLoadsHttpLinksWithTheSpinnerAndClosesOnOthers() {
        // A non-http scheme closes the page at once, so no WebViewActivity remains.
        phone.deliver(new Intent(null, Uri.parse("market://details?id=x"), phone.app, WebViewActivity.class));
        assertNull(phone.activity(WebViewActivity.class));

        phone.deliver(new Intent(null, Uri.parse("https://example.com/"), phone.app, WebViewActivity.class));
        WebViewActivity page = phone.activity(WebViewActivity.class);
        android.webkit.WebView webView = ReflectionHelpers.getField(page, "webView");
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        View spinner = page.findViewById(R.id.progress_spinner);
        // Progress below 100 shows the spinner, and 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void dialogExplainsUnlaunchableSettingsAndMailsAFailedPurchase() {
        // This action tells the dialog that usage settings could not open. The content names the
        // app, only the positive button shows, and that button closes the dialog.
        phone.deliver(new Intent("ACTION_UNLAUNCHABLE_APP_USAGE_STATS_PERMISSION_SETTING_PAGE", null,
                phone.app, DialogActivity.class));
        DialogActivity dialog = phone.activity(DialogActivity.class);
        assertEquals(dialog.getString(R.string.dialog_failed_to_launch_permission_setup_page_content_app_usage_stats,
                "Sloth"), text(dialog, R.id.content));
        assertEquals(View.GONE, dialog.findViewById(R.id.negative_btn).getVisibility());
        dialog.findViewById(R.id.positive_btn).performClick();
        assertTrue(dialog.isFinishing());

        // The failure text comes in the content extra; on the positive button it ends the body of
        // a feedback mail.
        Intent failed = new Intent("ACTION_PURCHASE_FAILED", null, phone.app, DialogActivity.class);
        failed.putExtra("content", "setup failed");
        phone.deliver(failed);
        dialog = phone.activity(DialogActivity.class);
        assertEquals("setup failed", text(dialog, R.id.content));
        dialog.findViewById(R.id.positive_btn).performClick();
        Intent mail = lastExternal();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().getSchemeSpecificPart().endsWith("body=setup failed"));
    }

    @Test
    public void vendorOverlayDialogOpensTheVendorPageAndItsGuide() {
        // The manufacturer decides the dialog text and which settings page opens.
        org.robolectric.shadows.ShadowBuild.setManufacturer("samsung");
        phone.deliver(new Intent("ACTION_SYSTEM_ALERT_WINDOW_SETTING_PAGE", null, phone.app, DialogActivity.class));
        DialogActivity dialog = phone.activity(DialogActivity.class);
        assertEquals(dialog.getString(R.string.permission_system_alert_window_dialog_settings_content_samsung),
                text(dialog, R.id.content));

        // The positive button starts the vendor settings activity, recorded first in
        // phone.external, along with a hint activity.
        dialog.findViewById(R.id.positive_btn).performClick();
        phone.pump();
        assertEquals("com.android.settings.Settings$AppOpsDetailsActivity", phone.external.get(0).getComponent().getClassName());
        assertNotNull(phone.activity(com.galveren.sloth.lockwindow.layout.PermissionHintWindowLayoutActivity.class));
    }

    @Test
    public void guideImageShrinksToFitTheWidth() {
        // Worked case: a 400 by 100 bitmap laid out 200 wide must scale by 200 / 400 = 0.5 on x.
        com.galveren.sloth.widget.GuideLockImageView image = new com.galveren.sloth.widget.GuideLockImageView(phone.app);
        image.setImageDrawable(new android.graphics.drawable.BitmapDrawable(phone.app.getResources(),
                android.graphics.Bitmap.createBitmap(400, 100, android.graphics.Bitmap.Config.ARGB_8888)));
        image.layout(0, 0, 200, 100);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(0.5f, values[android.graphics.Matrix.MSCALE_X], 0.001f);
    }
}
