package com.draroro.zoomchat;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;

/**
 * The friends from the server with their state and unread counts. A tap opens the chat.
 */
public class FriendsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Static, as ZoomChatTracker reaches it through a new FriendsListActivity().
	 */
	public static FriendsListAdapter listAdapter;
	private ArrayList<UserDataItem> friends = new ArrayList<UserDataItem>();
	private ListView friendsLV;
	private TextView noFriendTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_list);
		friendsLV = (ListView) findViewById(R.id.friendsLV);
		noFriendTV = (TextView) findViewById(R.id.noFriendTV);
		listAdapter = new FriendsListAdapter(this, friends);
		friendsLV.setAdapter(listAdapter);
		friendsLV.setOnItemClickListener(this);
		// Registered after the list's own observer, so it runs first: the tracker only notifies
		// the adapter when the server says there are no friends.
		listAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				showNoFriendMessage();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		chatTracker.getOnlineUsers();
	}

	private void showNoFriendMessage() {
		String message = chatTracker.noFriendMessage;
		if (message != null && !message.isEmpty()) {
			friends.clear();
			noFriendTV.setText(message);
			noFriendTV.setVisibility(View.VISIBLE);
		} else {
			noFriendTV.setVisibility(View.GONE);
		}
	}

	@Override
	public void onUsersList() {
		friends.clear();
		friends.addAll(chatTracker.list);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMessage(ArrayList<UserMessage> dataList) {
		super.onMessage(dataList);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		myself.newUserData = friends.get(position);
		startActivity(new Intent(this, IndividualChatListActivity.class));
	}
}
