/* Stand-in for the Facebook SDK's AppEventsLogger: activateApp(Application) records app activation in Logcat. */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The Facebook SDK has not been initialized.");
        }
        Log.i("AppEventsLogger", "App activated: " + application.getPackageName());
    }
}
