/*
 * Builds a notification event from the JSON string stored under the event key of the remote
 * config. It returns null when that string is empty, when the JSON fails to parse, or when title,
 * subtitle or link is missing or empty. Colours are optional and stay null when absent.
 */
package com.galveren.sloth;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEvent {

    public String title;
    public String titleColor;
    public String subtitle;
    public String subtitleColor;
    public String link;
    public boolean openInSystemBrowser;

    public static NotificationEvent load() {
        NotificationEvent event = null;

        String json = AppRegistry.getInstance().getRemoteConfig().getString("event");
        if (! TextUtils.isEmpty(json)) {
            try {
                JSONObject root = new JSONObject(json);

                String title = root.optString("title");
                String titleColor = root.optString("title_color");
                String subtitle = root.optString("subtitle");
                String subtitleColor = root.optString("subtitle_color");
                String link = root.optString("link");
                String openIn = root.optString("browser");

                if (! TextUtils.isEmpty(title) &&
                        ! TextUtils.isEmpty(subtitle) &&
                        ! TextUtils.isEmpty(link)) {

                    event = new NotificationEvent();
                    event.title = title;
                    event.subtitle = subtitle;
                    event.link = link;
                    // Only the exact value system turns this on; any other value, including a
                    // missing one that optString turns into an empty string, leaves it false.
                    event.openInSystemBrowser = TextUtils.equals("system", openIn);

                    if (! TextUtils.isEmpty(titleColor)) {
                        event.titleColor = titleColor;
                    }

                    if (! TextUtils.isEmpty(subtitleColor)) {
                        event.subtitleColor = subtitleColor;
                    }
                }
            } catch (JSONException e) {
                CrashReporter.report("COMMONS", e);
            }
        }

        return event;
    }
}
