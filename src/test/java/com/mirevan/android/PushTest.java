/*
 * Follows pushes and registration between the PushAdapter plugin, the C2DM receiver that
 * PushService starts, the notification manager and the page. Every test first runs init with
 * sender-1 through the bridge. It then either pauses the activity, so a push becomes a
 * notification, or leaves it resumed, so the push goes to the page as a script. Registration
 * answers come back from the push service through the receiver and reach the page as
 * onPushRegistered or onPushRegistrationError, and checkRegistration hands over a kept id without
 * a new request.
 */
package com.mirevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mirevan.android.plugins.PushAdapter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Shadow of the app's notification manager, read for what each test posted.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
			RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

	private Page startWithSender() {
		Page page = Page.launch().enableBridge();
		// This is call 1 of the page's PushAdapter callback ids, so the next exec becomes
		// PushAdapter2.
		page.exec("PushAdapter", "init", "[\"sender-1\"]");
		return page;
	}

	@Test
	public void pushInBackgroundShowsNotificationThatOpensTheApp() throws Exception {
		Page page = startWithSender();
		// While paused the app is in the background, so pushes become notifications.
		page.controller.pause();
		// Two message forms are delivered: a JSON object in message holding payload, badge and
		// customFields, and flat extras holding from, message, badge and customFields.
		PushService.deliver(PushService.receive().putExtra("message",
				"{\"payload\":\"Hello\",\"badge\":3,\"customFields\":{\"title\":\"News\",\"id\":7}}"));
		PushService.deliver(PushService.receive().putExtra("from", "sender-1").putExtra("message", "Again")
				.putExtra("badge", "2").putExtra("customFields", "{}"));

		// Notifications are numbered in delivery order, 1 then 2; the first takes its title from
		// customFields, and the second, having no title, gets one from its badge, 2 new alerts.
		Notification first = notifications.getNotification(1);
		assertEquals("News", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("ALERTS", first.getChannelId());
		assertEquals("2 new alerts", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));

		// Firing the tap's PendingIntent starts an activity; that intent is fed to the paused
		// activity as a new intent, and on resume app-active carries the custom fields with the
		// text added as message.
		first.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		page.controller.newIntent(tap).resume();
		assertTrue(page.lastLoadedUrl(), page.lastLoadedUrl().contains(
				"I.event.fire('app-active',{\"title\":\"News\",\"id\":7,\"message\":\"Hello\"})"));
	}

	@Test
	public void pushInForegroundGoesToThePage() {
		Page page = startWithSender();
		PushService.deliver(PushService.receive().putExtra("from", "sender-1").putExtra("message", "Hi \"you\"")
				.putExtra("badge", "1").putExtra("customFields", "{\"id\":5}"));
		// In the foreground the push is sent as a script: badge 1 gives the singular title 1 new
		// alert, and the quotes in the text are escaped in both arguments.
		assertEquals("javascript:window.plugins.pushadapter.onPushMessageWithAppInForeground(\"1 new alert\",\"Hi \\\"you\\\"\","
				+ "{\"id\":5,\"title\":\"1 new alert\",\"message\":\"Hi \\\"you\\\"\"})", page.lastScript());
		// No notification is posted while the app is in the foreground.
		assertEquals(0, notifications.size());
	}

	@Test
	public void pushWithoutBadgeTextOrReadableJsonShowsNothing() {
		startWithSender().controller.pause();
		// Of these four pushes only the first shows, even though it comes from a different sender;
		// badge 0, an empty payload and a message that is not JSON show nothing.
		PushService.deliver(PushService.receive().putExtra("from", "other").putExtra("message", "Shown")
				.putExtra("badge", "1").putExtra("customFields", "{}"));
		PushService.deliver(PushService.receive().putExtra("from", "sender-1").putExtra("message", "No badge")
				.putExtra("badge", "0").putExtra("customFields", "{}"));
		PushService.deliver(PushService.receive().putExtra("message", "{\"payload\":\"\",\"badge\":1,\"customFields\":{}}"));
		PushService.deliver(PushService.receive().putExtra("message", "not json"));
		assertEquals(1, notifications.size());
		assertEquals("Shown", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void registerAsksThePushServiceAndHandsItsAnswerToThePage() {
		Page page = startWithSender();
		page.exec("PushAdapter", "register", "[]");
		Intent request = PushService.nextRequest();
		// The request goes to the push service's package and names the sender given to init.
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("sender-1", request.getStringExtra("sender"));

		PushService.register("abc");
		// The id reaches the page with GCM_ put before it.
		assertEquals("javascript:window.plugins.pushadapter.onPushRegistered(\"GCM_abc\")", page.lastScript());
		PushService.failRegistration("SERVICE_NOT_AVAILABLE");
		assertEquals("javascript:window.plugins.pushadapter.onPushRegistrationError(\"SERVICE_NOT_AVAILABLE\")", page.lastScript());
	}

	@Test
	public void checkRegistrationRegistersOnceThenHandsOnTheKeptId() {
		Page page = startWithSender();
		// With no id kept yet, checkRegistration asks the push service for one.
		page.exec("PushAdapter", "checkRegistration", "[]");
		assertEquals("sender-1", PushService.nextRequest().getStringExtra("sender"));

		PushService.register("abc");
		String answer = page.exec("PushAdapter", "checkRegistration", "[]");
		assertTrue(answer, answer.contains("onPushRegistered(\"GCM_abc\")"));
		// The second check answers from the kept id and sends no new request.
		assertNull(PushService.nextRequest());
	}

	@Test
	public void registrationBeforeInitIsKeptForCheckRegistration() throws Exception {
		Field plugin = PushAdapter.class.getDeclaredField("thisPlugin");
		plugin.setAccessible(true);
		plugin.set(null, null); // a restarted process: no page has run "init" yet
		// Both answers arrive while no plugin instance is set; the test expects the id to be kept
		// all the same, and the later failure not to clear it.
		PushService.register("abc");
		PushService.failRegistration("SERVICE_NOT_AVAILABLE");
		String answer = startWithSender().exec("PushAdapter", "checkRegistration", "[]");
		assertTrue(answer, answer.contains("onPushRegistered(\"GCM_abc\")"));
	}

	@Test
	public void unregisterAsksThePushServiceAndSucceeds() {
		Page page = startWithSender();
		String answer = page.exec("PushAdapter", "unregister", "[]");
		// unregister answers OK at once, as call 2 after init.
		assertTrue(answer, answer.endsWith("S01 PushAdapter2 sOK"));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", PushService.nextRequest().getAction());
	}
}
