/*
 * Creates and opens the local SQLite database holding one table. The table links feed event ids to
 * provider event ids and keeps a version and a read flag that the sync uses.
 */
package com.mirevan.android.calendarSync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CalendarSyncDatabaseHelper extends SQLiteOpenHelper {

    private final String LOG_TAG = CalendarSyncDatabaseHelper.class.getSimpleName();

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Rearden.db";

    public static final String TABLE_EVENT_EXTENDED_PROPERTIES = "eventExtendedProperties";
    /**
     * _id is the table's own key; lookups go by feedEventId or deviceEventId, and neither of these
     * is unique.
     */
    private final String CREATE_TABLE_EVENT_EXTENDED_PROPERTIES = "CREATE TABLE IF NOT EXISTS "
            + TABLE_EVENT_EXTENDED_PROPERTIES
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "deviceEventId INTEGER,"
            + "feedEventId STRING,"
            + "read INTEGER,"
            + "version INTEGER"
            + ");";

    public CalendarSyncDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_EVENT_EXTENDED_PROPERTIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Any version change drops all stored mappings, so the next sync treats every feed event
        // as new.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_EXTENDED_PROPERTIES);
        onCreate(db);
    }

}
