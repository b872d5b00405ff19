/*
 * Lets the user tick friends in a grid and either create a new group with them or add them to an
 * existing group, the mode being chosen by myself.isCurrentGroup. The button click counts ticked
 * items. In create mode a dialog asks for a name, AddSelectedUsers collects the ids and posts the
 * name, and onSyncSuccess chains the member post using the id the server returns. In add mode the
 * ids are collected and posted at once. The addUsers reply then moves on to the next screen.
 * userlist is the state shared between collecting and posting, so AddSelectedUsers must run before
 * postGroupMembers.
 */
package com.draroro.zoomchat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.draroro.http.RequestParams;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	protected GridView friendsListLV;
	protected CreateGroupAdapter listAdapter;
	private Button createGroupBT;
	private ArrayList<UserDataItem> mUserDataList;
	private String groupName;
	private String groupId;
	/**
	 * Comma-separated ids of the ticked users, rebuilt by AddSelectedUsers and read by
	 * postGroupMembers; for example, ticked ids 4 and 9 give "4,9".
	 */
	private String userlist=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);

		createGroupBT = (Button) findViewById(R.id.createGroupBT);
		friendsListLV = (GridView) findViewById(R.id.membersGV);
		// In add mode the target group comes from the intent extras and the button text changes;
		// startGroupchatActivity later tests that same text to pick the next screen.
		if (myself.isCurrentGroup) {
			Intent i = getIntent();
			groupId = i.getStringExtra("groupId");
			groupName = i.getStringExtra("groupName");
			createGroupBT.setText("Add Friends");
			getSupportActionBar().setTitle("Add Friends In Group");
		}

		// This shares chatTracker's list, so the ischecked flags the adapter sets are on these
		// same objects. With no list yet, online users are requested and onUsersList fills the grid.
		mUserDataList =  chatTracker.list;
		if (mUserDataList!= null) {
		updateList();
		}else{
			chatTracker.getOnlineUsers();
		}

	}

	private void updateList() {
		if (mUserDataList != null) {
			listAdapter = new CreateGroupAdapter(CreateGroupActivity.this,
					mUserDataList, R.layout.listitem_groupmembers);
			friendsListLV.setAdapter(listAdapter);
		}
	}

	@Override
	public void onUsersList() {
		// The first friends reply fills the grid. A later reply is a new list without the ticks,
		// so the list shown is kept.
		if (mUserDataList == null || mUserDataList == chatTracker.list) {
			mUserDataList = chatTracker.list;
			updateList();
		}
	}

	@Override
	protected void onResume() {
		// Rebuilds the adapter so the grid reflects current tick states; while the list is still
		// null this does nothing.
		updateList();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.createGroupBT:
			int count = 0;
			if (mUserDataList != null) {
				for (int i = 0; i < mUserDataList.size(); i++) {
					UserDataItem data = mUserDataList.get(i);
					if (data.ischecked) {
						count++;
					}
				}
			}
			// Create mode needs at least one tick before asking for a name; add mode skips the
			// count and sends whatever is ticked, so with no ticks userlist stays null.
			if (count > 0 && !myself.isCurrentGroup) {
				createGroupDialog();

			}
			else if (myself.isCurrentGroup) {
				// Order matters: AddSelectedUsers fills userlist, which postGroupMembers reads; in
				// add mode no group name is posted.
				AddSelectedUsers(groupName);
				postGroupMembers(groupId);
			} else
				toast(getString(R.string.no_friend_selected));

			break;
		default:
			break;
		}
	}

	public void AddSelectedUsers(String groupName) {

		// Reset so the string holds only this call's ticks: the first id starts it and each later
		// id is appended after a comma.
		userlist = null;
		for (int i = 0; i < mUserDataList.size(); i++) {
			UserDataItem data = mUserDataList.get(i);
			if (data.ischecked) {

				myself.currentGroup.put(data.id + "", data);
				myself.currentGroupList.add(data);
				if (userlist == null)
					userlist = data.id + "";
				else{
					userlist = userlist + "," + data.id ;
				}
			}
		}
		// In create mode only the name is sent here; the members follow from onSyncSuccess once
		// the server returns the new group's id.
		if (!myself.isCurrentGroup) {
			postGroupName(groupName);
		}
	}

	public void createGroupDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.creategroupdialog);
		dialog.setTitle(R.string.create_friends_group);
		final EditText groupNameET = (EditText) dialog
				.findViewById(R.id.groupNameET);
		Button createGroupBT = (Button) dialog.findViewById(R.id.createGroupBT);
		Button cancelGroupBT = (Button) dialog.findViewById(R.id.cancelGroupBT);

		createGroupBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name keeps the dialog open and sends nothing.
				if (groupNameET.getText().toString().length() > 0) {

					AddSelectedUsers(groupNameET.getText().toString());
					dialog.dismiss();

				}

			}
		});

		cancelGroupBT.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	public void postGroupName(String name){
		String action = "api/group/create";
		RequestParams params = new RequestParams();
		params.put("Group[name]", name);
		syncManager.sendToServer(action, params, this);
	}

	public void postGroupMembers(String id){
		// The group id travels in the path and the member ids in the GroupUsers field.
		String action = "api/group/addUsers/id/" + id;
		RequestParams params = new RequestParams();
		params.put("GroupUsers", userlist);
		syncManager.sendToServer(action, params, this);
	}

	
	@Override
	public void onSyncSuccess(String controller, String action, boolean status,
			JSONObject jsonObject) {

		// A successful create reply carries the new group's id, which chains into the member post;
		// a reply without an id only logs the JSONException, and a failed create falls through
		// both branches.
		if (status && action.compareTo("create") == 0) {
			try {
				postGroupMembers(jsonObject.getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else if (action.compareTo("addUsers") == 0) {

			// The addUsers reply leads to the next screen whether or not the server accepted it; a
			// false status only shows a toast first.
			if (!status){
				toast("Membar Already Added In List");
			}
			startGroupchatActivity();
			
	
		}
		super.onSyncSuccess(controller, action, status, jsonObject);
	}
	
	/**
	 * The "Add Friends" label of add mode opens the group chat room, clearing activities above it;
	 * any other label opens ChooseGroupActivity. This screen then closes.
	 */
	private void startGroupchatActivity(){
		if (createGroupBT.getText().equals("Add Friends")){
				startActivity(new Intent(getApplicationContext(),
						GroupChatRoomActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}else{
			startActivity(new Intent(getApplicationContext(),
					ChooseGroupActivity.class));
			
		}
		onBackPressed();
	}
}
