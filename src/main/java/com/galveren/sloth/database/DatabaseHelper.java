/*
 * Opens the app's SQLite database and creates its single key/value preference table on first open.
 * getInstance hands out one shared helper per process, built from the first context passed in.
 */
package com.galveren.sloth.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;
    private static DatabaseHelper instance;

    public synchronized static DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context);
        return instance;
    }

    public DatabaseHelper(Context context) {
        super(context, "galveren.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both columns are untyped TEXT with no key constraint, so the table itself does not
        // prevent duplicate keys.
        db.execSQL("CREATE TABLE preference (key TEXT,value TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
