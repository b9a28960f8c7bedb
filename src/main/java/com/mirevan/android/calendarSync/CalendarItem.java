/*
 * Holds one calendar's name, id and source account and turns them into a JSON object with keys Id,
 * Name and Source; both calendar API subclasses build these when listing calendars.
 */
package com.mirevan.android.calendarSync;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarItem{

    protected final String LOG_TAG = CalendarSyncAPI.class.getSimpleName();

    private String _name;
    private String _id;
    private String _source;

    protected CalendarItem(String name, String id, String source) {
        _name = name;
        _id = id;
        _source = source;
    }

    /**
     * A JSONException is only logged, so the caller still gets an object, possibly with keys
     * missing.
     */
    protected JSONObject getJSONObject(){
        JSONObject c = new JSONObject();
        try{
            c.put("Id", _id);
            c.put("Name", _name);
            c.put("Source", _source);
        }
        catch (JSONException e){
            Log.e(LOG_TAG, "JSON Exception: " + e.toString());
        }
        return c;
    }
}
