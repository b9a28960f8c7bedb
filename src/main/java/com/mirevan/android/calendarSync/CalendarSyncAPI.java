/*
 * Applies a batch of feed events to a device calendar through the calendar content provider. It
 * also keeps a local SQLite table that links each feed event id to the provider's event id, a
 * version and a read flag. Subclasses supply the provider URIs and fill the shared static column
 * maps, which translate fixed keys into provider column names; both subclass constructors fill
 * them before addEventsToCalendar can run. During a sync each handled event is marked read, unread
 * rows are then treated as gone from the feed, and every row is reset to unread for the next run.
 */
package com.mirevan.android.calendarSync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CalendarSyncAPI {

    protected final String LOG_TAG = CalendarSyncAPI.class.getSimpleName();

    protected static final String KEY_SYNC_ACCOUNT = "sync_account";
    protected static final String KEY_CALENDAR_ID = "calendarId";
    protected static final String KEY_NAME = "name";
    protected static final String KEY_DISPLAY_NAME = "displayName";

    protected static final String KEY_METHOD = "method";
    protected static final String KEY_MINUTES = "minutes";
    protected static final String KEY_EVENT_ID = "event_id";

    protected static final String KEY_HASALARM = "hasAlarm";
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_DESCRIPTION = "description";
    protected static final String KEY_EVENT_TIMEZONE = "eventTimezone";
    protected static final String KEY_EVENT_LOCATION = "eventLocation";
    protected static final String KEY_DT_START = "dtstart";
    protected static final String KEY_DT_END = "dtend";
    protected static final String KEY_ALL_DAY = "allDay";

    /**
     * Filled by the subclass constructor; being static, every instance shares whatever entries the
     * most recently constructed subclass wrote.
     */
    protected static final Map<String, String> CALENDAR_COLUMN_MAP = new HashMap<String, String>();
    protected static final Map<String, String> EVENT_COLUMN_MAP = new HashMap<String, String>();
    protected static final Map<String, String> ALARM_COLUMN_MAP = new HashMap<String, String>();

    private Context ctx;
    /**
     * Set by open() and used by every helper below; it is only valid between open() and close()
     * inside addEventsToCalendar.
     */
    private SQLiteDatabase db;
    private CalendarSyncDatabaseHelper dbHelper;

    public CalendarSyncAPI(Context context) {
        ctx = context;
        dbHelper = new CalendarSyncDatabaseHelper(ctx);
    }

    protected ContentResolver getContentResolver(){
        return ctx.getApplicationContext().getContentResolver();
    }

    public abstract Uri getUri(String requestedUri);
    public abstract Uri getCalendarsUri();
    public abstract JSONObject getAvailableCalendars();
    public abstract Uri getEventsUri();
    public abstract Uri getRemindersUri();

    /**
     * Expects elements shaped {id, version, item}, where item holds summary, start and end, and
     * optionally description, location, allDay and reminder minutes; a null or missing item means
     * delete. Returns false if an exception escapes the loop, true otherwise.
     */
    public boolean addEventsToCalendar(JSONArray events, int calendarId) throws JSONException {


        try {
            open();
            // The transaction covers only the local table; provider inserts, updates and deletes
            // take effect at once and are not undone by a rollback.
            db.beginTransaction();

            JSONObject e;
            JSONObject item;
            String eventBackendId;
            for (int i = 0; i < events.length(); i++) {
                e = events.getJSONObject(i);

                // determine if event has a valid id
                if (e.has("id") && !e.isNull("id")) {
                    //must have a version to process
                    if (e.has("version") && !e.isNull("version") && getIntFromJson("version", e) != -1) {
                        eventBackendId = getStringFromJson("id", e);
                    } else {
                        Log.e(LOG_TAG, "Error with event version number");
                        continue;
                    }
                } else {
                    Log.e(LOG_TAG, "No event id");
                    continue;
                }
                // if item is null - delete
                if (e.has("item") && !e.isNull("item")) {
                    item = e.getJSONObject("item");
                }
                else{
                    // deleteEvent also removes the local rows, so the cleanup pass has nothing
                    // left for this id.
                    if(eventExists(eventBackendId))
                        deleteEvent(eventBackendId);
                    continue;
                }

                // process the event
                ContentValues event = new ContentValues();
                ContentValues alarm = new ContentValues();

                // A missing start or end becomes "" and parseTime returns -1 for it, so the event
                // is skipped.
                long startTime = parseTime(getStringFromJson("start", item));
                long endTime = parseTime(getStringFromJson("end", item));
                if (startTime == -1 || endTime == -1) {
                    Log.e(LOG_TAG, "Could not parse start and/or end times");
                    continue;
                }

                // determine if event has a title
                if (item.has("summary") && !item.isNull("summary")) {
                    event.put(EVENT_COLUMN_MAP.get(KEY_TITLE), getStringFromJson("summary", item));
                    // Defaults to no alarm and is switched to 1 below when a reminder is present;
                    // insertEvent reads this value to decide whether to add a reminder row.
                    event.put(EVENT_COLUMN_MAP.get(KEY_HASALARM), 0);
                    event.put(CALENDAR_COLUMN_MAP.get(KEY_CALENDAR_ID), calendarId);

                    // JSONObject.isNull is also true for a missing key, so an absent description
                    // is simply left out.
                    if (!item.isNull("description"))
                        event.put(EVENT_COLUMN_MAP.get(KEY_DESCRIPTION), getStringFromJson("description", item));

                    if (item.has("location") && !item.isNull("location"))
                        event.put(EVENT_COLUMN_MAP.get(KEY_EVENT_LOCATION), getStringFromJson("location", item));

                    if (!item.isNull("start"))
                        event.put(EVENT_COLUMN_MAP.get(KEY_DT_START), startTime);

                    if (!item.isNull("end"))
                       event.put(EVENT_COLUMN_MAP.get(KEY_DT_END), endTime);

                    String timezone = EVENT_COLUMN_MAP.get(KEY_EVENT_TIMEZONE);
                    if (timezone != null) //skipped where the provider has no timezone column
                        event.put(timezone, TimeZone.getDefault().getID());

                    if (item.has("allDay") && !item.isNull("allDay") && getBooleanFromJson("allDay", item))
                        event.put(EVENT_COLUMN_MAP.get(KEY_ALL_DAY), 1);

                    // The reminder is read as whole minutes; a value that is not an int is stored
                    // as -1.
                    if (item.has("reminder") && !item.isNull("reminder")) {
                        event.put(EVENT_COLUMN_MAP.get(KEY_HASALARM), 1);
                        alarm.put(ALARM_COLUMN_MAP.get(KEY_MINUTES), getIntFromJson("reminder", item));
                        alarm.put(ALARM_COLUMN_MAP.get(KEY_METHOD), CalendarContract.Reminders.METHOD_ALERT);
                    }

                    // For an existing event, a feed version equal to the stored one, or a stored
                    // version of -1, only marks the row read. Any other difference, higher or
                    // lower, sends just the event columns to updateEvent, because alarm is used
                    // only by insertEvent.
                    if (eventExists(eventBackendId)){
                        if(getDeviceEventVersion(eventBackendId) == -1) {
                            Log.e(LOG_TAG, "No version for eventID: " + eventBackendId);
                            markEventAsRead(eventBackendId);
                        }
                        else if (getIntFromJson("version", e) == getDeviceEventVersion(eventBackendId)){
                            markEventAsRead(eventBackendId);
                        }
                        else{
                            updateEvent(event, eventBackendId, getIntFromJson("version", e));
                            markEventAsRead(eventBackendId);
                        }
                    }
                    else{
                        // Also runs when a local row exists but its provider event is gone, which
                        // adds another local row for the same feed id.
                        insertEvent(event, alarm, eventBackendId, getIntFromJson("version", e));
                        markEventAsRead(eventBackendId);
                        continue;
                    }
                }
            }

            // pass through all event in the backend and delete any that weren't processed
            cleanEventsExtendedPropertiesTable();
            markAllEventsUnread();
            // Without this call, endTransaction in the finally block rolls back the local table
            // changes.
            db.setTransactionSuccessful();
        } catch (SQLException sqle) {
            Log.e(LOG_TAG, "Error in inserting Calendars");
            return false;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception in inserting Calendar Events");
            ex.printStackTrace();
            return false;
        } finally {
            // Runs on every path, so the local table is committed or rolled back and the helper is
            // closed before returning.
            db.endTransaction();
            close();
        }
        return true;
    }

    /**
     * Several rows may share a feed id; moveToLast takes the last row the query yields, and -1
     * means there is no row.
     */
    private int getDeviceEventId(String eventId){
        Cursor c = db.query("eventExtendedProperties", new String[] {"deviceEventId"}, "feedEventId=?", new String[] { eventId }, null, null, null);
        try{
            if (c.moveToLast())
                return c.getInt(c.getColumnIndex("deviceEventId"));
        }
        finally{
            c.close();
        }

        return -1;
    }
    /**
     * Same lookup as getDeviceEventId but for the stored version; -1 also means there is no row.
     */
    private int getDeviceEventVersion(String eventId){
        Cursor c = db.query("eventExtendedProperties", new String[] {"version"}, "feedEventId=?", new String[] { eventId }, null, null, null);
        try{
            if (c.moveToLast())
                return c.getInt(c.getColumnIndex("version"));
        }
        finally{
            c.close();
        }
        return -1;
    }
    /**
     * Updates every local row that carries this feed id.
     */
    private void updateClientEventVersion(String eventId, int newVersion){
        ContentValues values = new ContentValues();
        values.put("version", newVersion);
        db.update("eventExtendedProperties", values, "feedEventId=?", new String[]{eventId});
    }
    /**
     * Unread rows are feed events that were not marked read during this run.
     */
    private void cleanEventsExtendedPropertiesTable(){
        int id;
        Cursor c = db.query("eventExtendedProperties", new String[] {"deviceEventId"}, "read=?", new String[] { "0" }, null, null, null);
        try {
            while (c.moveToNext()){
                id = c.getInt(c.getColumnIndex("deviceEventId"));
                // to preserve history delete only future events
                getContentResolver().delete(getEventsUri(), "_id=? AND " + EVENT_COLUMN_MAP.get(KEY_DT_START) + " >=?", new String[] {String.valueOf(id), String.valueOf(Calendar.getInstance().getTimeInMillis())});
                db.delete("eventExtendedProperties", "deviceEventId=?", new String[] { String.valueOf(id) });
            }
        } finally{
            c.close();
        }
    }
    private void markAllEventsUnread(){
        ContentValues values = new ContentValues();
        values.put("read", 0);
        db.update("eventExtendedProperties", values, null, null);
    }
    private void markEventAsRead(String eventId){
        ContentValues values = new ContentValues();
        // The INTEGER column stores the string "1" as the number 1.
        values.put("read", "1");
        db.update("eventExtendedProperties", values, "feedEventId=?", new String[]{eventId});
    }
    /**
     * The read column is left unset here; the caller marks the row read right after the insert.
     */
    private void insertEventExtendedProperties(int deviceEventId, String feedEventId, int version){
        ContentValues values = new ContentValues();
        values.put("deviceEventId", deviceEventId);
        values.put("feedEventId", feedEventId);
        values.put("version", version);
        db.insert("eventExtendedProperties", null, values);
    }

    /**
     * Missing or unconvertible values yield "" and a log line instead of an exception.
     * getIntFromJson and getBooleanFromJson do the same with -1 and false, so a real value of -1
     * looks the same as a failure.
     */
    private String getStringFromJson(String key, JSONObject json){
        try{
            return json.getString(key);
        }
        catch (JSONException e){
            Log.e(LOG_TAG, "JSON Exception: " + e.toString());
        }
        return "";
    }
    private int getIntFromJson(String key, JSONObject json){
        try{
            return json.getInt(key);
        }
        catch (JSONException e){
            Log.e(LOG_TAG, "JSON Exception: " + e.toString());
        }
        return -1;
    }
    private boolean getBooleanFromJson(String key, JSONObject json){
        try{
            return json.getBoolean(key);
        }
        catch (JSONException e){
            Log.e(LOG_TAG, "JSON Exception: " + e.toString());
        }
        return false;
    }
    /**
     * Accepts only text ending in seconds followed by the literal ".00+00:00", in the form
     * yyyy-MM-ddTHH:mm:ss.00+00:00. The time is read as GMT and returned as epoch milliseconds;
     * empty or other text gives -1.
     */
    private long parseTime(String sTime){
        if (sTime == "") return -1;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'00+00:00'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try{
            Date date = sdf.parse(sTime);
            return date.getTime();
        } catch (ParseException e) {
            Log.e("Parse Time Exception", e.toString());
            return -1;
        }
    }

    /**
     * True only when a local row maps the feed id and the provider still has an event with that
     * device id, so events deleted on the device count as missing.
     */
    private boolean eventExists(String backendEventID){
        int deviceEventId = getDeviceEventId(backendEventID);
        if (deviceEventId == -1)
            return false;

        Cursor c = getContentResolver().query(getEventsUri(), new String[] { "_id" }, "_id=?", new String[] { String.valueOf(deviceEventId) }, null);
        try{
            return c.moveToFirst();
        }
        finally{
            c.close();
        }
    }
    private void updateEvent(ContentValues event, String backendEventId, int newVersion){

        // The device id comes from the local table; the stored version changes only after the
        // provider update call.
        Uri uri = ContentUris.withAppendedId(getEventsUri(), getDeviceEventId(backendEventId));
        getContentResolver().update(uri, event, null, null);

        updateClientEventVersion(backendEventId, newVersion);
    }
    private void deleteEvent(String backendEventId){
        // Removes the provider event first, then every local row for the feed id.
        getContentResolver().delete(getEventsUri(), "_id=?", new String[] { String.valueOf(getDeviceEventId(backendEventId)) });
        db.delete("eventExtendedProperties", "feedEventId=?", new String[] { backendEventId });
    }
    private void insertEvent(ContentValues event, ContentValues alarm, String backendEventId, int version){

        Uri uri = getContentResolver().insert(getEventsUri(), event);
        // The new provider row id is the last path segment of the returned URI.
        insertEventExtendedProperties(Integer.parseInt(uri.getLastPathSegment()), backendEventId, version);

        // if the event has an alarm set the alarm
        if (event.getAsInteger("hasAlarm") == 1) {
            alarm.put(ALARM_COLUMN_MAP.get("event_id"), getDeviceEventId(backendEventId));
            getContentResolver().insert(getRemindersUri(), alarm);
        }
    }

    private void open() throws SQLException {
        // On first use getWritableDatabase creates the table through the helper's onCreate.
        db = dbHelper.getWritableDatabase();
    }
    private void close() {
        dbHelper.close();
    }
}
