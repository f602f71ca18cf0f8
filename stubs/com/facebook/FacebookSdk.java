/* Stand-in for the Facebook SDK's FacebookSdk: isInitialized() tells whether sdkInitialize(Context) has run. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * Only keeps the application context and logs, unlike the real SDK, which also sets itself up
     * from the app's manifest.
     */
    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            Log.i("FacebookSdk", "SDK initialised for " + applicationContext.getPackageName());
        }
    }
}
