/*
 * Builds an intent that opens a settings screen for this app, chosen by device vendor. Samsung
 * devices get an app-ops details screen, Huawei devices get a system manager activity, and all
 * others get the standard application details page. Every branch sets NEW_TASK and CLEAR_TASK, so
 * the intent can be started from a non-activity context. The result is wrapped in an IntentHolder
 * whose intent field every branch sets.
 */
package com.galveren.sloth.lockwindow;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.galveren.sloth.MainApplication;
import com.galveren.sloth.VendorUtils;

public class SettingsIntentFactory {

    public static IntentHolder createSettingsIntent() {
        IntentHolder result = new IntentHolder();

        if (VendorUtils.isSamsung()) {
            result.intent = new Intent();
            result.intent.setClassName("com.android.settings", "com.android.settings.Settings$AppOpsDetailsActivity");
            // This branch uses a fixed package name, while the default branch uses the running
            // app's package name.
            result.intent.setData(Uri.parse("package:com.galveren.sloth"));
            result.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (VendorUtils.isHuawei()) {
            result.intent = new Intent();
            // Unlike the other branches, this intent carries no package data.
            result.intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
            result.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            result.intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            result.intent.setData(Uri.parse("package:" + MainApplication.getInstance().getPackageName()));
            result.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        return result;
    }

    public static class IntentHolder {
        public Intent intent;
    }

}
