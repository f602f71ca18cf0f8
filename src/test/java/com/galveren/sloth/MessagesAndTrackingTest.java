/*
 * Robolectric tests for the app's background paths: push messages delivered as service intents,
 * token refresh and topics, analytics and timing hits from lock and button sessions, crash
 * reporting, the install referrer broadcast and timed remote config fetches. Each test delivers an
 * intent or calls a static entry point, calls phone.pump(), and then reads notifications,
 * preferences, FirebaseAnalytics events, FirebaseCrash reports or tracker hits.
 */
package com.galveren.sloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.widget.TextView;

import com.galveren.sloth.exceptionhandler.ExceptionReportActivity;
import com.galveren.sloth.lockwindow.layout.CloseDialogWindowLayout;
import com.galveren.sloth.preference.PreferenceStore;
import com.galveren.sloth.remote.config.Rollout;
import com.galveren.sloth.remote.message.RemoteMessageInstanceIdService;
import com.galveren.sloth.remote.message.RemoteMessageService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.List;
import java.util.Map;

/** Push messages, tracking, crash reports, install referrer and remote config. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndTrackingTest {

    /**
     * Built with billing installed, which the lock event's not_purchased state relies on.
     */
    private final Phone phone = new Phone().installBillingService();
    private final PreferenceStore preferences = AppRegistry.getInstance().getPreferences();
    private final NotificationManager notifications =
            (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds a messaging intent routed to RemoteMessageService. The id also serves as the
     * notification id, and the action is either a link or plain text, as the tests use it.
     */
    private Intent message(String id, String action) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.setClass(phone.app, RemoteMessageService.class);
        intent.putExtra("id", id);
        intent.putExtra("action", action);
        intent.putExtra("title", "News");
        intent.putExtra("subtitle", "Read on");
        return intent;
    }

    private String loadedUrl(WebViewActivity page) {
        return shadowOf(ReflectionHelpers.<android.webkit.WebView>getField(page, "webView")).getLastLoadedUrl();
    }

    @Test
    public void newMessageWithALinkPostsANotificationThatOpensTheLink() {
        // Message id 1700000001 is also the id of the posted notification, whose title and text
        // come from the title and subtitle extras.
        phone.deliver(message("1700000001", "https://example.com/news"));
        Notification notification = shadowOf(notifications).getNotification(1700000001);
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read on", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping the notification opens the link in WebViewActivity.
        phone.deliver(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("https://example.com/news", loadedUrl(phone.activity(WebViewActivity.class)));

        // After clearing, none of three messages posts anything: the same id again, an action that
        // is not a link, and id 9700000003, which is larger than Integer.MAX_VALUE of 2147483647.
        notifications.cancelAll();
        phone.deliver(message("1700000001", "https://example.com/news"));
        phone.deliver(message("1700000002", "open the app"));
        phone.deliver(message("9700000003", "https://example.com/too-big"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void messageDataAsLaunchExtrasOpensTheLinkDirectly() {
        Intent launch = new Intent(Intent.ACTION_MAIN, null, phone.app, MainActivity.class);
        // Message extras on a launcher intent skip the notification and open the link at once.
        launch.putExtras(message("1700000005", "http://example.com/direct").getExtras());
        phone.deliver(launch);
        phone.pump();
        assertEquals("http://example.com/direct", loadedUrl(phone.activity(WebViewActivity.class)));
    }

    @Test
    public void tokenRefreshStoresTheTokenAndTheMainScreenKeepsItsTopic() {
        // A null token stands for a refresh that ran before a token existed; the next refresh must
        // store the real one.
        preferences.setRemoteMessageToken(null); // an earlier refresh that had no token yet
        phone.deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT", null, phone.app,
                RemoteMessageInstanceIdService.class));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), preferences.getRemoteMessageToken());
        assertFalse(preferences.getRemoteMessageToken().isEmpty());

        // Launching the main screen keeps the sloth topic and drops the extra dev topic.
        FirebaseMessaging.getInstance().subscribeToTopic("dev");
        phone.launch();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sloth"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("dev"));
    }

    @Test
    public void lockAndButtonSessionsReachTheirTrackers() {
        preferences.setBoolean("showGuideBubbleLock", false);
        preferences.setBoolean("showGuideBubbleUnlock", false);
        UsageStatsManager usage = (UsageStatsManager) phone.app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A foreground event from one second earlier makes com.example.game the package in front
        // during the session.
        shadowOf(usage).addEvent("com.example.game", System.currentTimeMillis() - 1000,
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Asks for the premium state and sets up the standby notification before the button is
        // tapped.
        phone.deliver(new Intent("ACTION_BILLING_GET_PURCHASE_STATE", null, phone.app, MainService.class)
                .putExtra("sku", "com.galveren.sloth.premium"));
        phone.deliver(new Intent("ACTION_WINDOW_STANDBY_INIT_NOTIFICATION", null, phone.app, MainService.class));
        phone.pump();

        // Choosing func_1 from the floating button and then from the lock button produces the
        // lock_info event checked below.
        phone.tapFloatingButton();
        phone.chooseMenuItem(R.id.func_1);
        phone.tapLockButton();
        phone.chooseMenuItem(R.id.func_1);

        // The first logged event carries the lock type, the package, the same_pacakge flag, the
        // purchase state and the installation id.
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getLoggedEvents();
        assertEquals("lock_info", events.get(0).name);
        Bundle lock = events.get(0).params;
        assertEquals("screen", lock.getString("lock"));
        assertEquals("com.example.game", lock.getString("lock_package"));
        assertTrue(lock.getBoolean("same_pacakge"));
        assertEquals("not_purchased", lock.getString("purchase_state"));
        assertEquals(InstallationId.getInstallationId(), lock.getString("app_id"));
        // The LOCKED_PACKAGE timing hit puts the package in &utc, the user timing category.
        Map<String, String> timing = MainApplication.getInstance()
                .getTracker(MainApplication.TrackerName.LOCKED_PACKAGE).getSentHits().get(0);
        assertEquals("com.example.game", timing.get("&utc"));

        // func_4 followed by the close dialog's positive button ends the button session. It is
        // logged on the BALL tracker with category notification and not_dragged in &utv.
        phone.tapFloatingButton();
        phone.chooseMenuItem(R.id.func_4);
        phone.window(CloseDialogWindowLayout.class).findViewById(R.id.positive_btn).performClick();
        Map<String, String> ball = MainApplication.getInstance()
                .getTracker(MainApplication.TrackerName.BALL).getSentHits().get(0);
        assertEquals("notification", ball.get("&utc"));
        assertEquals("not_dragged", ball.get("&utv"));
    }

    @Test
    public void crashReportsWrapTheThrowableAndSkipStorageFailures() {
        IllegalStateException boom = new IllegalStateException("boom");
        // Only the first of three is reported: the SQLiteFullException and the exception without a
        // message are left out. The report sent is a HolmesLog that keeps the original cause and
        // message.
        CrashReporter.report("COMMONS", boom);
        CrashReporter.report("COMMONS", new SQLiteFullException("disk full"));
        CrashReporter.report("COMMONS", new IllegalStateException());

        List<Throwable> reports = FirebaseCrash.getReports();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0) instanceof HolmesLog);
        assertSame(boom, reports.get(0).getCause());
        assertEquals("boom", reports.get(0).getMessage());
    }

    @Test
    public void uncaughtExceptionShowsTheReportScreenThatMailsTheTrace() {
        SecurityManager previous = System.getSecurityManager();
        // This manager allows every permission, so neither the handler nor the restore in finally
        // is blocked, but it turns System.exit into a SecurityException whose message holds the
        // status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("fatal"));
        } catch (SecurityException exit) {
            // The handler is expected to exit with status 1 after reporting.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            // Restored in finally so later tests run under the previous manager.
            System.setSecurityManager(previous);
        }
        assertEquals("fatal", FirebaseCrash.getReports().get(0).getMessage());

        // The report screen shows the stack trace, and its button sends the trace in a crash
        // report mail.
        phone.pump();
        ExceptionReportActivity report = phone.activity(ExceptionReportActivity.class);
        String trace = ((TextView) report.findViewById(R.id.details)).getText().toString();
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: fatal"));
        report.findViewById(R.id.button).performClick();
        phone.pump();
        Intent mail = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().getSchemeSpecificPart().contains("subject=Sloth 2.2.0(1701210) CRASH REPORT"));
    }

    @Test
    public void installReferrerStoresItsCampaignFields() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        // %3D and %26 are the URL-encoded = and &. The three utm fields are stored, and the
        // missing term is stored as an empty string.
        referrer.putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Demail%26utm_campaign%3Dspring");
        phone.app.sendBroadcast(referrer);
        phone.pump();

        assertEquals("news", preferences.getString("campaignSource", null));
        assertEquals("email", preferences.getString("campaignMedium", null));
        assertEquals("spring", preferences.getString("campaignCampaign", null));
        assertEquals("", preferences.getString("campaignTerm", null));
    }

    @Test
    public void remoteConfigStartsFromTheDefaultsAndFetchesAgainAfterAnHour() {
        // The server value is not visible at once: the first read gives the default of 50, and
        // 3600000 ms, one hour, is the suspend-time default.
        FirebaseRemoteConfig.SERVER_VALUES.put("ad_standby_window_probability", "100");
        FirebaseRemoteConfig config = AppRegistry.getInstance().getRemoteConfig();
        assertEquals(50, config.getLong("ad_standby_window_probability"));
        assertEquals(3600000, config.getLong("ad_facebook_error_suspend_time"));
        phone.pump();
        // After the fetch, a probability of 100 puts this install in the rollout.
        assertTrue(Rollout.isInRollout("ad_standby_window_probability"));

        // A new server value of 0 is not fetched within the hour, so the install stays in the
        // rollout.
        FirebaseRemoteConfig.SERVER_VALUES.put("ad_standby_window_probability", "0");
        AppRegistry.getInstance().getRemoteConfig();
        phone.pump();
        assertTrue(Rollout.isInRollout("ad_standby_window_probability"));

        // Moving lastFetchTime back 3600 * 1000 = 3600000 ms, one hour, makes the next call fetch
        // again and apply 0, which takes the install out of the rollout.
        ReflectionHelpers.setField(AppRegistry.getInstance(), "lastFetchTime", System.currentTimeMillis() - 3600 * 1000);
        AppRegistry.getInstance().getRemoteConfig();
        phone.pump();
        assertFalse(Rollout.isInRollout("ad_standby_window_probability"));
    }
}
