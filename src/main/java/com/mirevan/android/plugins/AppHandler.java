package com.mirevan.android.plugins;

import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Android Native code for additional application logic in DEEM app
 */
public class AppHandler extends CordovaPlugin {
    private static final String LOGGER_TAG = "DEEM";

    // Js code gives back explicit calls to the methods below
    private static final String PAUSE_ACTION = "pause";
    private static final String INSTALLED_ACTION = "installed";

    /**
     * Cordova treats a false return as an unknown action. The "installed" branch sends the
     * lookup result as its OK result and returns true either way.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (PAUSE_ACTION.equals(action)) {
            // moveTaskToBack(true) sends the whole task to the background whether or not this
            // activity is its root. No callback result is sent, and the branch returns true even
            // when success is false.
            boolean success = cordova.getActivity().moveTaskToBack(true);
            Log.d(LOGGER_TAG, "Moving task to background and result:" + success);

            return true;
        } else if (INSTALLED_ACTION.equals(action)) {
            // The package name is the first argument. A missing argument throws JSONException out
            // of execute, before any result is sent.
            String packageName = args.getString(0);
            boolean appInstalled = isAppInstalled(packageName);

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, appInstalled));

            return true;
        } else {
            Log.e(LOGGER_TAG, "Unsupported AppHandler action invoked");
        }

        return false;
    }

    /**
     * Check if an android app is installed
     *
     * @param packagename Package name of the app to check
     * @return true if the app exists
     */
    private boolean isAppInstalled(String packagename) {
        PackageManager packageManager = cordova.getActivity().getPackageManager();
        boolean appInstalled = false;
        try {
            // Only the thrown NameNotFoundException matters here. The returned PackageInfo is
            // discarded, and reaching the next line means the package exists.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            appInstalled = true;

            Log.d(LOGGER_TAG, "App exists: " + packagename);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOGGER_TAG, "App does not exist: " + packagename);
        }

        return appInstalled;
    }
}
