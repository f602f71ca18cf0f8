package com.galveren.sloth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the phone's part for the app under Robolectric, which only records what the app starts:
 * it grants the overlay permission as a user would, binds the billing stand-in as the Play Store's
 * billing service, hands each started service and activity intent to its component, delivers
 * activity results to the activity that asked for them, runs the main looper, waits for the app's
 * background threads, and draws windows into PNG files.
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Every activity of the app that the phone started, in order. */
    public final List<Activity> started = new ArrayList<>();
    /** Intents for other apps (settings pages, mail, browser), in the order the app sent them. */
    public final List<Intent> external = new ArrayList<>();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Activity, Object[]> resultTargets = new HashMap<>();
    private final List<Object[]> pendingForResult = new ArrayList<>();
    private int startId;
    /** The screen the phone draws each frame on, so that scrolling views finish their scroll. */
    private Bitmap frame;

    /** A phone with the app freshly installed: no state is left from an earlier test. */
    public Phone() {
        resetAppState();
        installSettingsApp();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Installs the Play Store's billing service: the stand-in, or a test's own binder. */
    public Phone installBillingService(IBinder binder) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
        return this;
    }

    public Phone installBillingService() {
        return installBillingService(new InAppBillingService.BillingBinder(app));
    }

    /** Starts the app as the launcher does and runs until it settles. */
    public MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(app, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        deliver(intent);
        pump();
        return activity(MainActivity.class);
    }

    /** Runs about a second and a half of the phone's time, handing on all the app starts. */
    public void pump() {
        for (int step = 0; step < 30; step++) {
            joinAppThreads();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (ActivityController<? extends Activity> controller : activities) {
                drawFrame(controller.get().getWindow().getDecorView());
            }
            handOn();
        }
    }

    /** Draws a frame of the window at its size; a smaller one would clip its views' scrolling. */
    private void drawFrame(View window) {
        int width = Math.max(1, window.getWidth());
        int height = Math.max(1, window.getHeight());
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        window.draw(new Canvas(frame));
    }

    /** Hands one intent to its component as the phone would, then runs the looper once. */
    public void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return;
        }
        try {
            Class<?> type = Class.forName(component.getClassName());
            if (Service.class.isAssignableFrom(type)) {
                startService(type.asSubclass(Service.class), intent);
            } else if (Activity.class.isAssignableFrom(type)) {
                startActivity(type.asSubclass(Activity.class), intent);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves the activity for another app and comes back to it. */
    public void comeBack(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().start().resume();
            }
        }
        pump();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T activity(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (type.isInstance(activity) && !activity.isFinishing()) {
                return (T) activity;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** The app's windows over other apps, oldest first. */
    public List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        return new ArrayList<>(((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews());
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T window(Class<T> type) {
        for (View view : windows()) {
            if (type.isInstance(view)) {
                return (T) view;
            }
        }
        return null;
    }

    /** The user turns the app's accessibility service on in the settings. */
    public void turnOnAccessibilityService() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + com.galveren.sloth.lockwindow.LockWindowAccessibilityService.class.getName());
    }

    /** The user grants usage access; the phone then has an hour's usage to report. */
    public void grantUsageAccess() {
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName("com.example.game").setFirstTimeStamp(now - 60000).setLastTimeStamp(now).build());
    }

    /** The user taps the floating button. */
    public void tapFloatingButton() {
        View standby = window(com.galveren.sloth.lockwindow.layout.StandbyWindowLayout.class);
        View icon = standby.findViewById(R.id.icon);
        float x = icon.getX() + icon.getWidth() / 2f;
        float y = icon.getY() + icon.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            standby.dispatchTouchEvent(event);
            event.recycle();
        }
        pump();
    }

    /** The user picks the item in the given slot (R.id.func_1 to func_5) of the open menu. */
    public void chooseMenuItem(int slot) {
        window(com.galveren.sloth.lockwindow.layout.FunctionWindowLayout.class).findViewById(slot).performClick();
        pump();
    }

    /** The user taps the lock button on the locked screen, which opens the unlock menu. */
    public void tapLockButton() {
        window(com.galveren.sloth.lockwindow.layout.FunctionWindowLayout.class).findViewById(R.id.icon_lock).performClick();
        pump();
    }

    /** Draws a window or screen into target/NAME.png. */
    public File screenshot(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Notes which activity asked for a result of which intent: Robolectric keeps one list of
     * intents started for a result, intent senders' included, and the activity on top is the one
     * that asked.
     */
    private void collectResultRequests() {
        Activity top = null;
        for (ActivityController<? extends Activity> controller : activities) {
            Activity activity = controller.get();
            top = activity.isFinishing() ? top : activity;
        }
        ShadowActivity.IntentForResult forResult;
        while (top != null && (forResult = shadowOf(top).getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode >= 0) {
                pendingForResult.add(new Object[] {forResult.intent, top, forResult.requestCode});
            }
        }
    }

    private void handOn() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                deliver(intent);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            deliver(intent);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                activities.remove(controller);
                controller.pause().stop().destroy();
                pendingForResult.removeIf(pending -> pending[1] == activity);
                Object[] target = resultTargets.remove(activity);
                if (target != null) {
                    shadowOf((Activity) target[0]).callOnActivityResult((Integer) target[1],
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
        }
    }

    private <T extends Service> void startService(Class<T> type, Intent intent) {
        @SuppressWarnings("unchecked")
        ServiceController<T> controller = (ServiceController<T>) services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type.getName(), controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            services.remove(type.getName());
            controller.destroy();
        }
    }

    private <T extends Activity> void startActivity(Class<T> type, Intent intent) {
        T running = activity(type);
        ActivityInfo info = null;
        try {
            info = app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0);
        } catch (Exception e) {
            // not declared: a stand-in's own screen
        }
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        if (running != null && info != null && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE && !clearTask) {
            for (ActivityController<? extends Activity> controller : activities) {
                if (controller.get() == running) {
                    controller.newIntent(intent);
                }
            }
            return;
        }
        collectResultRequests();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        started.add(controller.get());
        for (Object[] pending : new ArrayList<>(pendingForResult)) {
            if (((Intent) pending[0]).filterEquals(intent)) {
                pendingForResult.remove(pending);
                resultTargets.put(controller.get(), new Object[] {pending[1], pending[2]});
                break;
            }
        }
        controller.setup();
    }

    /** Waits for the threads the app started (topic subscriptions, billing queries, referrers). */
    private static void joinAppThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-")
                    && thread.getThreadGroup() == Thread.currentThread().getThreadGroup()) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * A real phone starts the app in a new process; here the app's singletons, its caches and the
     * stand-ins' state live on between tests, so each is put back to its freshly created state.
     */
    private static void resetAppState() {
        try {
            for (Class<?> type : new Class<?>[] {AppRegistry.class,
                    com.galveren.sloth.lockwindow.LockWindowState.class,
                    com.galveren.sloth.ad.AdManager.class,
                    com.galveren.sloth.billing.PurchaseStateRegistry.class,
                    com.galveren.sloth.tracking.TrackingRegistry.class,
                    com.google.firebase.remoteconfig.FirebaseRemoteConfig.class,
                    com.google.firebase.messaging.FirebaseMessaging.class}) {
                Object live = type.getMethod("getInstance").invoke(null);
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object fresh = constructor.newInstance();
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(live, field.get(fresh));
                    }
                }
            }
            for (Class<?> type : new Class<?>[] {com.galveren.sloth.database.DatabaseHelper.class,
                    SystemUtils.class, InstallationId.class,
                    com.galveren.sloth.notification.NotifyHelper.class,
                    com.galveren.sloth.lockwindow.LockWindowManager.class,
                    com.google.firebase.remoteconfig.FirebaseRemoteConfig.class,
                    com.google.firebase.analytics.FirebaseAnalytics.class,
                    com.google.firebase.crash.FirebaseCrash.class,
                    com.facebook.FacebookSdk.class, com.facebook.ads.InterstitialAd.class}) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) || field.getType().isPrimitive()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof java.util.Collection) {
                        ((java.util.Collection<?>) value).clear();
                    } else if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (!Modifier.isFinal(modifiers)) {
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The settings app's pages that the app looks for before it sends the user there. */
    private void installSettingsApp() {
        for (String action : new String[] {Settings.ACTION_ACCESSIBILITY_SETTINGS,
                Settings.ACTION_USAGE_ACCESS_SETTINGS}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = action;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
    }
}
