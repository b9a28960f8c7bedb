/*
 * Cordova plugin that handles two calendar actions from JS: "register" returns the device's
 * available calendars, and "import" writes a JSON event feed into one chosen calendar. Each call
 * picks a CalendarSyncAPI by Android version, runs the action against it and reports through the
 * callback context. The method returns true only when the action succeeded; every error path sends
 * an ERROR-type result, and a SecurityException about permissions is tagged so JS can tell it
 * apart.
 */
package com.mirevan.android.plugins;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mirevan.android.calendarSync.CalendarSyncAPI;
import com.mirevan.android.calendarSync.LatestCalendarSyncAPI;
import com.mirevan.android.calendarSync.OldCalendarSyncAPI;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Native Plugin for Calendar Sync
 */
public class Calendar extends CordovaPlugin {

    // Action listeners called from device
    private final String REGISTER_ACTION = "register";
    private final String IMPORT_CALENDAR_EVENTS_ACTION = "import";
    /**
     * Sent as the ERROR payload so the JS side can tell a missing calendar permission from other
     * failures.
     */
    private final String PERMISSION_DENIED = "PERMISSION_DENIED";

    String LOG_TAG = "RPA";

    /**
     * Entry point for CordovaPlugin
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        boolean status = false;
        // Built on every call from the application context, before the action is checked, so even
        // an unknown action creates one.
        CalendarSyncAPI calendarSyncAPI = getCalendarSyncAPI(cordova.getActivity().getApplicationContext());

        if (REGISTER_ACTION.equals(action)) {
            Log.d(LOG_TAG, "Registering Calendar Sync");
            try {
                JSONObject availableCalendarsObject = calendarSyncAPI.getAvailableCalendars();
                // The object must hold a "calendars" array: a missing key throws and lands in the
                // JSONException branch, and an empty array is answered with a plain ERROR.
                if (availableCalendarsObject != null && availableCalendarsObject.getJSONArray("calendars").length() > 0) {
                    // Found Calendar, Returns the Calendar Information
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, availableCalendarsObject));
                    status = true;
                } else {
                    Log.d(LOG_TAG, "No Calendar Found. Show an ERROR msg");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Got JSON Exception " + e.getMessage());
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            } catch (SecurityException e) {
                String errorMessage = e.getMessage();
                Log.e(LOG_TAG, "Got Security Exception " + errorMessage);
                // The match ignores case, so a message like "Permission Denial: ..." sends
                // PERMISSION_DENIED, while any other or null message sends ERROR with no payload.
                if (errorMessage != null && errorMessage.toLowerCase().startsWith("permission denial")) {      // Permission is not granted. Need to prompt for permission
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }

            } catch (Exception e) {
                // Catches any other runtime failure from the calendar API so JS still gets an
                // ERROR result.
                Log.e(LOG_TAG, "Got Exception in Registering Calendar Sync " + e.getMessage());
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }

        } else if (IMPORT_CALENDAR_EVENTS_ACTION.equals(action)) {
            try {
                // The first argument is the calendar id as a string: "3" gives 3, while "abc"
                // throws and is answered from the NumberFormatException branch.
                int target_calendar_id = Integer.parseInt(args.getString(0));
                // A negative id such as "-1" means no calendar is activated; this path returns
                // false straight away.
                if (target_calendar_id < 0) {
                    Log.e(LOG_TAG, "No activated calendars");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                    return false;
                }

                Log.d(LOG_TAG, "Selected Calendar ID for Sync: " + target_calendar_id);
                if (args == null) {
                    Log.e(LOG_TAG, "Invalid data");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }

                Log.d(LOG_TAG, "JSON Calendar Feed: " + args);
                // The second argument is an object whose "calendar" array holds the events, passed
                // unchanged to the sync API with the chosen id.
                JSONObject calendar_json = args.getJSONObject(1);
                if (calendar_json == null) {
                    Log.e(LOG_TAG, "Invalid data");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }

                JSONArray calendar = calendar_json.getJSONArray("calendar");
                if (calendar == null) {
                    Log.e(LOG_TAG, "Invalid data");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }

                // A false return from the API is sent as ERROR, leaving status false.
                boolean is_data_imported = calendarSyncAPI.addEventsToCalendar(calendar, target_calendar_id);

                if (is_data_imported) {
                    Log.d(LOG_TAG, "Calendar Sync Successfully completed");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                    status = true;
                } else {
                    Log.e(LOG_TAG, "Add Events to Calendar Failed");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }

            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "NumberFormatException Exception: " + e.toString());
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSON Exception: " + e.toString());
                // Unlike "register", JSON errors here report the JSON_EXCEPTION status rather than
                // a plain ERROR.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            }
        } else {
            Log.e(LOG_TAG, "Unknown Calendar Sync action invoked");
            // Unrecognised actions get INVALID_ACTION and the method returns false.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }

        return status;
    }

    /**
     * ICE_CREAM_SANDWICH is API level 14: devices at or above it get LatestCalendarSyncAPI and
     * older ones OldCalendarSyncAPI, with a new instance on every call.
     */
    public CalendarSyncAPI getCalendarSyncAPI(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {     // v4.0
            return new LatestCalendarSyncAPI(context);
        } else {
            return new OldCalendarSyncAPI(context);
        }
    }
}
