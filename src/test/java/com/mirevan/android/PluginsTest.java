/*
 * Calls the AppHandler, CookieSyncer and DeviceInfo plugins through a launched page's bridge and
 * checks each answer. In these answers t and f are Cordova's encodings of true and false, and a
 * JSON object follows the callback id as it is.
 */
package com.mirevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	@Test
	public void appHandlerTellsInstalledAppsAndMovesTheTaskToBack() {
		Page page = Page.launch().enableBridge();
		// The app's own package counts as installed, while a missing package gives false.
		assertTrue(page.exec("AppHandler", "installed", "[\"com.mirevan.android\"]").endsWith("S01 AppHandler1 t"));
		assertTrue(page.exec("AppHandler", "installed", "[\"no.such.app\"]").endsWith("S01 AppHandler2 f"));
		page.exec("AppHandler", "pause", "[]");
		assertTrue(shadowOf(page.activity).isTaskMovedToBack());
	}

	@Test
	public void cookieSyncerSyncsCookiesAndAnswersNothing() {
		// true with no result: any failure or a false return would send the page a result
		assertEquals("", Page.launch().enableBridge().exec("CookieSyncer", "sync", "[]"));
	}

	@Test
	public void deviceInfoDescribesTheDevice() throws Exception {
		// A known ANDROID_ID makes the uuid field checkable.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		String answer = Page.launch().enableBridge().exec("DeviceInfo", "get", "[]");
		assertTrue(answer, answer.contains("S01 DeviceInfo1 {"));
		// The JSON payload starts at the first brace, after the status and the callback id.
		JSONObject info = new JSONObject(answer.substring(answer.indexOf('{')));
		assertEquals("Android", info.getString("platform"));
		assertEquals(Build.VERSION.RELEASE, info.getString("version"));
		assertEquals(Build.MODEL, info.getString("model"));
		assertEquals("device-1", info.getString("uuid"));
		assertEquals("com.mirevan.android", info.getString("pkg"));
	}
}
