/*
 * Cordova plugin that answers any action with one JSON object describing the device: the platform,
 * OS release, manufacturer, model, ANDROID_ID, default locale and the app's package name. The
 * action name and arguments are ignored. If building the object fails, JS gets JSON_EXCEPTION and
 * the method returns false; otherwise JS gets an OK result and it returns true.
 */
package com.mirevan.android.plugins;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Native Plugin for gathering device info
 */
public class DeviceInfo extends CordovaPlugin {
    private static final String LOGGER_TAG = "DEEM";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject deviceInformationObject = new JSONObject();

        try {
            deviceInformationObject.put("platform", "Android");
            deviceInformationObject.put("version", Build.VERSION.RELEASE);
            deviceInformationObject.put("manufacturer", Build.MANUFACTURER);
            deviceInformationObject.put("model", Build.MODEL);
            deviceInformationObject.put("uuid", getUuid());
            // Locale.toString joins language and country with an underscore, for example "en_US".
            deviceInformationObject.put("language", Locale.getDefault().toString());
            // The app's own package name, taken from the application context.
            deviceInformationObject.put("pkg", cordova.getActivity().getApplicationContext().getPackageName());
        } catch (JSONException e) {
            Log.d(LOGGER_TAG, "Got JSON Exception " + e.getMessage());
            // The object is only sent when every field was added; a failure sends this status
            // instead.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            return false;
        }

        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, deviceInformationObject));

        return true;
    }


    /**
     * Android UUID is defined as the "Settings.Secure.ANDROID_ID"
     *
     * @return ANDROID_ID for the device
     */
    private String getUuid() {
        return Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
