/*
 * Reports that a permission was enabled: setPermission picks which one, and track sends an event
 * hit to the Google Analytics tracker, which skips it while permission is null.
 */
package com.galveren.sloth.tracking.event;

import android.content.Context;

import com.galveren.sloth.AppRegistry;

public class PermissionEvent {
    public Permission permission;

    public PermissionEvent setPermission(Permission p) {
        permission = p;
        return this;
    }

    public void track(Context context) {
        AppRegistry.getInstance().getGoogleAnalyticsTracker().trackPermission(context, this);
    }

    public enum Permission {
        ACCESSIBILITY("accessibility"),
        APP_USAGE("app_usage");

        public String value;

        Permission(String v) {
            value = v;
        }
    }
}
