package com.draroro.http;

import org.json.JSONObject;

/**
 * Callbacks of one SyncManager request, delivered on the main looper.
 */
public interface SyncEventListner {
	public void onSyncStart();

	public void onSyncProgress(int progress, int length);

	public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject);

	public void onSyncFailure(int code);

	public void onSyncForbidden(int code, String string);

	public void onSyncFinish();
}
