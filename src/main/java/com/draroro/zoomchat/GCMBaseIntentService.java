/*
 * Sorts each push intent by its action and extras into exactly one subclass callback, on the
 * IntentService's worker thread; registration answers update the id stored by GCMRegistrar before
 * the subclass hears of them.
 */
package com.draroro.zoomchat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of GCMIntentService: takes the push service's intents (handed on by GCMBroadcastReceiver)
 * and dispatches them to the callbacks below.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String senderId) {
		// The worker thread's name carries the sender id.
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Called for SERVICE_NOT_AVAILABLE; true asks for a retry.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			// The new id is stored first, so GCMRegistrar.getRegistrationId already returns it
			// inside onRegistered.
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				// The old id is read before the stored one is cleared to "", so onUnregistered
				// still receives it.
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				onRecoverableError(context, error);
			} else if (error != null) {
				onError(context, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				int total = 0;
				try {
					// A missing count turns into the text "null", which fails to parse and leaves
					// total at 0.
					total = Integer.parseInt(String.valueOf(intent.getExtras().get("total_deleted")));
				} catch (NumberFormatException e) {
				}
				onDeletedMessages(context, total);
			} else {
				onMessage(context, intent);
			}
		}
	}
}
