/*
 * Drives `MainService` with intents through a `Phone` and checks the floating button, the menu and
 * the lock windows that result. Each test starts from a new `Phone` and reads preferences and lock
 * state through `getInstance`. `start` and `openMenu` put the button up first, and
 * `userWhoKnowsTheApp` switches off both introduction bubbles and grants the services. Several
 * tests show that the menu's slots change with that setup.
 */
package com.galveren.sloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galveren.sloth.lockwindow.LockWindowAccessibilityService;
import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.lockwindow.layout.CloseDialogWindowLayout;
import com.galveren.sloth.lockwindow.layout.FunctionWindowLayout;
import com.galveren.sloth.lockwindow.layout.GuidePermissionWindowLayout;
import com.galveren.sloth.lockwindow.layout.HintBubbleWindowLayout;
import com.galveren.sloth.lockwindow.layout.PermissionHintWindowLayoutActivity;
import com.galveren.sloth.lockwindow.layout.PokemonGoMaskWindowLayout;
import com.galveren.sloth.lockwindow.layout.StandbyWindowLayout;
import com.galveren.sloth.preference.PreferenceStore;
import com.galveren.sloth.widget.ScrollWindowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The floating button and the lock windows. */
@RunWith(RobolectricTestRunner.class)
public class LockWindowsTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own `Phone`.
     */
    private final Phone phone = new Phone().installBillingService();
    private final PreferenceStore preferences = AppRegistry.getInstance().getPreferences();
    private final LockWindowState state = LockWindowState.getInstance();

    /**
     * The explicit intent names `MainService`, and the action string chooses what it does. The
     * pump that follows lets the resulting window changes happen before any assert.
     */
    private void start(String action, String data) {
        phone.deliver(new Intent(action, data == null ? null : Uri.parse(data), phone.app, MainService.class));
        phone.pump();
    }

    /** A phone whose user has seen both introductions, turned the accessibility service on and
     * granted usage access. */
    private void userWhoKnowsTheApp() {
        // With both introduction flags off, no hint bubble sits over the menu. Tests that leave
        // them on see the lock and unlock bubbles.
        preferences.setBoolean("showGuideBubbleLock", false);
        preferences.setBoolean("showGuideBubbleUnlock", false);
        phone.turnOnAccessibilityService();
        phone.grantUsageAccess();
    }

    /**
     * Counts open windows by class, so a test can prove that a repeated start adds no second
     * button.
     */
    private int count(Class<? extends View> type) {
        int n = 0;
        for (View window : phone.windows()) {
            n += type.isInstance(window) ? 1 : 0;
        }
        return n;
    }

    /**
     * A single-pointer event whose down time equals its event time, dispatched straight to the
     * view and recycled after use.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The shortcut start puts the button up and the tap replaces it with the menu; this returns
     * null if no menu opened.
     */
    private FunctionWindowLayout openMenu() {
        start("ACTION_WINDOW_STANDBY_INIT_SHORTCUT", null);
        phone.tapFloatingButton();
        return phone.window(FunctionWindowLayout.class);
    }

    /**
     * `slot` is the id of a menu item container; `caption` and `glyph` read its text and icon
     * children.
     */
    private static String caption(View window, int slot) {
        return ((TextView) window.findViewById(slot).findViewById(R.id.menu_item_text)).getText().toString();
    }

    private static String glyph(View window, int slot) {
        return ((TextView) window.findViewById(slot).findViewById(R.id.menu_item_icon)).getText().toString();
    }

    /**
     * The latest toast's custom view holds its text under `R.id.msg`.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification is read by id 1.
        return shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void buttonShowsOnceFromEachStartAtItsStoredPlace() {
        // The expected y is `(int)(screenHeight * 0.4 + (int)(15 * density))`. For example, with
        // height 1280 and density 2 that is `(int)(512 + 30)`, or 542.
        preferences.setStandbyIconProportionY(0.4f);
        int screenHeight = SystemUtils.getRealScreenSize(phone.app).y;
        float density = phone.app.getResources().getDisplayMetrics().density;
        String[] starts = {"ACTION_WINDOW_STANDBY_INIT_NOTIFICATION", "ACTION_WINDOW_STANDBY_INIT_SHORTCUT",
                "ACTION_WINDOW_STANDBY_INIT_BOOT", "ACTION_WINDOW_STANDBY_INIT_MAIN_ACTIVITY",
                "ACTION_WINDOW_STANDBY", "ACTION_WINDOW_STANDBY_NEW_AD_SOURCE"};
        for (String action : starts) {
            start(action, null);
            StandbyWindowLayout standby = phone.window(StandbyWindowLayout.class);
            assertNotNull(action, standby);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) standby.getLayoutParams();
            assertEquals(action, (int) (screenHeight * 0.4f + (int) (15 * density)), params.y);

            // A second start with the same action must leave exactly one button. The `UnlockEvent`
            // then removes it, so each action begins with no button.
            start(action, null);
            assertEquals(action, 1, count(StandbyWindowLayout.class));
            AppRegistry.getInstance().getEventBus().post(new com.galveren.sloth.lockwindow.event.UnlockEvent());
            phone.pump();
            assertEquals(action, 0, count(StandbyWindowLayout.class));
        }
    }

    @Test
    public void draggingMovesTheButtonAndStoresWhereItWasLeft() {
        start("ACTION_WINDOW_STANDBY_INIT_SHORTCUT", null);
        StandbyWindowLayout standby = phone.window(StandbyWindowLayout.class);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) standby.getLayoutParams();
        int startY = params.y;

        // Move deltas are taken from the down point at `startY + 20`. The last move at `startY -
        // 40` gives -60, so y ends at `startY - 60`, while x stays 0 even though the finger moved
        // sideways.
        touch(standby, MotionEvent.ACTION_DOWN, 20, startY + 20);
        touch(standby, MotionEvent.ACTION_MOVE, 60, startY - 10);
        touch(standby, MotionEvent.ACTION_MOVE, 60, startY - 40);
        touch(standby, MotionEvent.ACTION_UP, 60, startY - 40);
        phone.pump();

        assertEquals(startY - 60, params.y);
        assertEquals(0, params.x);
        int screenHeight = SystemUtils.getRealScreenSize(phone.app).y;
        float marginY = (int) (15 * phone.app.getResources().getDisplayMetrics().density);
        // The stored proportion inverts the placement formula. For example, y 482, margin 30 and
        // height 1280 store 0.353.
        assertEquals((params.y - marginY) / screenHeight, preferences.getStandbyIconProportionY(-1), 0.0001f);
        // A drag must not count as a tap, so no menu opens.
        assertNull(phone.window(FunctionWindowLayout.class));
    }

    @Test
    public void tapOpensTheLockMenuWithItsGlyphsAndBackBringsTheButtonBack() {
        userWhoKnowsTheApp();
        FunctionWindowLayout menu = openMenu();

        // While the menu is open the button is gone.
        assertNull(phone.window(StandbyWindowLayout.class));
        // With the accessibility service on, slot 1 locks screen and buttons together; without it,
        // slot 1 locks only the screen.
        assertEquals(phone.app.getString(R.string.function_lock_screen_and_buttons), caption(menu, R.id.func_1));
        assertEquals(phone.app.getString(R.string.iconfont_screen_lock), glyph(menu, R.id.func_1));
        assertEquals(phone.app.getString(R.string.function_lock_buttons), caption(menu, R.id.func_2));
        assertEquals(phone.app.getString(R.string.iconfont_softkey), glyph(menu, R.id.func_2));
        assertEquals(phone.app.getString(R.string.function_pokemon_go_mask), caption(menu, R.id.func_3));
        assertEquals(phone.app.getString(R.string.function_purchase_pro), caption(menu, R.id.func_4));
        assertEquals(phone.app.getString(R.string.function_close), caption(menu, R.id.func_5));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.func_5).getVisibility());

        // Both the back icon and a tap on the menu itself fold it back into the button.
        menu.findViewById(R.id.icon_back).performClick();
        phone.pump();
        assertNull(phone.window(FunctionWindowLayout.class));
        assertNotNull(phone.window(StandbyWindowLayout.class));

        menu = openMenu();
        menu.performClick();
        phone.pump();
        assertNull(phone.window(FunctionWindowLayout.class));
        assertNotNull(phone.window(StandbyWindowLayout.class));
    }

    @Test
    public void lockingScreenAndButtonsDimsAndUnlockBringsTheButtonBack() {
        userWhoKnowsTheApp();
        FunctionWindowLayout menu = openMenu();
        phone.chooseMenuItem(R.id.func_1);

        // The combined lock keeps both windows up, counts the lock once and records a tracking
        // event.
        assertTrue(state.isStandbyVisible() && state.isFunctionVisible());
        assertEquals(phone.app.getString(R.string.toast_screen_and_button_locked), toast());
        assertEquals(phone.app.getString(R.string.foreground_service_notificaion_content_screen_and_button_locked),
                notificationText());
        assertEquals(1, preferences.getLockScreenCounter());
        assertNotNull(com.galveren.sloth.tracking.TrackingRegistry.getInstance().lockEvent);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) menu.getLayoutParams();
        // While locked, the window dims the screen to a brightness of 0.01.
        assertEquals(0.01f, params.screenBrightness, 0.0001f);

        View ripple = menu.findViewById(R.id.touch_effect);
        // A touch brightens the screen and shows the ripple; two pumps after the release, it is
        // dim again.
        touch(menu, MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(params.screenBrightness > 0.01f);
        assertEquals(View.VISIBLE, ripple.getVisibility());
        touch(menu, MotionEvent.ACTION_UP, 100, 100);
        phone.pump();
        phone.pump();
        assertEquals(0.01f, params.screenBrightness, 0.0001f);

        // Tapping the button while locked opens the menu, whose first slot now offers unlock.
        phone.tapLockButton();
        assertEquals(phone.app.getString(R.string.function_unlock), caption(menu, R.id.func_1));
        phone.chooseMenuItem(R.id.func_1);

        // Unlocking hides every lock window, restores the button and the standby notification, and
        // sends one hit to the `LOCKER` tracker.
        assertFalse(state.isAnyVisible());
        assertEquals(phone.app.getString(R.string.toast_unlocked), toast());
        assertNull(phone.window(FunctionWindowLayout.class));
        assertNotNull(phone.window(StandbyWindowLayout.class));
        assertEquals(phone.app.getString(R.string.foreground_service_notificaion_content_standby), notificationText());
        assertEquals(1, MainApplication.getInstance().getTracker(MainApplication.TrackerName.LOCKER).getSentHits().size());
    }

    @Test
    public void lockingOnlyTheScreenOrOnlyTheButtons() {
        // No services are granted yet, so slot 1 locks only the screen, and the button stays
        // without the function window.
        FunctionWindowLayout menu = openMenu();
        assertEquals(phone.app.getString(R.string.function_lock_screen), caption(menu, R.id.func_1));
        phone.chooseMenuItem(R.id.func_1);
        assertTrue(state.isStandbyVisible());
        assertFalse(state.isFunctionVisible());
        assertEquals(1, preferences.getLong("lockScreen"));
        phone.tapLockButton();
        phone.chooseMenuItem(R.id.func_1);

        // With the services on, slot 2 locks only the buttons; the button then shows the lock
        // background, and tapping it offers unlock.
        userWhoKnowsTheApp();
        openMenu();
        phone.chooseMenuItem(R.id.func_2);
        assertTrue(state.isFunctionVisible());
        assertFalse(state.isStandbyVisible());
        assertEquals(phone.app.getString(R.string.toast_button_locked), toast());
        assertEquals(1, preferences.getLong("lockButton"));
        assertNull(phone.window(FunctionWindowLayout.class));
        StandbyWindowLayout standby = phone.window(StandbyWindowLayout.class);
        assertEquals(R.drawable.window_standby_icon_bg_lock_normal,
                shadowOf(standby.findViewById(R.id.icon).getBackground()).getCreatedFromResId());

        phone.tapFloatingButton();
        assertEquals(phone.app.getString(R.string.function_unlock), caption(phone.window(FunctionWindowLayout.class), R.id.func_1));
    }

    @Test
    public void lockedButtonsSwallowKeysAndRepeatedPressesRaiseTheUnlockHint() throws Exception {
        userWhoKnowsTheApp();
        // The service is built directly, and `onKeyEvent` is called by reflection. Before any lock
        // it returns false, so keys pass through.
        LockWindowAccessibilityService service = Robolectric.buildService(LockWindowAccessibilityService.class).create().get();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(service, "onKeyEvent",
                ReflectionHelpers.ClassParameter.from(KeyEvent.class, key)));

        openMenu();
        phone.chooseMenuItem(R.id.func_2);
        KeyEvent release = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // Seven press-and-release pairs while the buttons are locked are each consumed. The unlock
        // hint is absent before each pair and present after the seventh, then two pumps remove it.
        for (int i = 0; i < 7; i++) {
            assertNull(phone.window(HintBubbleWindowLayout.class));
            assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(service, "onKeyEvent",
                    ReflectionHelpers.ClassParameter.from(KeyEvent.class, key)));
            assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(service, "onKeyEvent",
                    ReflectionHelpers.ClassParameter.from(KeyEvent.class, release)));
            phone.pump();
        }
        HintBubbleWindowLayout hint = phone.window(HintBubbleWindowLayout.class);
        assertEquals(phone.app.getString(R.string.bubble_message_unlock),
                ((TextView) hint.findViewById(R.id.hint_bubble)).getText().toString());
        phone.pump();
        phone.pump();
        assertNull(phone.window(HintBubbleWindowLayout.class));
    }

    @Test
    public void gameMaskComesAndGoesAndCloseTakesItDown() {
        // Without the services, slot 2 is the game mask: a system overlay that does not hold
        // touches, with the button still up.
        openMenu();
        phone.chooseMenuItem(R.id.func_2);
        PokemonGoMaskWindowLayout mask = phone.window(PokemonGoMaskWindowLayout.class);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, ((WindowManager.LayoutParams) mask.getLayoutParams()).type);
        assertTrue((((WindowManager.LayoutParams) mask.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        assertNotNull(phone.window(StandbyWindowLayout.class));

        phone.tapFloatingButton();
        // Choosing the mask again removes it and sends one hit to the `BALL` tracker; choosing
        // slot 4 also takes it down.
        phone.chooseMenuItem(R.id.func_2);
        assertNull(phone.window(PokemonGoMaskWindowLayout.class));
        assertEquals(1, MainApplication.getInstance().getTracker(MainApplication.TrackerName.BALL).getSentHits().size());

        phone.tapFloatingButton();
        phone.chooseMenuItem(R.id.func_2);
        phone.tapFloatingButton();
        phone.chooseMenuItem(R.id.func_4);
        assertNull(phone.window(PokemonGoMaskWindowLayout.class));
    }

    @Test
    public void closeAsksThenEitherBringsTheButtonBackOrEndsTheSession() {
        // Only the lock introduction is turned off, and slot 4 asks before closing.
        preferences.setBoolean("showGuideBubbleLock", false);
        openMenu();
        phone.chooseMenuItem(R.id.func_4);
        CloseDialogWindowLayout dialog = phone.window(CloseDialogWindowLayout.class);
        dialog.findViewById(R.id.negative_btn).performClick();
        phone.pump();
        assertNull(phone.window(CloseDialogWindowLayout.class));
        assertNotNull(phone.window(StandbyWindowLayout.class));

        // Confirming removes every window, stops the foreground service and sends one `BALL` hit.
        phone.tapFloatingButton();
        phone.chooseMenuItem(R.id.func_4);
        phone.window(CloseDialogWindowLayout.class).findViewById(R.id.positive_btn).performClick();
        phone.pump();
        assertEquals(0, phone.windows().size());
        assertTrue(shadowOf(phone.service(MainService.class)).isForegroundStopped());
        assertEquals(1, MainApplication.getInstance().getTracker(MainApplication.TrackerName.BALL).getSentHits().size());
    }

    @Test
    public void introductionsShowOnceAndTheLockOneOpensTheMenu() {
        // The second pump is what brings up the lock introduction. Tapping its virtual icon opens
        // the menu.
        start("ACTION_WINDOW_STANDBY_INIT_SHORTCUT", null);
        phone.pump();
        HintBubbleWindowLayout hint = phone.window(HintBubbleWindowLayout.class);
        assertEquals(phone.app.getString(R.string.bubble_message_lock),
                ((TextView) hint.findViewById(R.id.hint_bubble)).getText().toString());
        hint.findViewById(R.id.virtual_icon).performClick();
        phone.pump();
        assertNull(phone.window(HintBubbleWindowLayout.class));
        FunctionWindowLayout menu = phone.window(FunctionWindowLayout.class);
        assertNotNull(menu);

        phone.chooseMenuItem(R.id.func_1);
        hint = phone.window(HintBubbleWindowLayout.class);
        assertEquals(phone.app.getString(R.string.bubble_message_unlock),
                ((TextView) hint.findViewById(R.id.hint_bubble)).getText().toString());
        hint.findViewById(R.id.hint_bubble).performClick();
        phone.pump();
        assertNull(phone.window(HintBubbleWindowLayout.class));

        // After one unlock, locking again shows no introduction.
        phone.tapLockButton();
        phone.chooseMenuItem(R.id.func_1);
        openMenu();
        phone.chooseMenuItem(R.id.func_1);
        assertNull(phone.window(HintBubbleWindowLayout.class));
    }

    @Test
    public void permissionGuidesShowTheirPagesPerVendor() {
        // The usage-access guide shows its `_23` image, and its button closes every window.
        start("ACTION_GUIDE_PERMISSION_APP_USAGE_STATS", null);
        GuidePermissionWindowLayout guide = phone.window(GuidePermissionWindowLayout.class);
        assertEquals(R.drawable.guide_app_usage_stats_23, shadowOf(((android.widget.ImageView)
                guide.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        guide.findViewById(R.id.btn).performClick();
        phone.pump();
        assertEquals(0, phone.windows().size());

        // On a samsung device, the accessibility guide's title carries the app name, and its
        // button opens a scroll window.
        ShadowBuild.setManufacturer("samsung");
        start("ACTION_GUIDE_PERMISSION_ACCESSIBILITY", null);
        guide = phone.window(GuidePermissionWindowLayout.class);
        assertEquals(phone.app.getString(R.string.guide_permission_window_accessibility_title, "Sloth"),
                ((TextView) guide.findViewById(R.id.title)).getText().toString());
        guide.findViewById(R.id.btn).performClick();
        phone.pump();
        assertNotNull(phone.window(ScrollWindowLayout.class));

        start("ACTION_GUIDE_SYSTEM_ALERT_WINDOW", null);
        PermissionHintWindowLayoutActivity hint = phone.activity(PermissionHintWindowLayoutActivity.class);
        assertEquals(View.VISIBLE, hint.findViewById(R.id.hand).getVisibility());
        assertEquals(View.VISIBLE, hint.findViewById(R.id.btn).getVisibility());

        // After switching the manufacturer to google, a second overlay-permission start leaves the
        // same activity instance in place.
        ShadowBuild.setManufacturer("google");
        start("ACTION_GUIDE_SYSTEM_ALERT_WINDOW", null);
        assertTrue(phone.activity(PermissionHintWindowLayoutActivity.class) == hint);
    }

    @Test
    public void rotationPutsTheButtonBackAndFoldsAnOpenMenu() {
        start("ACTION_WINDOW_STANDBY_INIT_SHORTCUT", null);
        StandbyWindowLayout standby = phone.window(StandbyWindowLayout.class);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) standby.getLayoutParams();
        int storedY = params.y;
        // Without a release, the button follows the finger: down at +20 and move at +100 make +80.
        touch(standby, MotionEvent.ACTION_DOWN, 20, storedY + 20);
        touch(standby, MotionEvent.ACTION_MOVE, 20, storedY + 60);
        touch(standby, MotionEvent.ACTION_MOVE, 20, storedY + 100);
        assertEquals(storedY + 80, params.y);

        // A configuration change puts the button back at its stored place, and with the menu open
        // it folds the menu back into the button.
        phone.service(MainService.class).onConfigurationChanged(new Configuration());
        phone.pump();
        assertEquals(storedY, params.y);

        phone.tapFloatingButton();
        phone.service(MainService.class).onConfigurationChanged(new Configuration());
        phone.pump();
        assertNull(phone.window(FunctionWindowLayout.class));
        assertNotNull(phone.window(StandbyWindowLayout.class));
    }
}
