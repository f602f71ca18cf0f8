package com.galveren.sloth;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host here: run with `mvn -q test -Dtest=AppStart`. It starts the app as
 * the launcher does, on a phone that has granted the overlay permission and has the Play Store's
 * billing service (the stand-in), runs it until it settles, and writes target/main-screen.png and
 * a PNG of each window that opened over other apps (the floating button).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone().installBillingService();
        MainActivity main = phone.launch();
        System.out.println("Started " + main + "; wrote " + phone.screenshot(main.getWindow().getDecorView(), "main-screen"));
        int n = 0;
        for (View window : phone.windows()) {
            System.out.println("Window " + window.getClass().getSimpleName() + "; wrote "
                    + phone.screenshot(window, "window-" + (++n) + "-" + window.getClass().getSimpleName()));
        }
    }
}
