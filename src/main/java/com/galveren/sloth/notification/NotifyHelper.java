/*
 * Static helpers for the app's notifications and toasts. The standby notification uses id 1, stays
 * ongoing, takes its text from which LockWindowState windows are visible, and sends an intent to
 * MainService when tapped; showing it again replaces it, and cancel removes it. notify posts
 * auto-cancelling alerts with sound and lights under ids the caller chooses. Toasts reuse one
 * cached custom-layout Toast whose text drops from 14dp to 12dp when it wraps past one line.
 */
package com.galveren.sloth.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galveren.sloth.CrashReporter;
import com.galveren.sloth.MainService;
import com.galveren.sloth.R;
import com.galveren.sloth.lockwindow.LockWindowState;

/**
 * Helper class for showing and canceling notifications.
 */
public class NotifyHelper {

    private static NotificationManagerCompat notificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    public static void showStandbyNotification(Context context) {
        // Shares id 1 with cancelStandbyNotification, so a notify call that also uses id 1 would
        // replace this notification.
        notificationManager(context).notify(1, buildStandbyNotification(context));
    }

    public static void cancelStandbyNotification(Context context) {
        notificationManager(context).cancel(1);
    }


    // Show a Notification.
    public static void notify(Context context, int id, String title, String text, PendingIntent intent) {
        Notification notification = new NotificationBuilder(context)
                .setContent(R.drawable.notification_icon_small, R.mipmap.ic_launcher,
                        title, text, intent)
                .setOngoing(false)
                .setAutoCancel(true)
                .build();
        // Defaults are set on the built object, adding sound and lights to an alert that the
        // builder left silent.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        notificationManager(context).notify(id, notification);
    }

    // foreground service notification
    public static Notification buildStandbyNotification(Context context) {
        LockWindowState lockWindowState = LockWindowState.getInstance();
        CharSequence content;
        // Checks run from most to least specific, so standby visible without the function window
        // gives the screen-locked text, and with nothing visible or active the generic text is
        // used.
        if (lockWindowState.isStandbyVisible() && lockWindowState.isFunctionVisible()) {
            content = context.getText(R.string.foreground_service_notificaion_content_screen_and_button_locked);
        } else if (lockWindowState.isFunctionVisible()) {
            content = context.getText(R.string.foreground_service_notificaion_content_button_locked);
        } else if (lockWindowState.isStandbyVisible()) {
            content = context.getText(R.string.foreground_service_notificaion_content_screen_locked);
        } else if (lockWindowState.isWindowActive(LockWindowState.WindowType.STANDBY)) {
            content = context.getText(R.string.foreground_service_notificaion_content_standby);
        } else {
            content = context.getText(R.string.main_notification_content);
        }

        // Request code 1 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so each
        // rebuilt notification carries a fresh tap intent.
        PendingIntent contentIntent = PendingIntent.getService(context, 1,
                new Intent("ACTION_WINDOW_STANDBY_INIT_NOTIFICATION", null, context, MainService.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        return new NotificationBuilder(context)
                .setContent(R.drawable.notification_icon_small, R.mipmap.ic_launcher, context.getText(R.string.app_name), content, contentIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
    }


    // Show toast message.
    public static void showToast(Context context, LockToastMessage message) {
        // Create toast if necessary.
        if (toast == null) {
            // The toast is built with the first caller's context and reused by every later call.
            toast = createToast(context);
        }
        // Show toast with message.
        displayToast(toast, context.getText(message.getMessageRes()), Toast.LENGTH_SHORT);
    }

    /**
     * One shared toast, so a new message rewrites the same view rather than stacking toasts.
     */
    private static Toast toast;
    private static Toast createToast(Context context) {
        Toast toastObj = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
        toastObj.setView(view);

        return toastObj;
    }

    private static void displayToast(Toast toast, CharSequence messageText, int duration) {
        TextView messageView = (TextView) toast.getView().findViewById(R.id.msg);
        // If the layout lacks the msg view, no text is set but the toast is still shown.
        if (null != messageView) {
            // Resets to 14dp each time, because an earlier long message may have left the cached
            // view at 12dp.
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            messageView.setText(messageText);

            // Posted so the line count is read after the new text is laid out, since it is not
            // measured yet at this point.
            messageView.post(new Runnable() {
                private TextView textView;
                // Returning this lets the anonymous Runnable take the view in the same expression
                // that posts it.
                public Runnable setTextView(TextView textView) {
                    this.textView = textView;
                    return this;
                }

                public void run() {
                    if(textView.getLineCount() > 1) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    }
                }
            }.setTextView(messageView));

        }
        toast.setDuration(duration);
        try {
            toast.show();
        } catch (Throwable e) {
            CrashReporter.report("COMMONS", e);
        }
    }

    /**
     * Maps each lock state to the string resource that showToast displays.
     */
    public enum LockToastMessage {
        SCREEN_AND_BUTTON_LOCKED(R.string.toast_screen_and_button_locked),
        SCREEN_LOCKED(R.string.toast_screen_locked),
        BUTTON_LOCKED(R.string.toast_button_locked),
        UNLOCKED(R.string.toast_unlocked);

        private int messageRes;

        LockToastMessage(int messageRes) {
            this.messageRes = messageRes;
        }

        public int getMessageRes() {
            return messageRes;
        }

    }


}
