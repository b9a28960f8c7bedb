package com.mirevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the device's push service: starts C2DMReceiver as Android starts a service, and reads the app's requests. */
class PushService {
	static void deliver(Intent intent) {
		// Runs onHandleIntent at once on the test thread, so its effects are visible when this
		// returns.
		Robolectric.buildIntentService(C2DMReceiver.class, intent).create().handleIntent();
	}

	static void register(String registrationId) {
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", registrationId));
	}

	static void failRegistration(String error) {
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", error));
	}

	static Intent receive() {
		return new Intent("com.google.android.c2dm.intent.RECEIVE");
	}

	/** The next request the app sent the push service, or null. */
	static Intent nextRequest() {
		// Each call takes one started service off the queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}
}
