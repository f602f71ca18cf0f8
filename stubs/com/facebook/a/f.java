/* Stand-in for the Facebook SDK's AppEventsLogger (short name f): a(Application) records app activation in Logcat. */
package com.facebook.a;

import android.app.Application;
import android.util.Log;

import com.facebook.i;

public final class f {
    private f() {
    }

    public static void a(Application application) {
        if (!i.a()) {
            throw new IllegalStateException("The Facebook SDK has not been initialized.");
        }
        Log.i("AppEventsLogger", "App activated: " + application.getPackageName());
    }
}
