package com.galveren.sloth.lockwindow;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.lockwindow.event.LockEvent;

public class LockWindowAccessibilityService extends AccessibilityService {

    private long lastKeyTime = -1;
    private int keyPressCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        if (!LockWindowState.getInstance().isFunctionVisible()) {
            return super.onKeyEvent(event);
        }

        // Don't trigger while the guide bubble is shown
        if (!LockWindowState.getInstance().isWindowActive(LockWindowState.WindowType.GUIDE_BUBBLE)
                && KeyEvent.ACTION_DOWN == event.getAction()) {
            long now = System.currentTimeMillis();
            // A press is counted by its down event alone, and only if it comes within one second
            // of the previous one; a slower press restarts the count at 0.
            if (now - lastKeyTime < 1000L) {
                keyPressCount++;
            } else {
                // reset
                keyPressCount = 0;
            }

            // The first press leaves the count at 0, so the seventh quick press in a row posts the
            // LockEvent.
            if (keyPressCount > 5) {
                keyPressCount = 0;
                // After firing, lastKeyTime -1 makes the next press start a new count.
                lastKeyTime = -1;
                AppRegistry.getInstance().getEventBus().post(new LockEvent());
            } else {
                lastKeyTime = now;
            }
        }
        return true;
    }

}
