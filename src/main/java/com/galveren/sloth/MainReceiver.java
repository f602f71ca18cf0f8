/*
 * Restores the standby notification after an app update or a device boot when the stored flag says
 * it was enabled. After a boot it also starts the standby window service if that window is not
 * active.
 */
package com.galveren.sloth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galveren.sloth.lockwindow.LockWindowState;
import com.galveren.sloth.notification.NotifyHelper;

public class MainReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // The flag defaults to false, so nothing is shown if MainActivity never enabled it.
            if (AppRegistry.getInstance().getPreferences()
                    .getBoolean("mainNotificationEnabled", false)) {
                NotifyHelper.showStandbyNotification(context);
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (AppRegistry.getInstance().getPreferences()
                    .getBoolean("mainNotificationEnabled", false)) {
                NotifyHelper.showStandbyNotification(context);

                // A boot also starts MainService with a boot-specific action; an app update only
                // restores the notification.
                if (!LockWindowState.getInstance().isWindowActive(LockWindowState.WindowType.STANDBY)) {
                    context.startService(new Intent("ACTION_WINDOW_STANDBY_INIT_BOOT", null,
                            context, MainService.class));
                }
            }
        }
    }
}
