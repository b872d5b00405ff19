/*
 * Shows the groups the user belongs to, fetched from "api/group/list" each time the activity
 * resumes. onSyncSuccess parses the reply into UserDataItem rows for the list, or shows a "not in
 * any group" message when the list is empty. Tapping a row stores the group in the shared myself
 * object, not in the intent, and opens GroupChatRoomActivity. The same callback also handles
 * "users" replies, which refill myself.currentGroupList and myself.currentGroup, and "deleteUsers"
 * replies, which show a toast.
 */
package com.draroro.zoomchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseGroupActivity extends BaseActivity {
	ListView groupsGV;
	private GroupsAdapter allGroupsAdapter;
	private ArrayList<UserDataItem> groupsList;
	private TextView errorTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_choose_group);
		groupsGV = (ListView) findViewById(R.id.groupGV);
		errorTV = (TextView) findViewById(R.id.errorTV);
		groupsList = new ArrayList<UserDataItem>();
		groupsGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserDataItem item = (UserDataItem) parent
						.getItemAtPosition(position);
				Intent i = new Intent(getApplicationContext(),
						GroupChatRoomActivity.class);
				myself.groupItems = item;
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		// The server request goes out on every resume, so the list is refreshed after returning
		// from a chat room or from group creation.
		getGroupUsers();
		super.onResume();
	}

	public void getGroupUsers() {
		String action = "api/group/list";
		syncManager.sendToServer(action, null, this);
	}

	@Override
	public void onSyncStart() {
		onProgressStart();
	}

	@Override
	public void onSyncFinish() {
		onProgressFinish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat_menu, menu);
		// Hides the second and third entries of chat_menu for this screen.
		menu.getItem(2).setVisible(false);
		menu.getItem(1).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.groups:
			break;
		case R.id.settingIB:
			startActivity(new Intent(getApplicationContext(),
					SettingActivity.class));
			break;
		case R.id.add_to_group:
			// The shared member list is emptied before group creation opens.
			myself.currentGroupList.clear();
			createGroupactivity();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void createGroupactivity() {
		startActivity(new Intent(getApplicationContext(),
				CreateGroupActivity.class));
	}

	@Override
	public void onSyncSuccess(String controller, String action, boolean status,
			JSONObject response) {
		// Only this branch checks the controller name; the "users" and "deleteUsers" branches
		// match on action and status alone.
		if (controller.equals("group") && action.equals("list")) {
			if (status) {
				groupsList.clear();
				// If parsing throws partway through, the adapter is not replaced, yet the
				// visibility check below still follows however many rows groupsList gained before
				// the failure.
				try {
					JSONArray array = response.getJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						UserDataItem item = new UserDataItem();
						JSONObject object = array.getJSONObject(i);
						item.full_name = object.getString("name");
						item.group_id = object.getInt("id");
						groupsList.add(item);
					}
					allGroupsAdapter = new GroupsAdapter(this,
							groupsList, R.layout.listitem_choosegroup, myself);
					groupsGV.setAdapter(allGroupsAdapter);
				} catch (Exception e) {
				}
				if (groupsList.size() != 0) {
					groupsGV.setVisibility(View.VISIBLE);
					errorTV.setVisibility(View.GONE);
				} else {
					groupsGV.setVisibility(View.GONE);
					errorTV.setVisibility(View.VISIBLE);
					errorTV.setText("You are not added to any group");
				}
			}
		} else if (status && action.compareTo("users") == 0) {
			myself.currentGroupList.clear();
			try {
				JSONArray array = response.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					UserDataItem item = new UserDataItem();
					JSONObject object = array.getJSONObject(i);
					item.full_name = object.getString("user_name");
					item.id = object.getInt("user_id");
					item.group_id = object.getInt("group_id");
					item.image_file = object.getString("image_url");
					myself.currentGroupList.add(item);
					// Members are also indexed by the string form of their user id, so a repeated
					// id overwrites the earlier map entry while the list keeps both.
					myself.currentGroup.put("" + item.id, item);
				}
			} catch (Exception e) {
			}
		} else if (status && action.compareTo("deleteUsers") == 0) {
			toast(getString(R.string.you_are_removed_from_this_group_successfully));
		}
		super.onSyncSuccess(controller, action, status, response);
	}
}
