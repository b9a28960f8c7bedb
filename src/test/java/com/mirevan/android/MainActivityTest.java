/*
 * Checks MainActivity's life cycle as the web page sees it: the start page load, the plugins
 * registered by feature name, and the scripts loaded on resume, on the back key, for incoming
 * links and for push taps. Each test builds the activity through Page, steps it with Robolectric's
 * controller, and reads the web view's last loaded URL after each step.
 */
package com.mirevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Holds a backslash and an apostrophe, which HANDLED_LINK expects escaped with a backslash
	 * inside the quoted script argument.
	 */
	private static final String LINK = "https://example.com/a\\b?q=it's";
	private static final String HANDLED_LINK = "window.handleOpenURL('https://example.com/a\\\\b?q=it\\'s');";

	@Test
	public void startLoadsStartPageRegistersPluginsAndFiresAppActive() {
		// Built only up to started, so the app-active script of resume has not loaded yet and the
		// last URL is still the start page.
		Page page = new Page(Robolectric.buildActivity(MainActivity.class, Page.launcherIntent()).create().start());
		assertEquals(Page.START_PAGE, page.lastLoadedUrl());
		for (String feature : new String[] { "AppHandler", "Calendar", "CookieSyncer", "DeviceInfo", "PushAdapter" }) {
			assertNotNull(feature, page.cordovaWebView.getPluginManager().getPlugin(feature));
		}
		assertTrue(ShadowLog.getLogsForTag("Rearden").isEmpty());

		page.controller.resume();
		assertTrue(MainActivity.isAppInForeground());
		assertTrue(page.lastLoadedUrl(), page.lastLoadedUrl().contains("I.event.fire('app-active');"));
		page.controller.pause();
		// Pausing clears the foreground flag that resume set.
		assertFalse(MainActivity.isAppInForeground());
	}

	@Test
	public void backKeyCallsThePage() {
		Page page = Page.launch();
		page.activity.onBackPressed();
		assertEquals("javascript:onBackKeyDown()", page.lastLoadedUrl());
	}

	@Test
	public void linkAtStartAndLaterIsHandedToThePageOnce() {
		Page page = Page.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
		// The link is handed over at the end of the script loaded on resume, which a closing brace
		// ends.
		assertTrue(page.lastLoadedUrl(), page.lastLoadedUrl().endsWith(HANDLED_LINK + "}"));
		page.controller.pause().resume();
		// A later resume without a new intent must not hand the same link over again.
		assertFalse(page.lastLoadedUrl().contains("handleOpenURL"));

		page.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).resume();
		assertTrue(page.lastLoadedUrl(), page.lastLoadedUrl().endsWith(HANDLED_LINK + "}"));
	}

	@Test
	public void pushTapFiresAppActiveWithThePushOrNull() {
		Page page = Page.launch(new Intent().putExtra("src", "c2dm").putExtra("customFields", "{\"text\":\"a\u2028b\"}"));
		assertTrue(page.lastLoadedUrl(), page.lastLoadedUrl().contains("I.event.fire('app-active',{\"text\":\"a\\u2028b\"});"));

		page.controller.pause().newIntent(new Intent().putExtra("src", "c2dm").putExtra("customFields", "not json")).resume();
		// customFields that are not JSON fire app-active with null.
		assertTrue(page.lastLoadedUrl(), page.lastLoadedUrl().contains("I.event.fire('app-active',null);"));
	}
}
