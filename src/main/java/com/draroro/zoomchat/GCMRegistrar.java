/*
 * Static helpers with no fields of their own: every value lives in one private preferences file,
 * and register only sends the request, while GCMBaseIntentService later stores the returned id
 * through setRegistrationId.
 */
package com.draroro.zoomchat;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * Registration with the push (GCM) service, and the registration id and server state it keeps
 * in the "com.google.android.gcm" preferences.
 */
public final class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";
	private static final String PROPERTY_ON_SERVER_EXPIRY = "onServerExpirationTime";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			// Throws instead of returning a result, so a device below API level 8 stops the
			// caller.
			throw new UnsupportedOperationException("Device must be at least API level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
		try {
			// Only the receiver's presence in the manifest is checked, not its intent filters.
			context.getPackageManager().getReceiverInfo(
					new ComponentName(context, GCMBroadcastReceiver.class), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No receiver " + GCMBroadcastReceiver.class.getName()
					+ " declared in the manifest");
		}
	}

	/**
	 * Asks the push service for a registration id; its answer comes back as a REGISTRATION intent.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		// The PendingIntent tells the push service which app is registering; FLAG_IMMUTABLE keeps
		// the service from altering it.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),
				PendingIntent.FLAG_IMMUTABLE));
		// Several sender ids go as one comma-separated extra: "a" and "b" become "a,b".
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		try {
			// startService returns null when no service matches; these failures are only logged,
			// so register does not throw for them.
			if (context.startService(intent) == null) {
				Log.w(TAG, "Push service not found");
			}
		} catch (SecurityException | IllegalStateException e) {
			Log.w(TAG, "Push service not available: " + e);
		}
	}

	public static String getRegistrationId(Context context) {
		// An empty string, not null, when no id is stored or after unregistration.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
	}

	public static boolean isRegisteredOnServer(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// Both parts must hold: with no stored expiry the default 0 puts any current time past it,
		// so the flag alone is not enough.
		return prefs.getBoolean(PROPERTY_ON_SERVER, false)
				&& System.currentTimeMillis() <= prefs.getLong(PROPERTY_ON_SERVER_EXPIRY, 0);
	}

	/**
	 * Marks the server registration valid for lifespan milliseconds from now.
	 */
	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		// With lifespan 1000 set at time t, the registration counts as valid through t + 1000.
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, true)
				.putLong(PROPERTY_ON_SERVER_EXPIRY, System.currentTimeMillis() + lifespan).apply();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
