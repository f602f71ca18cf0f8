/*
 * Forwards a throwable to Firebase crash reporting, wrapped in HolmesLog, when it is non-null, has
 * a non-empty message and is not one of the four listed SQLite exception types. Anything else,
 * including a throwable with a null message, is dropped silently.
 */
package com.galveren.sloth;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;

import com.google.firebase.crash.FirebaseCrash;

public class CrashReporter {

    public static void report(final String category, final Throwable t) {

        if (t != null &&
                ! TextUtils.isEmpty(t.getMessage())) {
            if (! (t instanceof SQLiteDiskIOException) &&
                    ! (t instanceof SQLiteCantOpenDatabaseException) &&
                    ! (t instanceof SQLiteFullException) &&
                    ! (t instanceof SQLiteDatabaseCorruptException)) {
                FirebaseCrash.report(new HolmesLog(t));
            }
        }
    }
}
