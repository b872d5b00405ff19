package com.draroro.zoomchat;

import com.draroro.http.SyncManager;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: what the signed-in user and the open conversation share across screens.
 */
public class UserData extends GoogleAnalyticsApp {
	public UserDataItem newUserData;
	public UserDataItem groupItems;
	public UserDataItem myData;
	public boolean isNotification;
	public boolean isCurrentGroup;
	public ZoomChatTracker chatTracker;
	public SyncManager syncManager;
	public String profileImageUrl;
	public int myId;
	public ArrayList<UserDataItem> currentGroupList = new ArrayList<UserDataItem>();
	/**
	 * Members of the open group, keyed by user id as a string.
	 */
	public HashMap<String, UserDataItem> currentGroup = new HashMap<String, UserDataItem>();
}
