package com.draroro.zoomchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's RECEIVE and REGISTRATION intents and hands them to
 * GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, GCMIntentService.class);
		context.startService(intent);
		if (isOrderedBroadcast()) {
			setResult(Activity.RESULT_OK, null, null);
		}
	}
}
