/*
 * Collects static helpers for talking to the platform: build and locale facts, starting activities
 * without crashing, overlay views added and removed on the main thread, and accessibility and
 * usage-access permission checks. The start helpers swallow a missing target or a security refusal
 * and return a boolean. startAccessibilityService and startUsageService use that boolean to choose
 * between also starting MainService with the given action and falling back to DialogActivity.
 * Availability answers for both permissions are computed once and kept in static Boolean caches
 * for the life of the process.
 */
package com.galveren.sloth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galveren.sloth.dialog.DialogActivity;
import com.galveren.sloth.lockwindow.LockWindowAccessibilityService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class SystemUtils {

    public static int getVersionCode() {
        return 1701210;
    }

    public static String getVersionName() {
        return "2.2.0";
    }

    public static void sendFeedbackEmail(final Context context, final String subject, final String body) {

        // Each part is URI-encoded on its own, so spaces, ampersands or question marks in the
        // subject and body cannot break the mailto query.
        String uriText =
                "mailto:" + Uri.encode("feedback@app.example") +
                        "?subject=" + Uri.encode(subject) +
                        "&body=" + Uri.encode(body);

        Uri uri = Uri.parse(uriText);

        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        startActivitySafely(context, intent);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBuildDisplay() {
        return Build.DISPLAY;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Yields a string such as en_US; for a locale without a country the result ends in a bare
     * underscore, as in en_.
     */
    public static String getLocaleString() {
        return getLanguage() + "_" + getCountry();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Reports whether at least one activity matches under MATCH_DEFAULT_ONLY, the filter that
     * matches what an implicit startActivity would pick. Null arguments, or any exception from the
     * package manager, count as not resolvable.
     */
    public static boolean canResolveIntent(final Context context, final Intent intent) {
        boolean canResolve = false;

        if (context != null && intent != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list != null && ! list.isEmpty()) {
                    canResolve = true;
                }
            } catch (Throwable t) {
                canResolve = false;
            }
        }

        return canResolve;
    }

    /**
     * Returns true only when startActivity returned normally; a missing target or a security
     * refusal yields false, while any other exception still propagates. The caller's intent is
     * changed in place by adding FLAG_ACTIVITY_NO_USER_ACTION.
     */
    public static boolean startActivitySafely(final Context context, final Intent intent) {
        boolean success = false;
        if (context != null && intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent);
                success = true;
            } catch (ActivityNotFoundException e) {
                success = false;
            } catch (SecurityException e) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Same contract as startActivitySafely, with the result delivered back to the activity under
     * requestCode.
     */
    public static boolean startActivityForResultSafely(final Activity activity, final Intent intent, final int requestCode) {
        boolean success = false;
        if (activity != null && intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                activity.startActivityForResult(intent, requestCode);
                success = true;
            }  catch (ActivityNotFoundException e) {
                success = false;
            } catch (SecurityException e) {
                success = false;
            }
        }

        return success;
    }

    private static WindowManager getWindowManager(final Context context) {
        return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Any failure, for example a view that is not attached to the window manager, is swallowed and
     * reported only as false.
     */
    public static boolean updateViewLayout(final Context context, final View view, final ViewGroup.LayoutParams params) {
        boolean success = false;
        if (context != null && view != null && params != null) {
            try {
                getWindowManager(context).updateViewLayout(view, params);
                success = true;
            } catch (Throwable t) {
            }
        }
        return success;
    }

    /**
     * Receives the outcome of addView or removeView, called on the main thread after the window
     * manager call has returned or thrown.
     */
    public static interface ViewCallback {
        public void onSuccess();
        public void onFailure();
    }

    /**
     * Window changes are made on the main thread. Called from it, the view is added at once.
     * Otherwise the work is posted to the main looper, so the method returns before the view is
     * added and the callback arrives later.
     */
    public static void addView(final View view, final WindowManager.LayoutParams params, final ViewCallback callback) {
        if (isMainThread()) {
            addViewNow(view, params, callback);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    addViewNow(view, params, callback);
                }
            });
        }
    }

    private static void addViewNow(final View view, final WindowManager.LayoutParams params, final ViewCallback callback) {
        try {
            // Always goes through the application instance's window manager, whatever thread or
            // context the caller had.
            getWindowManager(MainApplication.getInstance()).addView(view, params);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Throwable e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public static void removeView(final View view, final ViewCallback callback) {
        if (isMainThread()) {
            removeViewNow(view, callback);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeViewNow(view, callback);
                }
            });
        }
    }

    private static void removeViewNow(final View view, final ViewCallback callback) {
        try {
            // removeViewImmediate detaches the view synchronously, so it is already gone when
            // onSuccess runs.
            getWindowManager(MainApplication.getInstance()).removeViewImmediate(view);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Throwable e) {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    private static int getAccessibilityMinSdk() {
        return Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Null means not yet computed; see isAccessibilityAvailable.
     */
    private static Boolean accessibilityCache = null;

    /**
     * Prefers the framework's config_showNavigationBar boolean resource. When the id lookup
     * returns 0, meaning not found, the device is assumed to have an on-screen bar only if it
     * reports neither a back nor a home hardware key.
     */
    public static boolean hasNavigationBar(final Context context) {
        boolean result;

        Resources resources = context.getResources();

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            result = resources.getBoolean(id);
        } else {
            // Check for keys.
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

            result = ! hasBackKey && ! hasHomeKey;
        }

        return result;
    }

    /**
     * Returns null rather than an intent that no activity would accept, so callers can test the
     * result directly.
     */
    public static Intent getAccessibilitySettingsIntent(final Context context) {
        Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        boolean resolved = canResolveIntent(context, settingsIntent);
        if (! resolved) {
            settingsIntent = null;
        }

        return settingsIntent;
    }

    /**
     * Computed once per process. The result is false when the device has a navigation bar, when
     * the SDK is below Jelly Bean MR2, or when no accessibility settings screen resolves;
     * otherwise it is true. Because the value is cached, later calls ignore the context passed in.
     */
    public static boolean isAccessibilityAvailable(final Context context) {
        if (accessibilityCache == null) {
            if (hasNavigationBar(context)) {
                accessibilityCache = false;
            } else if (getSdkVersion() < getAccessibilityMinSdk()) {
                accessibilityCache = false;
            } else {
                Intent settingsIntent = getAccessibilitySettingsIntent(context);
                if (settingsIntent == null) {
                    accessibilityCache = false;
                } else {
                    accessibilityCache = true;
                }
            }
        }

        return accessibilityCache;
    }

    /**
     * Looks for this app's LockWindowAccessibilityService among the colon-separated entries of the
     * setting, each compared exactly and case-sensitively against package/ClassName; a null or
     * empty setting gives false.
     */
    public static boolean isAccessibilityServiceEnabled(final Context context) {
        boolean available = false;
        String enabledServices = getEnabledAccessibilityServices(context);
        if (! TextUtils.isEmpty(enabledServices)) {
            TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
            colonSplitter.setString(enabledServices);

            String theService = context.getPackageName() + "/" + LockWindowAccessibilityService.class.getName();
            while (colonSplitter.hasNext()) {
                String componentName = colonSplitter.next();
                if (theService.equals(componentName)) {
                    available = true;
                    break;
                }
            }
        }
        return available;
    }

    public static String getEnabledAccessibilityServices(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    /**
     * Only when the settings screen actually opened does it also start MainService with the given
     * action. Failing that, DialogActivity is launched with a fixed action when the VendorUtils
     * manufacturer check passes; on other devices nothing happens.
     */
    public static void startAccessibilityService(final Context context, final String action) {
        if (startActivitySafely(context, getAccessibilitySettingsIntent(context))) {
            context.startService(new Intent(action, null, context, MainService.class));
        } else if (VendorUtils.isHuawei()) {
            Intent intent = new Intent("ACTION_UNLAUNCHABLE_ACCESSIBILITY_PERMISSION_SETTING_PAGE", null, context, DialogActivity.class);
            startActivitySafely(context, intent);
        }
    }

    /**
     * Null until isUsageAccessAvailable first runs.
     */
    private static Boolean usageAccessCache = null;

    private static int getUsageMinSdk() {
        return Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Tries three targets in order: the public usage-access settings action, then the settings
     * app's usage-access activity by component name, then its security settings activity. The
     * first that resolves is returned, or null if none does.
     */
    public static Intent getUsageAccessIntent(final Context context) {
        Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        boolean resolved = canResolveIntent(context, settingsIntent);
        if (! resolved) {
            // Fall back to the settings activities addressed directly.
            settingsIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            settingsIntent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$UsageAccessSettingsActivity"));
            resolved = canResolveIntent(context, settingsIntent);
            if (!resolved) {
                settingsIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                settingsIntent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$SecuritySettingsActivity"));
                resolved = canResolveIntent(context, settingsIntent);
                if (!resolved) {
                    settingsIntent = null;
                }
            }
        }

        return settingsIntent;
    }

    /**
     * Cached like the accessibility check: false below Lollipop or when getUsageAccessIntent finds
     * no screen, true otherwise. It reports whether a screen for granting access exists, not
     * whether access is granted; hasUsageStats probes the data instead.
     */
    public static boolean isUsageAccessAvailable(final Context context) {
        if (usageAccessCache == null) {
            if (getSdkVersion() < getUsageMinSdk()) {
                usageAccessCache = false;
            } else {
                Intent settingsIntent = getUsageAccessIntent(context);
                if (settingsIntent == null) {
                    usageAccessCache = false;
                } else {
                    usageAccessCache = true;
                }
            }
        }

        return usageAccessCache;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageStats(final Context context) {
        boolean hasUsageStats = false;
        try {
            long time = System.currentTimeMillis();
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // Queries daily buckets over the last hour, 3,600,000 ms; a non-empty list counts as
            // readable, while a null or empty list, or any thrown error, counts as not.
            List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000*60*60, time);
            if (statsList != null && !statsList.isEmpty()) {
                hasUsageStats = true;
            }
        } catch (Throwable t) {
            CrashReporter.report("WINDOW", t);
            hasUsageStats = false;
        }
        return hasUsageStats;
    }

    public static void startUsageService(final Context context, final String action) {
        // Unlike startAccessibilityService, this method shows the DialogActivity fallback on every
        // device whenever no usage-access screen could be opened.
        if (startActivitySafely(context, getUsageAccessIntent(context))) {
            context.startService(new Intent(action, null, context, MainService.class));
        } else {
            Intent intent = new Intent("ACTION_UNLAUNCHABLE_APP_USAGE_STATS_PERMISSION_SETTING_PAGE", null, context, DialogActivity.class);
            startActivitySafely(context, intent);
        }
    }

    /**
     * Snapshot of the SDK level and of whether drawing overlays over other apps is allowed, filled
     * by getDeviceInfo.
     */
    public static class DeviceInfo {
        public int sdkVersion;
        public boolean overlayAllowed;
    }

    public static DeviceInfo getDeviceInfo(final Context context) {
        DeviceInfo info = new DeviceInfo();
        info.sdkVersion = getSdkVersion();

        // From Marshmallow the public canDrawOverlays check is used. On KitKat through Lollipop
        // MR1, the hidden AppOpsManager.checkOp is called by reflection. Below KitKat, overlays
        // are assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                info.overlayAllowed = true;
            } else {
                info.overlayAllowed = false;
            }
        } else if (info.sdkVersion >= Build.VERSION_CODES.KITKAT) {

            // mode starts at 0, the allowed value, so if the reflective call throws, the
            // permission is reported as allowed rather than denied.
            int mode = 0;
            try {
                AppOpsManager manager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
                // 24 is the system alert window operation
                Method m = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
                mode = (Integer) m.invoke(manager, 24, Binder.getCallingUid(), "com.galveren.sloth");
            } catch (Throwable t) {
                CrashReporter.report("WINDOW", t);
            }

            if (mode == 0) {
                info.overlayAllowed = true;
            } else {
                info.overlayAllowed = false;
            }
        } else {
            info.overlayAllowed = true;
        }

        return info;
    }

    /**
     * The real size includes areas such as the navigation bar that getSize leaves out; before
     * Jelly Bean MR1 getRealSize does not exist, so the app-usable size is returned instead.
     */
    public static Point getRealScreenSize(final Context context) {
        WindowManager windowManager = getWindowManager(context);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size;
    }

    /**
     * The size available to the app's windows, which excludes system decorations such as the
     * navigation bar, unlike getRealScreenSize.
     */
    public static Point getScreenSize(final Context context) {
        WindowManager windowManager = getWindowManager(context);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
}
