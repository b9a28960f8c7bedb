package com.mirevan.android.plugins;

import android.util.Log;

import com.google.android.c2dm.C2DMessaging;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Native Plugin for Push Notifications
 */
public class PushAdapter extends CordovaPlugin {
    private static final String LOGGER_TAG = "DEEM";

    // Js code gives back explicit calls to the methods below
    private final String REGISTER_ACTION = "register";
    private final String UNREGISTER_ACTION = "unregister";
    private final String INIT_ACTION = "init";
    private final String CHECK_REGISTRATION_ACTION = "checkRegistration";

    // Registration Callback invoked once the device is
    // registered for push. Returns the registration id
    private static final String REGISTRATION_CALLBACK = "javascript:window.plugins.pushadapter.onPushRegistered(\"%s\")";

    // Registration Error Callback is invoked if the registration fails. It passes no args
    private static final String REGISTRATION_ERROR_CALLBACK =
            "javascript:window.plugins.pushadapter.onPushRegistrationError()";


    // Registration Error Callback is invoked if the registration fails. It passes an error as args
    private static final String REGISTRATION_ERROR_WITH_ERROR_CALLBACK =
            "javascript:window.plugins.pushadapter.onPushRegistrationError(\"%s\")";

    // Push Notification callback. Used when a push message has arrived and
    // the application is in the foreground
    private static final String PUSH_MESSAGE_IN_FOREGROUND_CALLBACK =
            "javascript:window.plugins.pushadapter.onPushMessageWithAppInForeground(\"%s\",\"%s\",%s)";

    // GCM registration IDs are GCM_ prefixed
    private static final String GCM_REGISTRATION_ID_PREFIX = "GCM_";

    private static String senderID = "";
    /**
     * Static, so the callback methods below can reach the web view. It is set only by the "init"
     * action, and until then those methods log and drop their call.
     */
    private static CordovaPlugin thisPlugin;

    /**
     * Entry point for the Plugin from Cordova
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Register Device
        if (REGISTER_ACTION.equals(action)) {
            Log.d(LOGGER_TAG, "Registering for GCM push notifications");
            // Register and checkRegistration use whatever sender ID "init" stored. Before init, or
            // after a failed init, that value is the empty string.
            C2DMessaging.registerUsingGCM(cordova.getActivity(), senderID);

            // Unregister Device
        } else if (UNREGISTER_ACTION.equals(action)) {
            Log.d(LOGGER_TAG, "Unregistering for GCM push notifications");
            C2DMessaging.unregisterUsingGCM(cordova.getActivity());
            // The success callback is posted to the UI thread. Register, init and
            // checkRegistration send no result at all, and their outcome reaches JS through the
            // static callbacks.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success();
                }
            });

            // Initialize the Plugin
        } else if (INIT_ACTION.equals(action)) {
            Log.d(LOGGER_TAG, "Initializing Push Adapter");
            thisPlugin = this;
            try {
                senderID = args.getString(0);
            } catch (JSONException e) {
                Log.e(LOGGER_TAG, "Got JSON Exception " + e.getMessage());
                // A missing argument resets the sender ID to empty instead of failing, so "init"
                // still returns true.
                senderID = "";
            }

            // Check if the Device is registered for push
        } else if (CHECK_REGISTRATION_ACTION.equals(action)) {
            C2DMessaging.checkRegistration(cordova.getActivity(), senderID);

        } else {
            Log.e(LOGGER_TAG, "Unknown Push Adapter action invoked");
            return false;
        }

        return true;
    }

    /**
     * Invoke Error JS callback
     */
    public static void invokeJavascriptPushRegistrationErrorCallback() {
        Log.e(LOGGER_TAG, "Push registration failed, invoking error callback");
        if (thisPlugin == null) {
            Log.e(LOGGER_TAG, "thisPlugin is not set");
        } else {
            thisPlugin.webView.sendJavascript(REGISTRATION_ERROR_CALLBACK);
        }
    }

    /**
     * Invoke Error JS callback with Error Message
     */
    public static void invokeJavascriptPushRegistrationErrorCallback(String errorMessage) {
        Log.e(LOGGER_TAG, "Push registration failed, invoking error callback with error");
        if (thisPlugin == null) {
            Log.e(LOGGER_TAG, "thisPlugin is not set");
        } else {
            thisPlugin.webView.sendJavascript(String.format(REGISTRATION_ERROR_WITH_ERROR_CALLBACK, escapeJsString(errorMessage)));
        }
    }

    /**
     * Invoke Registration callback with GCM ID after successful registration
     */
    public static void invokeJavascriptPushRegistrationCallback(String registrationId) {
        // The GCM_ prefix is added before sending to JS. For example "abc" becomes "GCM_abc".
        registrationId = GCM_REGISTRATION_ID_PREFIX + registrationId;
        Log.d(LOGGER_TAG, "Push registration successful. Sending registration id: " + registrationId);
        if (thisPlugin == null) {
            Log.e(LOGGER_TAG, "thisPlugin is not set");
        } else {
            thisPlugin.webView.sendJavascript(String.format(REGISTRATION_CALLBACK, escapeJsString(registrationId)));
        }
    }

    /**
     * Invoke push notification received callback while the app is in the foreground
     */
    public static void invokeJavascriptPushMessageOnForegroundCallback(String title, String message, JSONObject payload) {
        Log.d(LOGGER_TAG, "Push message received with app in foreground");
        // A push that arrives before "init" is logged and dropped.
        if (thisPlugin == null) {
            Log.e(LOGGER_TAG, "thisPlugin is not set");
        } else {
            // Escape the texts so they stay inside their JS string literals
            thisPlugin.webView.sendJavascript(String.format(PUSH_MESSAGE_IN_FOREGROUND_CALLBACK,
                    escapeJsString(title),
                    escapeJsString(message),
                    payload.toString()));
        }
    }

    /**
     * Escape a text for use inside a double-quoted JS string literal
     */
    private static String escapeJsString(String text) {
        // JSONObject.quote escapes quotes, backslashes and control characters. Stripping its
        // surrounding quotes leaves text that fits inside the literal's own quotes, for example
        // a"b becomes a\"b. U+2028 and U+2029 are also escaped because JSON allows them raw but
        // older JS parsers end the string at them.
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1)
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public static String getSenderID() {
        return senderID;
    }

}
