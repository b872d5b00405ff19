/*
 * Lets the user invite one friend by typing a name, phone and e-mail, or open a picker that lists
 * device contacts. The invite button validates the three fields. If they pass, it sends a
 * one-entry JSON array to the invitation endpoint through syncManager. The server's answer arrives
 * in onSyncSuccess, which clears the form on success. The contact button opens a two-choice dialog
 * that starts InviteFriendsListActivity with an isNumber flag.
 */
package com.draroro.zoomchat.invitefriends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.draroro.http.RequestParams;
import com.draroro.zoomchat.BaseActivity;
import com.draroro.zoomchat.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteFriendsActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText nameET, phoneET, emailET;
	/**
	 * Dialog labels. Index 0 and index 1 map to isNumber true and false in showContactOption, so
	 * reordering them swaps which list opens.
	 */
	private String[] contactList={"Phone Number","Email"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		nameET = (EditText) findViewById(R.id.nameET);
		emailET = (EditText) findViewById(R.id.emailET);
		phoneET = (EditText) findViewById(R.id.phoneET);

		Button inviteBT = (Button) findViewById(R.id.inviteBT);
		inviteBT.setOnClickListener(this);
		
		Button fromContactBT = (Button) findViewById(R.id.fromContactBT);
		fromContactBT.setOnClickListener(this);
		getSupportActionBar().setTitle("Invite near by");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.inviteBT:
			inviteFriend();
			break;
		case R.id.fromContactBT:
			showContactOption();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.invite_friend_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		// The search item is reported as handled here, so it never reaches the superclass handler.
		case R.id.searchIV:
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	/**
	 * Invite A friend
	 */
	private void inviteFriend() {

		// Checks run in order, and the first one that fails shows a toast and stops: all fields
		// empty, then an empty name, then a non-empty e-mail that fails emailValidator. So a name
		// is required even when the other fields are filled; a phone of "555" with no name gives
		// the enter-name message. The phone is not checked and may be empty.
		String nameString = nameET.getText().toString();
		String phoneString = phoneET.getText().toString();
		String emailString = emailET.getText().toString();

		if (nameString.equals("") && phoneString.equals("")
				&& emailString.equals("")) {
			toast(this.getString(R.string.please_enter_atleast_one_field_));
		} else if (nameString.equals("")) {
			toast(this.getString(R.string.please_enter_name_of_friend_));
		} else if (!emailString.equals("") && !emailValidator(emailString)) {
			toast(this.getString(R.string.invalid_email_address));
		} else {
			inviteFriends(nameString, emailString, phoneString);
		}
	}

	/**
	 * Wraps the single contact in a JSON array, the same shape the list screen sends for several,
	 * and posts its text under Invitation[contact_details]. Returns the result of sendToServer, or
	 * false if building the request throws. The phone is sent as typed, without the character
	 * stripping the list screen applies.
	 */
	protected boolean inviteFriends(String name, String email, String phone) {
		try {
			JSONArray array = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ph_no", phone);
			jsonObject.put("name", name);
			jsonObject.put("email", email);
			array.put(jsonObject);

			RequestParams params = new RequestParams();
			params.put("Invitation[contact_details]", "" + array);
			String action = "api/invitation/create";
			return syncManager.sendToServer(action, params, this);
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onSyncSuccess(String controller, String action,
			boolean isSuccess, JSONObject jsonObject) {
		try {
			// Only the isSuccess flag decides the outcome here. On success the fields are cleared,
			// so the next invite starts from an empty form.
			if (isSuccess) {
				String alreadySent = "";
				if (jsonObject.has("already_sent")) {
					JSONArray array = jsonObject.getJSONArray("already_sent");
					for (int i = 0; i < array.length(); i++) {
						alreadySent += (array.getString(i) + ",");
					}
				}

				toast(this.getString(R.string.invitation_sent_successfully));
				nameET.setText("");
				emailET.setText("");
				phoneET.setText("");
			} else {
				toast(this.getString(R.string.error_while_inviting_friends));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	private void showContactOption() {
		AlertDialog.Builder _alert = new AlertDialog.Builder(this);
		_alert.setTitle("Choose One:");
		_alert.setSingleChoiceItems(contactList, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped row; the started list screen reads
						// isNumber to choose between phone numbers and e-mail addresses.
						Intent intent = new Intent(InviteFriendsActivity.this,InviteFriendsListActivity.class);
						switch (which) {
							case 0:
								intent.putExtra("isNumber", true);
								break;
							case 1:
								intent.putExtra("isNumber", false);
								break;
						}
						startActivity(intent);
						dialog.dismiss();
					}
				});
		_alert.setNegativeButton(getString(R.string.cancel), null);
		_alert.show();
	}
}
