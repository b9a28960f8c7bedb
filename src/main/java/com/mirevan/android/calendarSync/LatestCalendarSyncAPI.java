/*
 * Binds the sync base class to the CalendarContract provider. It fills the shared column maps with
 * CalendarContract column names, returns the CalendarContract content URIs and lists calendars set
 * to sync events as JSON. Constructing it overwrites any entries another subclass placed in the
 * static maps.
 */
package com.mirevan.android.calendarSync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestCalendarSyncAPI extends CalendarSyncAPI {

    public LatestCalendarSyncAPI(Context context) {
        super(context);
        initColumnMaps();
    }

    /**
     * Runs in the constructor right after super, so the maps are filled before any sync call on
     * this instance.
     */
    private void initColumnMaps() {
        EVENT_COLUMN_MAP.put(KEY_TITLE, CalendarContract.Events.TITLE);
        EVENT_COLUMN_MAP.put(KEY_HASALARM, CalendarContract.Events.HAS_ALARM);
        EVENT_COLUMN_MAP.put(KEY_DESCRIPTION, CalendarContract.Events.DESCRIPTION);
        EVENT_COLUMN_MAP.put(KEY_EVENT_LOCATION, CalendarContract.Events.EVENT_LOCATION);
        EVENT_COLUMN_MAP.put(KEY_DT_START, CalendarContract.Events.DTSTART);
        EVENT_COLUMN_MAP.put(KEY_DT_END, CalendarContract.Events.DTEND);
        EVENT_COLUMN_MAP.put(KEY_ALL_DAY, CalendarContract.Events.ALL_DAY);
        EVENT_COLUMN_MAP.put(KEY_CALENDAR_ID, CalendarContract.Events.CALENDAR_ID);
        // Having this timezone entry makes the base class store the device's default zone id on
        // each event.
        EVENT_COLUMN_MAP.put(KEY_EVENT_TIMEZONE, CalendarContract.Events.EVENT_TIMEZONE);

        ALARM_COLUMN_MAP.put(KEY_MINUTES, CalendarContract.Reminders.MINUTES);
        ALARM_COLUMN_MAP.put(KEY_METHOD, CalendarContract.Reminders.METHOD);
        ALARM_COLUMN_MAP.put(KEY_EVENT_ID, CalendarContract.Reminders.EVENT_ID);

        // addEventsToCalendar uses this as the event column that receives the target calendar id.
        CALENDAR_COLUMN_MAP.put(KEY_CALENDAR_ID, CalendarContract.Events.CALENDAR_ID);
        CALENDAR_COLUMN_MAP.put(KEY_NAME, CalendarContract.Calendars.NAME);
        CALENDAR_COLUMN_MAP.put(KEY_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
        // Source in the calendar JSON comes from the owner account column.
        CALENDAR_COLUMN_MAP.put(KEY_SYNC_ACCOUNT, CalendarContract.Calendars.OWNER_ACCOUNT);
    }

    @Override
    public Uri getUri(String requestedUri){
        if(requestedUri.equals("calendars")) return getCalendarsUri();
        if(requestedUri.equals("events")) return getEventsUri();
        if(requestedUri.equals("reminders")) return getRemindersUri();

        return null;
    }

    @Override
    public Uri getCalendarsUri(){
        return CalendarContract.Calendars.CONTENT_URI;
    }
    @Override
    public Uri getEventsUri(){
        return CalendarContract.Events.CONTENT_URI;
    }
    @Override
    public Uri getRemindersUri(){
        return CalendarContract.Reminders.CONTENT_URI;
    }

    /**
     * The projection fixes which columns getAvailableCalendars can read by index.
     */
    private Cursor getAvailableCalendarList() {
        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT
        };

        //only calendars set to sync events
        return getContentResolver().query(getCalendarsUri(), projection, CalendarContract.Calendars.SYNC_EVENTS + "= 1", null, null);
    }

    @Override
    public JSONObject getAvailableCalendars(){
        JSONObject j = new JSONObject();
        Cursor c = getAvailableCalendarList();
        try{
            JSONArray cArray;
            int iName, iID, iSource;
            // moveToFirst is false for an empty cursor, which leads to the null return after the
            // finally block.
            if (c.moveToFirst()) {
                cArray = new JSONArray();
                iName = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                iID = c.getColumnIndex(CalendarContract.Calendars._ID);
                // The name and id columns use CalendarContract names directly, while the source
                // column goes through the shared map.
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
