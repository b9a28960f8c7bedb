/*
 * Stand-in for the C2DM client library's base receiver, written from this app's callers. The push
 * service itself (the device's) is not part of it: it starts this service with its REGISTRATION
 * and RECEIVE intents.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mirevan.android.plugins.PushAdapter;

public abstract class C2DMBaseReceiver extends IntentService {
	static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	/** Called for each message the push service delivers. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Overridden where the app posts its notifications to a channel of its own. */
	protected void createNotificationChannel() {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (error != null) {
				// No retry is scheduled here for SERVICE_NOT_AVAILABLE, unlike the C2DM library's
				// receiver, which retries with backoff.
				PushAdapter.invokeJavascriptPushRegistrationErrorCallback(error);
			} else if (intent.getStringExtra("unregistered") != null) {
				C2DMessaging.clearRegistrationId(context);
			} else if (registrationId != null) {
				C2DMessaging.setRegistrationId(context, registrationId);
				PushAdapter.invokeJavascriptPushRegistrationCallback(registrationId);
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
