// Stand-in for Google Cloud Messaging's base service (com.google.android.gcm.GCMBaseIntentService), an IntentService.
// It takes the intents the push service sent:
//   action "com.google.android.c2dm.intent.REGISTRATION", extra "registration_id" -> id kept, onRegistered(id);
//   the same action with extra "error"                                                -> onError(error);
//   action "com.google.android.c2dm.intent.RECEIVE" (a push message, its data as extras) -> onMessage(intent).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + Arrays.toString(senderIds));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (intent.hasExtra(EXTRA_ERROR)) {
			onError(context, intent.getStringExtra(EXTRA_ERROR));
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			context.getSharedPreferences(GCMRegistrar.PREFS, Context.MODE_PRIVATE).edit()
					.putString(GCMRegistrar.PROPERTY_REG_ID, registrationId).commit();
			onRegistered(context, registrationId);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	// a recoverable error may be retried
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
