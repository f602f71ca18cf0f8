/*
 * Captures the install referrer broadcast and stores its raw string plus the five utm_ parameters
 * in preferences. onReceive only reads the extra and hands it to a new thread, so decoding and
 * preference writes happen off the broadcast thread. A null intent or a missing extra becomes an
 * empty referrer.
 */
package com.galveren.sloth.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galveren.sloth.AppRegistry;
import com.galveren.sloth.CrashReporter;
import com.galveren.sloth.preference.PreferenceStore;

import java.net.URLDecoder;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer;
        if (intent != null) {
            referrer = intent.getStringExtra("referrer");
        } else {
            referrer = "";
        }
        new ReferrerParser(referrer).start();
    }

    private static class ReferrerParser extends Thread {
        private String referrer;
        private PreferenceStore preferences;

        public ReferrerParser(String referrer) {
            // Normalizes null to an empty string, so neither the decode nor the stored referrer
            // sees null.
            this.referrer = (TextUtils.isEmpty(referrer)) ? "" : referrer;
            this.preferences = AppRegistry.getInstance().getPreferences();
        }

        @Override
        public void run() {
            String campaign = "", source = "", medium = "", term = "", content = "";

            try {
                // The referrer is URL-decoded and prefixed with "?" so Uri parses it as a query
                // string; for example, "utm_source%3Dx%26utm_medium%3Dy" decodes to
                // utm_source=x&utm_medium=y.
                Uri uri = Uri.parse("?" + URLDecoder.decode(referrer, "UTF-8"));
                campaign = uri.getQueryParameter("utm_campaign");
                source = uri.getQueryParameter("utm_source");
                medium = uri.getQueryParameter("utm_medium");
                term = uri.getQueryParameter("utm_term");
                content = uri.getQueryParameter("utm_content");
            } catch (UnsupportedOperationException e) {
            } catch (NullPointerException e) {
            } catch (Throwable e) {
                CrashReporter.report("COMMONS", e);
                content = "";
            }
            // Absent parameters come back null and are stored as empty strings instead.
            campaign = (campaign == null) ? "" : campaign;
            source = (source == null) ? "" : source;
            medium = (medium == null) ? "" : medium;
            term = (term == null) ? "" : term;
            content = (content == null) ? "" : content;

            preferences.setCampaignReferrer(referrer);
            preferences.setCampaignCampaign(campaign);
            preferences.setCampaignSource(source);
            preferences.setCampaignMedium(medium);
            preferences.setCampaignTerm(term);
            preferences.setCampaignContent(content);
        }
    }
}
