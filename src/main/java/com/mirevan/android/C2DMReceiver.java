/*
 * Receives push messages, parses one of two payload layouts into alert text, badge count and
 * custom fields, and then delivers them. When MainActivity reports the app in the foreground, the
 * data goes to the JavaScript foreground callback in PushAdapter. Otherwise a system notification
 * is posted whose tap reopens MainActivity with the custom fields as extras. The sender ID from
 * PushAdapter is used both to register the receiver and to choose the parsing layout, and the
 * notification id comes from a counter kept by C2DMessaging.
 */
package com.mirevan.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.mirevan.android.plugins.PushAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver {
	private static final String LOGGER_TAG = "DEEM";

	public C2DMReceiver() {
		// The same sender ID is compared with the "from" extra in onMessage to pick the parsing
		// branch.
		super(PushAdapter.getSenderID());
	}

	@Override
	protected void createNotificationChannel() {
		// The id "ALERTS" must match the one passed to setChannelId in onMessage, and the private
		// overload skips creation when the channel already exists.
		createNotificationChannel("ALERTS", getResources().getString(R.string.notification_channel_name),
				NotificationManager.IMPORTANCE_DEFAULT);
	}

	/**
	 * Called by the framework to handle incoming push notifications.
	 * 
	 * @param context
	 *            The Context in which the receiver is running.
	 * @param intent
	 *            The Intent being received.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		// A message with no extras is logged and dropped before any parsing.
		if (extras.isEmpty()) {
			Log.e(LOGGER_TAG, "Unable to process push message because intent extras is empty.");
			return;
		}

		boolean appInForeground = MainActivity.isAppInForeground();
		Log.i(LOGGER_TAG, "Received push message with app in " + (appInForeground ? "foreground." : "background.")
				+ " intent extras: " + extras);

		String from = (String) extras.get("from");
		JSONObject customFieldsJSON = null;
		String alertText = "";
		String alertTitle = "";
		int badgeCount = 0;

		/*
		 * Assume this is a C2DM push if it is not from the GCM sender and has no customFields
		 */
		if (!PushAdapter.getSenderID().equals(from) && !extras.containsKey("customFields")) {
			// In the legacy layout everything sits in one JSON string under "message", with
			// payload, badge and customFields as keys, so a missing or mistyped key throws
			// JSONException and the message is dropped.
			Log.d(LOGGER_TAG, "Processing C2DM Push message.");
			String message = (String) extras.get("message");
			if (message == null) {
				Log.e(LOGGER_TAG, "Unable to process C2DM push message because message is null.");
				return;
			}
			try {
				JSONObject messageJSON = new JSONObject(message);
				alertText = messageJSON.getString("payload");
				badgeCount = messageJSON.getInt("badge");
				customFieldsJSON = messageJSON.getJSONObject("customFields");
			} catch (JSONException e) {
				Log.e(LOGGER_TAG, "C2DM Push message parsing error", e);
				return;
			}
		} else {
			/*
			 * assume that any message from GCM will be in correct JSON format
			 */

			Log.d(LOGGER_TAG, "Processing GCM Push message.");
			try {
				// In this layout the fields arrive as separate string extras, so a badge of "3"
				// parses to 3, and any failure, caught broadly as Exception, drops the message.
				alertText = (String) extras.get("message");
				badgeCount = Integer.parseInt((String) extras.get("badge"), 10);
				customFieldsJSON = new JSONObject((String) extras.get("customFields"));
			} catch (Exception e) {
				Log.e(LOGGER_TAG, "GCM Push message parsing error", e);
				return;
			}
		}

		// Delivery requires non-empty alert text and a badge of at least 1, so a message with
		// badge 0 only reaches the error log.
		if (customFieldsJSON != null && !TextUtils.isEmpty(alertText) && badgeCount > 0) {
			try {
				if (customFieldsJSON.has("title")) {
					alertTitle = customFieldsJSON.getString("title");
				}
			} catch (JSONException e) {
				Log.e(LOGGER_TAG, "Push message parsing error", e);
				return;
			}

			if (TextUtils.isEmpty(alertTitle)) {
				// The badge count both selects the plural form and fills its format argument.
				alertTitle = getDefaultTitleForNotification(badgeCount);
			}

			try {
				// Writing title and message back into the custom fields gives the JavaScript
				// callback and a notification tap the same complete object.
				customFieldsJSON.put("title", alertTitle);
				customFieldsJSON.put("message", alertText);
			} catch (JSONException e) {
				Log.e(LOGGER_TAG, "Push message parsing error", e);
				return;
			}

			if (appInForeground) {
				PushAdapter.invokeJavascriptPushMessageOnForegroundCallback(alertTitle, alertText, customFieldsJSON);
			} else {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Build.VERSION.SDK is a string and is parsed to an int for the comparisons below.
				int sdkVersion = Integer.valueOf(Build.VERSION.SDK);

				Notification.Builder builder = new Notification.Builder(this)
										.setContentTitle(alertTitle)
										.setContentText(alertText)
										.setDefaults(Notification.DEFAULT_ALL)
										.setAutoCancel(true)
										.setStyle(new Notification.BigTextStyle().bigText(alertText));

				if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setColor(getResources().getColor(R.color.notification))
							.setSmallIcon(R.drawable.notification_icon);
				} else {
					builder.setSmallIcon(R.drawable.icon);
				}

				// On O and later a notification needs a channel, so the channel is created lazily
				// before the first post.
				if (sdkVersion >= Build.VERSION_CODES.O) {
					createNotificationChannel();
					builder.setChannelId("ALERTS");
				}


				Intent notificationIntent = new Intent(context, MainActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.putExtra("src", "c2dm");
				// MainActivity.processNewIntent recognises src "c2dm" and reads customFields from
				// these extras.
				notificationIntent.putExtra("customFields", customFieldsJSON.toString());

				// The stored counter is bumped for each notification, so a last id of 4 gives 5.
				// That 5 is saved and used both as the notify id and as the PendingIntent request
				// code, so earlier notifications are not replaced and each PendingIntent keeps its
				// own extras.
				int notificationID = C2DMessaging.getLastNotificationId(context) + 1;
				C2DMessaging.setLastNotificationId(context, notificationID);

				PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, notificationIntent, 0);
				builder.setContentIntent(contentIntent);
				notificationManager.notify(notificationID, builder.build());
			}
		} else {
			Log.e(LOGGER_TAG, "Bad data in push message: payload[" + alertText + "] badge[" + badgeCount + "]");
		}
	}

	private String getDefaultTitleForNotification(int numberOfNotifications) {
		// The quantity picks the plural string and the same number is substituted into it.
		return getResources().getQuantityString(R.plurals.numberOfNewAlerts, numberOfNotifications, numberOfNotifications);
	}

	private void createNotificationChannel(String channelId, String channelName, int importance) {
		// onMessage calls this only after its O check, where the channel APIs exist.
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		/* Only create this channel if one doesn't already exist. */
		if (manager.getNotificationChannel(channelId) == null) {
			Log.d(LOGGER_TAG, "Creating notification channel - " + channelId);
			manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
		}
	}
}
