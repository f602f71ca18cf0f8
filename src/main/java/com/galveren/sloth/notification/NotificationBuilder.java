/*
 * Collects notification fields through chained setters, and build() turns them into a
 * NotificationCompat notification with the app's icon colour and no visible timestamp. Priority
 * and visibility have no setters, so every notification built here uses default priority and
 * public visibility.
 */
package com.galveren.sloth.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.galveren.sloth.R;

/**
 * Helper class for building Notification.
 */
public class NotificationBuilder {
    // Context used to build the Notification object.
    private Context context;
    private int smallIconRes;
    /**
     * A value of -1 skips the large icon in build().
     */
    private int largeIconRes;
    private CharSequence title = "";
    private CharSequence text = "";
    private PendingIntent contentIntent = null;
    private boolean ongoing = false;
    private boolean autoCancel = false;
    private int priority = NotificationCompat.PRIORITY_DEFAULT;
    private int visibility = NotificationCompat.VISIBILITY_PUBLIC;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    // Set icons, texts and the content intent.
    public NotificationBuilder setContent(int smallIconRes, int largeIconRes,
                                          CharSequence title, CharSequence text, PendingIntent contentIntent) {
        this.smallIconRes = smallIconRes;
        this.largeIconRes = largeIconRes;
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
        return this;
    }

    // Set ongoing param.
    public NotificationBuilder setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
        return this;
    }

    // Set autoCancel param.
    public NotificationBuilder setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    // Build a Notification object with the params specified.
    public Notification build() {
        // The colour resource tints the small icon area, and setShowWhen(false) hides the
        // timestamp even when "when" is set below.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                .setColor(ContextCompat.getColor(context, R.color.notification_icon_color))
                .setSmallIcon(smallIconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setAutoCancel(autoCancel)
                .setPriority(priority)
                .setVisibility(visibility)
                .setShowWhen(false);

        // Priority extremes pin the sort timestamp, with maximum priority getting the latest
        // possible time and minimum getting zero; other priorities keep the default time.
        if (priority == NotificationCompat.PRIORITY_MAX) {
            b.setWhen(Long.MAX_VALUE);
        } else if (priority == NotificationCompat.PRIORITY_MIN) {
            b.setWhen(0);
        }

        if (largeIconRes != -1) {
            // The bitmap is decoded from resources again on every build.
            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconRes));
        }

        return b.build();
    }

}
