package com.mirevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the part of the start page's script: enables Cordova's bridge as cordova.js does and calls
 * the plugins through it, by the feature names of config.xml.
 */
class Page {
	static final String START_PAGE = "file:///android_asset/www/index.html";

	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final CordovaWebView cordovaWebView;
	final WebView webView;
	private String bridgeSecret;
	private int callbackId;

	Page(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
		// The activity's content view holds the web view as its first child, and its engine view
		// gives the CordovaWebView.
		ViewGroup content = activity.findViewById(android.R.id.content);
		this.webView = (WebView) content.getChildAt(0);
		this.cordovaWebView = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
	}

	/** Launches MainActivity as Android's launcher does, up to resumed. */
	static Page launch() {
		return launch(launcherIntent());
	}

	static Page launch(Intent intent) {
		return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
	}

	static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** What cordova.js does once the page has loaded: enable the bridge in eval mode. */
	Page enableBridge() {
		// The answer to gap_init is the bridge secret, which every later gap: call must carry.
		bridgeSecret = prompt("", "gap_init:3");
		return this;
	}

	/** cordova.exec(service, action, args) as the page calls it; returns the results handed back at once. */
	String exec(String service, String action, String args) {
		// One counter serves all services, so callback ids are the service name plus 1, 2 and so
		// on, in the order of calls on this page.
		String id = service + ++callbackId;
		return prompt(args, "gap:[" + bridgeSecret + ",\"" + service + "\",\"" + action + "\",\"" + id + "\"]");
	}

	/** The last script that reached the page through the bridge. */
	String lastScript() {
		// Scripts sent to the page are posted to the main looper, and idling runs them before the
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	String lastLoadedUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	private String prompt(String message, String defaultValue) {
		// An array lets the anonymous result hand back the confirmed value. It stays null when
		// nothing confirms.
		final String[] answer = new String[1];
		// Calls the WebChromeClient as the WebView does for a prompt from the start page.
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, START_PAGE, message, defaultValue,
				new JsPromptResult(null) {
					@Override
					public void confirm(String value) {
						answer[0] = value;
					}
				});
		return answer[0];
	}
}
