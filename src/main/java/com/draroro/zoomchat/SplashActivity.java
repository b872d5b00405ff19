package com.draroro.zoomchat;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * The launcher. A stored username and password sign in and open the friends list, and with the
 * extra "chat" (a tapped notification) then the conversation the push named. With nothing stored,
 * or a refused sign-in, the way in is PasswordRecovery.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		if (store.contains("username") && store.contains("password")) {
			login(store.getString("username"), store.getString("password"));
		} else {
			startActivity(new Intent(this, PasswordRecovery.class));
			finish();
		}
	}

	@Override
	public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
		super.onSyncSuccess(controller, action, status, jsonObject);
		if (action.equals("login")) {
			if (!status) {
				startActivity(new Intent(this, PasswordRecovery.class));
				finish();
			} else if (getIntent().getBooleanExtra("chat", false)) {
				startActivity(new Intent(this, myself.groupItems != null ? GroupChatRoomActivity.class
						: IndividualChatListActivity.class));
			}
		}
	}
}
