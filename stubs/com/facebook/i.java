/* Stand-in for the Facebook SDK's FacebookSdk (short name i): a() tells whether it is initialised, a(Context) initialises it. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class i {
    private static volatile Context applicationContext;

    private i() {
    }

    public static boolean a() {
        return applicationContext != null;
    }

    public static synchronized void a(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            Log.i("FacebookSdk", "SDK initialised for " + applicationContext.getPackageName());
        }
    }
}
