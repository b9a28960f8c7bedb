/*
 * A Cordova host activity that records pending work from intents and hands it to the web page when
 * the activity resumes. processNewIntent runs from onCreate and onNewIntent and stores either a
 * notification's push payload or an ACTION_VIEW URL in flags. onResume then injects JavaScript
 * into appView and clears those flags. The static appInForeground, toggled in onResume and
 * onPause, is read by C2DMReceiver to choose between a JavaScript callback and a notification.
 */
package com.mirevan.android;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	public static final String TAG = "DEEM";
	/**
	 * The page's handleOpenURL runs only if it is defined, receiving the escaped URL as a
	 * single-quoted string.
	 */
	private static final String HANDLEOPENURL_JS_STRING = "javascript:if(typeof window.handleOpenURL === 'function'){window.handleOpenURL('%s');}";
	private static final String FIRE_APP_ACTIVE_JS_STRING = "javascript:if(typeof I ==='undefined'){"
			+ "window.addEventListener('DOMContentLoaded', function() {window.localStorage.setItem('pushMessage',JSON.stringify(%s));})}"
			+ "else{I.event.fire(%s);}";
	public boolean isMenuVisible = false;
	/**
	 * These flags are set by processNewIntent and consumed in onResume.
	 */
	private boolean isPushMessageAvailable = false;
	private String pushMessage = null;
	private boolean handleOpenUrl = false;
	private String openUrl = null;
	private int stopCounter = 0;
	private AssetManager assetManager = null;
	private Properties configProperties = null;

	@Override
	public void onBackPressed() {
		// Back presses go to the page's onBackKeyDown, and the default back behaviour is not
		// invoked.
		super.loadUrl("javascript:onBackKeyDown()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			boolean startInBackground = extras.getBoolean("cdvStartInBackground", false);
			if (startInBackground) {
				moveTaskToBack(true);
			}
		}

		// This runs before the page loads, and onResume, which follows onCreate, acts on the flags
		// it sets.
		processNewIntent(this.getIntent());
		super.init();

		assetManager = getAssets();

		loadConfigProperties();

		CookieSyncManager.createInstance(this);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			CookieManager.setAcceptFileSchemeCookies(true);
		}

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			// On KitKat the web view is switched to a software layer.
			this.appView.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		super.loadUrl(Config.getStartUrl());

		this.appView.getView().setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				// DPAD centre presses are consumed so the web view never sees them.
				case KeyEvent.KEYCODE_DPAD_CENTER:
					return true;
				}
				return false;
			}
		});
	}

	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball presses are consumed, and all other trackball actions report unhandled.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}

		return false;
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.i(TAG, "ErrorCode " + errorCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key is reported unhandled instead of reaching the Cordova handler.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A reused activity gets onNewIntent before onResume, so a new push or URL is delivered in
		// the following onResume.
		processNewIntent(intent);
	}

	public void onResume() {
		super.onResume();
		MainActivity.appInForeground = true;
		CookieSyncManager.getInstance().startSync();

		Log.d(TAG, "Firing app-active event");
		String eventArgs = "'app-active'";
		if (isPushMessageAvailable) {
			// With a payload of {"a":1}, eventArgs becomes 'app-active',{"a":1}.
			eventArgs += "," + pushMessage;

			Log.d(TAG, "New push message received:" + pushMessage);

			isPushMessageAvailable = false;
		}
		appView.loadUrl(String.format(FIRE_APP_ACTIVE_JS_STRING, pushMessage, eventArgs));
		if (handleOpenUrl) {
			Log.d(TAG, "Call JavaScript handleOpenUrl with Url: " + openUrl);
			// escape the URL so it stays inside the single-quoted JavaScript string
			String escapedUrl = openUrl.replace("\\", "\\\\").replace("'", "\\'");
			appView.loadUrl(String.format(HANDLEOPENURL_JS_STRING, escapedUrl));
			handleOpenUrl = false;
		}
	}

	public void onPause() {
		super.onPause();
		// While this is false, C2DMReceiver posts notifications instead of calling JavaScript.
		MainActivity.appInForeground = false;
		CookieSyncManager.getInstance().stopSync();
	}

	private void processNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// A notification tap from C2DMReceiver takes precedence, and the data URL is checked only
		// for non-push intents.
		if (null != extras && "c2dm".equals(extras.getString("src"))) {
			pushMessage = toJsonLiteral(extras.getString("customFields"));
			Log.d(TAG, "New push intent received:" + pushMessage);
			isPushMessageAvailable = true;
		} else {
			String action = intent.getAction();
			String uri = intent.getDataString();
			if (Intent.ACTION_VIEW.equals(action) && uri != null) {
				openUrl = uri;
				Log.d(TAG, "New open intent received: " + openUrl);
				handleOpenUrl = true;
			}
		}
	}

	/**
	 * The JSON is round-tripped through JSONObject, and U+2028 and U+2029 are escaped because they
	 * would end a JavaScript string literal inside the javascript: URL. Null or unparseable input
	 * returns null.
	 */
	private static String toJsonLiteral(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json).toString()
					.replace(String.valueOf((char) 0x2028), "\\u2028")
					.replace(String.valueOf((char) 0x2029), "\\u2029");
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse push message", e);
			return null;
		}
	}

	private void loadConfigProperties() {
		configProperties = new Properties();

		// try-with-resources closes the asset stream, and a missing file leaves the properties
		// empty.
		try (InputStream config = assetManager.open("config.properties")) {
			configProperties.load(config);
		} catch (IOException e) {
			Log.e("Rearden", "Could not load config properties", e);
		}
	}

	/**
	 * Static so that C2DMReceiver can read it without an activity reference.
	 */
	public static boolean appInForeground = false;

	public static boolean isAppInForeground() {
		return appInForeground;
	}

}
