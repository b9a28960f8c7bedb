package com.mirevan.android;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.robolectric.Shadows.shadowOf;

import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android's launcher does, and prints what its web view loaded
 * and was sent. Outside the test run's includes: run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// The host's part: the device's calendar provider, and the calendar permissions granted.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);

		// The activity is only created and started, so the first print shows the start page.
		// Resuming then fires app-active, and the second print shows that script.
		Page page = new Page(Robolectric.buildActivity(MainActivity.class, Page.launcherIntent()).create().start());
		System.out.println("Loaded: " + page.lastLoadedUrl());
		page.controller.resume();
		System.out.println("Script: " + page.lastLoadedUrl());
	}
}
