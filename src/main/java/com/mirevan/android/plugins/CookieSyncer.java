/*
 * Cordova plugin that flushes the WebView's cookies to persistent storage through
 * CookieSyncManager.
 */
package com.mirevan.android.plugins;

import android.util.Log;
import android.webkit.CookieSyncManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CookieSyncer extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackCtx) throws JSONException {
        Log.i("CookieSyncer", "Cookies being synced.");
        // Any action name triggers the sync; callbackCtx is never answered, and true is always
        // returned.
        CookieSyncManager.getInstance().sync();
        return true;
    }
}
