/*
 * Drives the Calendar plugin through the page's bridge against the stub calendar provider, and
 * checks both the bridge's answers and the rows left in the provider. Each test registers the
 * provider and grants the calendar permissions before launching the page. It then builds calendars
 * with addCalendar, builds feeds with event and sends them with importFeed, and reads columns back
 * with rows. Answers are matched on their tail, which is Cordova's encoded result: S or F, a
 * keep-callback digit, the status number (1 OK, 8 JSON error, 9 error), the callback id and the
 * payload, where s marks a string.
 */
package com.mirevan.android;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Page page;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
		// The provider and permissions must be in place before launch, and the bridge must be
		// enabled before any exec, because exec sends the secret that enableBridge received.
		page = Page.launch().enableBridge();
	}

	/**
	 * Returns the new calendar's row id, read from the last segment of the URI that insert hands
	 * back; a syncEvents of 0 keeps a calendar out of register's list.
	 */
	private long addCalendar(String name, int syncEvents) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
		values.put(CalendarContract.Calendars.SYNC_EVENTS, syncEvents);
		return Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment());
	}

	/**
	 * Builds one feed entry with a one-hour slot from 09:00 to 10:00 UTC on day; more is spliced
	 * into the item object after end, so it must start with a comma or be empty.
	 */
	private static String event(String id, int version, String summary, String day, String more) {
		return "{\"id\":\"" + id + "\",\"version\":" + version + ",\"item\":{\"summary\":\"" + summary + "\",\"start\":\""
				+ day + "T09:00:00.00+00:00\",\"end\":\"" + day + "T10:00:00.00+00:00\"" + more + "}}";
	}

	/**
	 * Sends the Calendar import action with the arguments [calendarId as a string, {calendar:
	 * events}] and returns the bridge's immediate answer.
	 */
	private String importFeed(long calendarId, String... events) {
		return page.exec("Calendar", "import", "[\"" + calendarId + "\",{\"calendar\":[" + String.join(",", events) + "]}]");
	}

	/**
	 * Joins one column of every row with commas, in _id order, which is insertion order; no rows
	 * give an empty string.
	 */
	private String rows(Uri uri, String column) {
		StringBuilder rows = new StringBuilder();
		try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, "_id")) {
			while (c.moveToNext()) {
				rows.append(rows.length() > 0 ? "," : "").append(c.getString(0));
			}
		}
		return rows.toString();
	}

	@Test
	public void registerListsTheCalendarsSetToSync() {
		long id = addCalendar("Work", 1);
		addCalendar("Hidden", 0);
		// Only the calendar with sync events set comes back, described by its row id, display name
		// and owner account.
		assertTrue(page.exec("Calendar", "register", "[]").endsWith(
				"S01 Calendar1 {\"calendars\":[{\"Id\":\"" + id + "\",\"Name\":\"Work\",\"Source\":\"me@example.com\"}]}"));
	}

	@Test
	public void registerWithoutCalendarsOrPermissionFails() {
		addCalendar("Hidden", 0);
		// With its only calendar not syncing, register fails with status 9.
		assertTrue(page.exec("Calendar", "register", "[]").endsWith("F09 Calendar1 sError"));
		shadowOf(app).denyPermissions(READ_CALENDAR);
		// Callback ids count up per page, so this second call is Calendar2; denying READ_CALENDAR
		// makes it fail with PERMISSION_DENIED instead.
		assertTrue(page.exec("Calendar", "register", "[]").endsWith("F09 Calendar2 sPERMISSION_DENIED"));
	}

	@Test
	public void importWritesUpdatesAndRemovesEvents() {
		long id = addCalendar("Work", 1);
		// e1 carries a 15-minute reminder; e2 lies in the past, while e3 and e4 lie in the future,
		// which the second import treats differently.
		assertTrue(importFeed(id, event("e1", 1, "Standup", "2099-05-01", ",\"reminder\":15"),
				event("e2", 1, "Past", "2000-01-01", ""), event("e3", 1, "Dropped", "2099-06-01", ""),
				event("e4", 1, "Cancelled", "2099-07-01", "")).endsWith("S01 Calendar1 sOK"));
		assertEquals("Standup,Past,Dropped,Cancelled", rows(CalendarContract.Events.CONTENT_URI, "title"));
		assertEquals(String.valueOf(id), rows(CalendarContract.Events.CONTENT_URI, "calendar_id").split(",")[0]);
		// The start of e1 as epoch milliseconds: 2099-05-01 is 47237 days after 1970, and 47237 ×
		// 86400 s plus 9 h gives 4081309200 s.
		assertEquals("4081309200000", rows(CalendarContract.Events.CONTENT_URI, "dtstart").split(",")[0]);
		// The only reminder belongs to e1, which has row id 1 as the first event inserted into the
		// fresh table.
		assertEquals("1", rows(CalendarContract.Reminders.CONTENT_URI, "event_id"));
		assertEquals("15", rows(CalendarContract.Reminders.CONTENT_URI, "minutes"));

		// same version: left; e2 and e3 no longer listed: past stays, future goes; null item: deleted
		importFeed(id, event("e1", 1, "Renamed", "2099-05-01", ""), "{\"id\":\"e4\",\"version\":2,\"item\":null}");
		assertEquals("Standup,Past", rows(CalendarContract.Events.CONTENT_URI, "title"));

		// Raising e1's version to 2 lets the new title replace the old one.
		importFeed(id, event("e1", 2, "Renamed", "2099-05-01", ""));
		assertEquals("Renamed,Past", rows(CalendarContract.Events.CONTENT_URI, "title"));
	}

	@Test
	public void importRejectsBadCalendarIdsAndMalformedFeeds() {
		// A negative id and a non-numeric id both fail with status 9, while a feed without a
		// calendar array fails with status 8, JSON error.
		assertTrue(page.exec("Calendar", "import", "[\"-1\",{\"calendar\":[]}]").endsWith("F09 Calendar1 sError"));
		assertTrue(page.exec("Calendar", "import", "[\"work\",{\"calendar\":[]}]").endsWith("F09 Calendar2 sError"));
		assertTrue(page.exec("Calendar", "import", "[\"1\",{\"events\":[]}]").endsWith("F08 Calendar3 sJSON error"));
	}
}
