/*
 * Stores typed preferences as strings in a "preference" table with key and value columns, through
 * the shared DatabaseHelper. putString is the single write path and readRawValue the single read
 * path; every typed getter and setter converts through String.valueOf and the matching parse
 * method. Named accessors on top fix the keys and defaults for lock counters, first-run values,
 * icon position, campaign fields and remote-message data. Database errors are reported, and then a
 * write does nothing and a read falls back to the default.
 */
package com.galveren.sloth.preference;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galveren.sloth.CrashReporter;
import com.galveren.sloth.MainApplication;
import com.galveren.sloth.SystemUtils;
import com.galveren.sloth.database.DatabaseHelper;

public class PreferenceStore {

    private static final String LOCK_SCREEN_AND_BUTTON = "lockScreenAndButton";
    private static final String LOCK_SCREEN = "lockScreen";
    private static final String LOCK_BUTTON = "lockButton";
    private static final String INSTALLED_VERSION_CODE = "installedVersionCode";
    private static final String FIRST_LAUNCH_TIME = "firstLaunchTime";
    private static final String STANDBY_ICON_PROPORTION_X = "standbyIconProportionX";
    private static final String STANDBY_ICON_PROPORTION_Y = "standbyIconProportionY";
    private static final String CAMPAIGN_REFERRER = "campaignReferrer";
    private static final String CAMPAIGN_CAMPAIGN = "campaignCampaign";
    private static final String CAMPAIGN_SOURCE = "campaignSource";
    private static final String CAMPAIGN_MEDIUM = "campaignMedium";
    private static final String CAMPAIGN_TERM = "campaignTerm";
    private static final String CAMPAIGN_CONTENT = "campaignContent";
    private static final String LAST_REMOTE_MESSAGE_ID = "lastRemoteMessageId";
    private static final String REMOTE_MESSAGE_TOKEN = "remoteMessageToken";

    private Context context = MainApplication.getInstance();

    /**
     * Per-instance lock, so it orders only the writes made through the same PreferenceStore
     * object.
     */
    private final Object LOCK = new Object();

    public void putString(String key, String value) {
        synchronized (LOCK) {
            try {
                SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
                if (null != db) {
                    // Inserts when no row has the key and updates it otherwise; the lock keeps two
                    // writers from both seeing zero rows and inserting the same key twice.
                    if (DatabaseUtils.queryNumEntries(db, "preference", "key=?", new String[]{key}) == 0) {
                        ContentValues values = new ContentValues();
                        values.put("key", key);
                        values.put("value", value);
                        db.insert("preference", null, values);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("value", value);
                        db.update("preference", values, "key=?", new String[]{key});
                    }
                }
            } catch (Exception e) {
                CrashReporter.report("PREFERENCE", e);
            }
        }
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void putFloat(String key, float value) {
        putString(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    private String readRawValue(String key) {
        Cursor cursor = null;
        String value = null;
        try {
            // Reads are not taken under LOCK; a missing row, a missing database or an error all
            // give null, which the getters turn into their default.
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
            if (null != db) {
                cursor = db.query("preference", new String[]{"value"}, "key=?", new String[]{key}, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    value = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            CrashReporter.report("PREFERENCE", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    public String getString(String key, String defaultValue) {
        String value = readRawValue(key);
        return value != null ? value : defaultValue;
    }

    /**
     * parseBoolean gives true only for "true" in any letter case, so any other stored text reads
     * as false.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
    }

    public float getFloat(String key, float defaultValue) {
        return Float.parseFloat(getString(key, String.valueOf(defaultValue)));
    }

    /**
     * The default goes through the same parse as a stored value; stored text that is not an
     * integer makes parseInt throw NumberFormatException, which is not caught here.
     */
    public int getInt(String key, int defaultValue) {
        return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
    }

    public long getLongOrDefault(String key, long defaultValue) {
        return Long.parseLong(getString(key, String.valueOf(defaultValue)));
    }

    public long getLong(final String key) {
        return getLongOrDefault(key, 0);
    }

    public void setLong(String key, long value) {
        putLong(key, value);
    }

    /**
     * A missing key reads as 0, so the first call stores and returns 1.
     */
    public long incrementLong(String key) {
        long counter = getLong(key) + 1;
        setLong(key, counter);
        return counter;
    }

    /**
     * Each missing key adds 0, and a null array gives 0.
     */
    private long sumLongs(String... keys) {
        int count = 0;
        if (null != keys) {
            for (String key : keys) {
                count += getLong(key);
            }
        }
        return count;
    }

    /**
     * Adds up three separate lock counters, for example 2 + 3 + 0 = 5 when the button counter was
     * never written.
     */
    public long getLockScreenCounter() {
        return sumLongs(LOCK_SCREEN_AND_BUTTON, LOCK_SCREEN, LOCK_BUTTON);
    }

    public long getLongOrNegative(String key) {
        return getLongOrDefault(key, -1);
    }

    public long putLongAndGet(String key, long value) {
        putLong(key, value);
        return value;
    }

    public boolean getBooleanOr(String key, boolean def) {
        return getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public int getInstalledVersionCode() {
        return getInt(INSTALLED_VERSION_CODE, -1);
    }

    public void saveInstalledVersionCode() {
        // -1 marks "never stored", so the first version code written is kept on later launches.
        if (getInstalledVersionCode() == -1) {
            putInt(INSTALLED_VERSION_CODE, SystemUtils.getVersionCode());
        }
    }

    public void recordFirstLaunchTime() {
        // Records the time only once; later calls find a value other than -1 and leave it
        // unchanged.
        if (getLongOrNegative(FIRST_LAUNCH_TIME) == -1) {
            putLongAndGet(FIRST_LAUNCH_TIME, System.currentTimeMillis());
        }
    }

    /**
     * Writes the first-run values: both main-screen switches on, both guide bubbles still to show,
     * and the first launch time.
     */
    public void initDefaults() {
        putBoolean("switchAccessibility", true);
        putBoolean("switchAppUsage", true);
        putBoolean("showGuideBubbleLock", true);
        putBoolean("showGuideBubbleUnlock", true);
        recordFirstLaunchTime();
    }

    public void setStandbyIconProportionX(float proportion) {
        putFloat(STANDBY_ICON_PROPORTION_X, proportion);
    }

    public float getStandbyIconProportionX(float def) {
        return getFloat(STANDBY_ICON_PROPORTION_X, def);
    }

    public void setStandbyIconProportionY(float proportion) {
        putFloat(STANDBY_ICON_PROPORTION_Y, proportion);
    }

    public float getStandbyIconProportionY(float def) {
        return getFloat(STANDBY_ICON_PROPORTION_Y, def);
    }

    public void setCampaignReferrer(String referrer) {
        putString(CAMPAIGN_REFERRER, referrer);
    }

    public void setCampaignCampaign(String campaign) {
        putString(CAMPAIGN_CAMPAIGN, campaign);
    }

    public void setCampaignSource(String source) {
        putString(CAMPAIGN_SOURCE, source);
    }

    public void setCampaignMedium(String medium) {
        putString(CAMPAIGN_MEDIUM, medium);
    }

    public void setCampaignTerm(String term) {
        putString(CAMPAIGN_TERM, term);
    }

    public void setCampaignContent(String content) {
        putString(CAMPAIGN_CONTENT, content);
    }

    public void setLastRemoteMessageId(String id) {
        putString(LAST_REMOTE_MESSAGE_ID, id);
    }

    /**
     * "-1" is returned when no message id has been stored.
     */
    public String getLastRemoteMessageId() {
        return getString(LAST_REMOTE_MESSAGE_ID, "-1");
    }

    public void setRemoteMessageToken(String token) {
        putString(REMOTE_MESSAGE_TOKEN, token);
    }

    /**
     * An empty string, not null, means no token has been stored.
     */
    public String getRemoteMessageToken() {
        return getString(REMOTE_MESSAGE_TOKEN, "");
    }
}
