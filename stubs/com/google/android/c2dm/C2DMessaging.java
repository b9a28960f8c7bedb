/*
 * Stand-in for the C2DM client library's registration helper, written from this app's callers. It
 * sends the push service (package com.google.android.gsf, a host not rebuilt here) its REGISTER and
 * UNREGISTER requests and keeps the registration id and the last notification id in preferences.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mirevan.android.plugins.PushAdapter;

public class C2DMessaging {
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	static final String PREFERENCES = "com.google.android.c2dm";
	static final String REGISTRATION_ID = "dm_registration";
	static final String LAST_NOTIFICATION_ID = "last_notification_id";

	public static void registerUsingGCM(Context context, String senderId) {
		Intent registrationIntent = request(context, REQUEST_REGISTRATION_INTENT);
		registrationIntent.putExtra("sender", senderId);
		context.startService(registrationIntent);
	}

	public static void unregisterUsingGCM(Context context) {
		context.startService(request(context, REQUEST_UNREGISTRATION_INTENT));
		clearRegistrationId(context);
	}

	/** Hands a registration id already kept to the page, else asks for one. */
	public static void checkRegistration(Context context, String senderId) {
		String registrationId = preferences(context).getString(REGISTRATION_ID, "");
		if (registrationId.isEmpty()) {
			registerUsingGCM(context, senderId);
		} else {
			PushAdapter.invokeJavascriptPushRegistrationCallback(registrationId);
		}
	}

	public static int getLastNotificationId(Context context) {
		return preferences(context).getInt(LAST_NOTIFICATION_ID, 0);
	}

	public static void setLastNotificationId(Context context, int notificationId) {
		preferences(context).edit().putInt(LAST_NOTIFICATION_ID, notificationId).commit();
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
	}

	static void clearRegistrationId(Context context) {
		preferences(context).edit().remove(REGISTRATION_ID).commit();
	}

	/** A request to the push service naming this app by a PendingIntent of its own. */
	private static Intent request(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return intent;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
