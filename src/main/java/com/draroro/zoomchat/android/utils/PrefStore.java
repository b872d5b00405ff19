/*
 * Wraps the app's private "zoomchat" preferences file. Each setter writes one key and commits it
 * before returning. Getters fall back to null or false for an absent key, so contains is the way
 * to tell an unset flag from a stored false.
 */
package com.draroro.zoomchat.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. A missing string is null and a missing flag is false.
 */
public class PrefStore {
	private SharedPreferences prefs;

	public PrefStore(Context context) {
		prefs = context.getSharedPreferences("zoomchat", Context.MODE_PRIVATE);
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getString(String key) {
		return prefs.getString(key, null);
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}
}
