/*
 * Lists groups by name, showing a new-message marker for any group with unread messages in the
 * local chat table, plus a delete control. A tap on delete sends a delete request, with this
 * adapter as the listener, and records the group in selectedItem. When the server reports a
 * successful "delete" action, the adapter toasts and removes selectedItem. A forbidden reply
 * triggers the activity's auto-login. The other sync callbacks do nothing.
 */
package com.draroro.zoomchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroro.http.SyncEventListner;
import com.draroro.zoomchat.database.ChatMessageTable;
import com.draroro.zoomchat.database.MySQLiteOpenHelper;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class GroupsAdapter extends ArrayAdapter<UserDataItem> implements
		SyncEventListner {
	UserData appData;
	private final BaseActivity context;
	private ArrayList<UserDataItem> groupsList;
	public int layoutId;
	MySQLiteOpenHelper dbHelper;
	ChatMessageTable chatTable;

	public GroupsAdapter(BaseActivity context, ArrayList<UserDataItem> list,
			int _layoutId, UserData _appData) {
		super(context, _layoutId, list);
		this.appData = _appData;
		this.layoutId = _layoutId;
		this.context = context;
		// Each adapter opens its own database helper, and the unread counts in getView are read
		// through it.
		this.dbHelper = new MySQLiteOpenHelper(context);
		this.chatTable = new ChatMessageTable(dbHelper, context);
		this.groupsList = list;
	}

	class ViewHolder {
		TextView nameTV;
		ImageView deleteUserIV, newmsgIV;
		Button deleteBT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// groupsList is the same list handed to super, so remove() on the adapter also shrinks it.
		final UserDataItem data = groupsList.get(position);
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, parent, false);
			viewHolder.nameTV = (TextView) convertView
					.findViewById(R.id.groupNameTV);
			viewHolder.deleteUserIV = (ImageView) convertView
					.findViewById(R.id.deleteUserIV);
			viewHolder.newmsgIV = (ImageView) convertView
					.findViewById(R.id.newmsgIV);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The group is stored on the delete view so its click listener reads the current item from
		// the tag and not from a captured variable.
		viewHolder.deleteUserIV.setTag(data);
		// The literal string "null" is passed as the first argument and the group id as text as
		// the second. Any count above zero shows the marker.
		int newmsgCount = chatTable.getUnreadMessage("null", data.group_id
				+ "");
		if (newmsgCount > 0) {
			viewHolder.newmsgIV.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, keeps the marker's space so row layout does not shift.
			viewHolder.newmsgIV.setVisibility(View.INVISIBLE);
		}
		viewHolder.nameTV.setText(data.full_name);
		viewHolder.deleteUserIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserDataItem data = (UserDataItem) v.getTag();
				removeUser(data);
			}
		});
		return convertView;
	}

	/**
	 * Only one pending deletion is tracked: a second tap before the reply arrives overwrites
	 * selectedItem, and that later group is the one removed on success.
	 */
	private void removeUser(UserDataItem data) {

		String action = "api/group/delete/id/" + data.group_id;

		context.syncManager.sendToServer(action, null, this);
		selectedItem = data;
	}

	/**
	 * Set by removeUser and read by onSyncSuccess, this ties the server reply back to the row to
	 * drop.
	 */
	UserDataItem selectedItem;

	@Override
	public void onSyncStart() {

	}

	@Override
	public void onSyncFinish() {

	}

	@Override
	public void onSyncSuccess(String controller, String action, boolean status,
			JSONObject data) {
		// Replies are matched by action name alone, so any successful "delete" reply to this
		// listener removes whatever selectedItem holds at that moment.
		if (action.compareTo("delete") == 0) {
			if (status) {
				context.toast(getContext().getString(
						R.string.group_deleted_successfully));
				remove(selectedItem);
				notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onSyncProgress(int totalTransferredBytes, int totalBytes) {

	}

	@Override
	public void onSyncFailure(int statusCode) {
	}

	/**
	 * A forbidden reply hands control to the activity's autoLogin, and the group stays in the
	 * list.
	 */
	@Override
	public void onSyncForbidden(int statusCode, String responseString) {
		context.autoLogin();
	}

}
