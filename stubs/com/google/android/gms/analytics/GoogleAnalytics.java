/*
 * Stand-in for Google Analytics (Play services): makes Trackers whose tracking id is read from a
 * res/xml file holding <string name="ga_trackingId">, and holds the process-wide dry-run flag.
 */
package com.google.android.gms.analytics;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    volatile boolean dryRun;

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * Only ga_trackingId is read from the XML. Google Analytics also applies the other tracker
     * settings such a file holds, such as sample rate and auto activity tracking.
     */
    public Tracker newTracker(int xmlResId) {
        String trackingId = null;
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(xmlResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(nameAttribute(parser))) {
                    trackingId = parser.nextText().trim();
                    break;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Could not read the tracker XML", e);
        } finally {
            parser.close();
        }
        return new Tracker(this, trackingId);
    }

    private static String nameAttribute(XmlPullParser parser) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("name".equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }
}
