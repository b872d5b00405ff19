/*
 * Sends GET and POST calls through one shared AsyncHttpClient and turns each reply into
 * SyncEventListner callbacks through the inner Reply handler, which also keeps the public
 * bLoggedin flag in step with login replies and 403 answers.
 */
package com.draroro.http;

import android.content.Context;
import android.os.Looper;

import com.draroro.zoomchat.Consts;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

/**
 * Sends the app's calls to Consts.SERVER_REMOTE_URL + action. One cookie store carries the session
 * that login opens to every later call. Replies reach the listener on the main looper.
 */
public class SyncManager {
	private static SyncManager instance;
	private final Context context;
	private final AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Set by each user/login reply to its status and cleared by any 403, so screens can check it
	 * before going online.
	 */
	public boolean bLoggedin;

	private SyncManager(Context context) {
		this.context = context;
		// The store lives in memory with this instance, so a new instance starts without the
		// session's cookies.
		client.setCookieStore(new BasicCookieStore());
	}

	/**
	 * One instance per application.
	 */
	public static synchronized SyncManager getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A call from a different application context replaces the instance, dropping its cookies
		// and login flag.
		if (instance == null || instance.context != app) {
			instance = new SyncManager(app);
		}
		return instance;
	}

	public void getFromServer(String action, RequestParams params, SyncEventListner listener) {
		client.get(context, Consts.SERVER_REMOTE_URL + action, params, new Reply(action, listener));
	}

	/**
	 * False only when post throws before the request starts; network and HTTP errors arrive later
	 * through onFailure.
	 */
	public boolean sendToServer(String action, RequestParams params, SyncEventListner listener) {
		try {
			client.post(context, Consts.SERVER_REMOTE_URL + action, params, new Reply(action, listener));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * For "api/user/profile/id/7" the controller is "user" and the action "profile".
	 */
	private class Reply extends AsyncHttpResponseHandler {
		private final String controller, action;
		private final SyncEventListner listener;

		Reply(String path, SyncEventListner listener) {
			super(Looper.getMainLooper());
			// The two appended slashes and the -1 limit keep parts[1] and parts[2] present: "api"
			// becomes ["api", "", ""], giving an empty controller and action.
			String[] parts = (path + "//").split("/", -1);
			controller = parts[1];
			action = parts[2];
			this.listener = listener;
		}

		@Override
		public void onStart() {
			listener.onSyncStart();
		}

		@Override
		public void onProgress(long written, long total) {
			listener.onSyncProgress((int) written, (int) total);
		}

		@Override
		public void onSuccess(int code, Header[] headers, byte[] body) {
			JSONObject json;
			// A body that is not valid JSON is reported as a failure with the reply's own code,
			// such as 200.
			try {
				json = new JSONObject(new String(body, "UTF-8"));
			} catch (Exception e) {
				listener.onSyncFailure(code);
				return;
			}
			// A missing status field reads as "", so only an exact, case-sensitive "OK" counts as
			// success.
			boolean status = "OK".equals(json.optString("status"));
			if (controller.equals("user") && action.equals("login")) {
				bLoggedin = status;
			}
			listener.onSyncSuccess(controller, action, status, json);
		}

		@Override
		public void onFailure(int code, Header[] headers, byte[] body, Throwable error) {
			if (code == 403) {
				bLoggedin = false;
				listener.onSyncForbidden(code, body == null ? "" : new String(body));
			} else {
				listener.onSyncFailure(code);
			}
		}

		@Override
		public void onFinish() {
			listener.onSyncFinish();
		}
	}
}
