/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which no registry
 * serves: calendars, events and reminders kept in SQLite, with the columns the app's calendar sync
 * uses. Like the device's, it refuses callers that lack READ_CALENDAR or WRITE_CALENDAR. The host
 * (the start, the tests) registers it.
 */
package com.android.providers.calendar;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends ContentProvider {
	private static final List<String> TABLES = Arrays.asList("calendars", "events", "reminders");

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " calendar_displayName TEXT, ownerAccount TEXT, sync_events INTEGER)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
						+ " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
						+ " eventTimezone TEXT, allDay INTEGER, hasAlarm INTEGER)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " minutes INTEGER, method INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		enforce(Manifest.permission.READ_CALENDAR);
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		enforce(Manifest.permission.WRITE_CALENDAR);
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		enforce(Manifest.permission.WRITE_CALENDAR);
		if (uri.getPathSegments().size() > 1) {
			selection = "_id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		enforce(Manifest.permission.WRITE_CALENDAR);
		// Deletes by selection only and ignores an id at the end of the URI, unlike update here;
		// the platform provider deletes the row that such a URI names.
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, whereas the platform calendar provider reports a MIME type
		// for its content URIs.
		return null;
	}

	private static String table(Uri uri) {
		String table = uri.getPathSegments().get(0);
		if (!TABLES.contains(table)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return table;
	}

	private void enforce(String permission) {
		if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission Denial: requires " + permission);
		}
	}
}
