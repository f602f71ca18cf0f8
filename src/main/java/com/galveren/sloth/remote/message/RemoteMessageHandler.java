package com.galveren.sloth.remote.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.CrashReporter;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.WebViewActivity;
import com.galveren.sloth.notification.NotifyHelper;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessageHandler {

    /**
     * The single instance is built the first time getInstance touches this holder class, and the
     * JVM's class initialisation makes that thread-safe.
     */
    private static class InstanceHolder {
        private static final RemoteMessageHandler instance = new RemoteMessageHandler();
    }
    
    public static RemoteMessageHandler getInstance() {
        return InstanceHolder.instance;
    }
    
    private RemoteMessageHandler() {
    }
    
    public boolean handleBundle(Context context, Bundle extras) {
        boolean handled = false;
        if (context != null && extras != null) {
            // Both keys are required. Each extra is copied with getString, so a value that isn't a
            // String is stored as null.
            if (extras.containsKey("id")&& extras.containsKey("action")) {
                Map<String, String> data = new HashMap<String, String>();
                for (String key : extras.keySet()) {
                    String value = extras.getString(key);
                    data.put(key, value);
                }
                handled = show(context, data, false);
            }
        }
        
        return handled;
    }

    public boolean handleMessage(Context context, RemoteMessage remoteMessage) {
        return show(context, remoteMessage.getData(), true);
    }

    /**
     * Synchronized so that the new-id check and markShown run as one step when callers are
     * concurrent.
     */
    private synchronized boolean show(Context context, Map<String, String> data, boolean useNotification) {
        boolean shown = false;
        if (context != null && data != null) {
            String id = data.get("id");
            if (isNewMessage(id)) {
                // The id is stored before the action is checked, so a message with an empty or
                // non-link action is still used up and won't be shown later.
                markShown(id);
                String action =  data.get("action");
                if (!TextUtils.isEmpty(action)) {
                    String title = data.get("title");
                    String subtitle = data.get("subtitle");
                    
                    // Lowercasing is only for the scheme test; the original action string becomes
                    // the intent's data.
                    String actionLower = action.toLowerCase();
                    if (actionLower.startsWith("http://") || actionLower.startsWith("https://")) {
                        Intent activityIntent = new Intent("ACTION_REMOTE_MESSAGE_OPEN_LINK", Uri.parse(action),
                                context, WebViewActivity.class);
                        // The start may come from a context that is not an activity, which is why
                        // a new task is needed; clearing the task replaces any screens already in
                        // it.
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if (activityIntent != null) {
                            if (useNotification) {
                                // The message id doubles as the notification id. It already parsed
                                // in isNewMessage, so parseInt succeeds here.
                                NotifyHelper.notify(context,
                                        Integer.parseInt(id),
                                        title,
                                        subtitle,
                                        PendingIntent.getActivity(context, 0, activityIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT));
                            } else {
                                SystemUtils.startActivitySafely(context, activityIntent);
                            }
                        }
                        
                        shown = true;
                    }
                }
            }
        }
        
        return shown;
    }
    
    private synchronized void markShown(String messageId) {
        AppRegistry.getInstance().getPreferences().setLastRemoteMessageId(messageId);
    }
    
    // Message ids are 10-digit numbers; only ids greater than the last shown one are new.
    private boolean isNewMessage(String messageId) {
        boolean newMessage = false;
        int messageIdInt = -1;
        int lastMessageIdInt = -1;
        if (!TextUtils.isEmpty(messageId) && (messageId.length() == 10)) {
            try {
                messageIdInt = Integer.parseInt(messageId);
            } catch (NumberFormatException e) {
                CrashReporter.report("REMOTE_MESSAGE", e);
                return newMessage;
            }
            // The do/while(false) lets break skip the assignment. If the stored id doesn't parse,
            // lastMessageIdInt stays -1 and any parsed id of zero or more counts as new. Example:
            // with 1000000005 stored, an incoming 1000000007 is new and an incoming 1000000005 is
            // not.
            do {
                try {
                    lastMessageIdInt = Integer.parseInt(AppRegistry.getInstance().getPreferences().getLastRemoteMessageId());
                } catch (NumberFormatException e) {
                    break;
                }
            } while (false);
            newMessage = (messageIdInt > lastMessageIdInt);
        }
        return newMessage;
    }
}
