/*
 * Binds the sync base class to a calendar provider addressed by literal column names, with the
 * content authority and the calendar id column chosen by SDK level. It fills the shared static
 * maps, builds URIs by name and lists selected calendars as JSON in the same shape as the
 * CalendarContract subclass.
 */
package com.mirevan.android.calendarSync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldCalendarSyncAPI extends CalendarSyncAPI {

    /**
     * The authority is looked up by the key that getMapKeyBasedOnSdk returns.
     */
    private static final Map<String, String> CALENDAR_AUTHORITY_MAP = new HashMap<String, String>();
    static{
        CALENDAR_AUTHORITY_MAP.put("new", "com.android.calendar");
        CALENDAR_AUTHORITY_MAP.put("old", "calendar");
    }

    public OldCalendarSyncAPI(Context context) {
        super(context);
        initColumnMaps();
    }

    /**
     * Puts no timezone entry, so addEventsToCalendar skips the timezone column unless another
     * subclass has already filled that key in the shared map.
     */
    private void initColumnMaps() {
        EVENT_COLUMN_MAP.put(KEY_TITLE, "title");
        EVENT_COLUMN_MAP.put(KEY_HASALARM, "hasAlarm");
        EVENT_COLUMN_MAP.put(KEY_DESCRIPTION, "description");
        EVENT_COLUMN_MAP.put(KEY_EVENT_LOCATION, "eventLocation");
        EVENT_COLUMN_MAP.put(KEY_DT_START, "dtstart");
        EVENT_COLUMN_MAP.put(KEY_DT_END, "dtend");
        EVENT_COLUMN_MAP.put(KEY_ALL_DAY, "allDay");

        ALARM_COLUMN_MAP.put(KEY_MINUTES, "minutes");
        ALARM_COLUMN_MAP.put(KEY_METHOD, "method");
        ALARM_COLUMN_MAP.put(KEY_EVENT_ID, "event_id");

        CALENDAR_COLUMN_MAP.put(KEY_CALENDAR_ID, getCalendarIDValueBasedOnSdk());
        CALENDAR_COLUMN_MAP.put(KEY_NAME, "name");
        CALENDAR_COLUMN_MAP.put(KEY_DISPLAY_NAME, "displayName");
        CALENDAR_COLUMN_MAP.put(KEY_SYNC_ACCOUNT, "_sync_account");
    }

    private String getCalendarIDValueBasedOnSdk(){
        // At SDK level FROYO or above the column is calendar_id; below it, Calendars._id.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? "calendar_id" : "Calendars._id";
    }

    private String getMapKeyBasedOnSdk(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? "new" : "old";
    }

    public Uri getUri(String requestedUri){
        // requestedUri is appended after the SDK-chosen authority, and any name is accepted, so
        // getUri("events") addresses the events table of whichever authority applies.
        return Uri.parse(String.format("content://%s/" + requestedUri, CALENDAR_AUTHORITY_MAP.get(getMapKeyBasedOnSdk())));
    }

    @Override
    public Uri getCalendarsUri() {
        return getUri("calendars");
    }

    @Override
    public Uri getEventsUri() {
        return getUri("events");
    }

    @Override
    public Uri getRemindersUri() {
        return getUri("reminders");
    }

    private Cursor getAvailableCalendarList(){
        String[] projection = new String[] {
                "_id",
                CALENDAR_COLUMN_MAP.get(KEY_DISPLAY_NAME),
                CALENDAR_COLUMN_MAP.get(KEY_SYNC_ACCOUNT)
        };

        // Only rows whose selected column is 1 are listed.
        return getContentResolver().query(getCalendarsUri(), projection, "selected=1", null, null);
    }

    /**
     * Same result shape and edge cases as the CalendarContract subclass: null for no rows, the
     * object built so far after a JSONException, and the cursor always closed.
     */
    public JSONObject getAvailableCalendars(){
        JSONObject j = new JSONObject();
        Cursor c = getAvailableCalendarList();
        try{
            JSONArray cArray;
            int iName, iID, iSource;
            if (c.moveToFirst()) {
                cArray = new JSONArray();
                // Column indexes are looked up by the same names the projection used, including
                // the literal _id.
                iName = c.getColumnIndex(CALENDAR_COLUMN_MAP.get(KEY_DISPLAY_NAME));
                iID = c.getColumnIndex("_id");
                iSource = c.getColumnIndex(CALENDAR_COLUMN_MAP.get(KEY_SYNC_ACCOUNT));
                do {
                    String name = c.getString(iName);
                    String id = c.getString(iID);
                    String source = c.getString(iSource);
                    cArray.put(new CalendarItem(name, id, source).getJSONObject());
                } while (c.moveToNext());

                j.put("calendars", cArray);
                return j;
            }
        }
        catch (JSONException e){
            Log.e(LOG_TAG, "JSON Exception: " + e.toString());
            return j;
        }
        finally {
            c.close();
        }

        return null;
    }
}
