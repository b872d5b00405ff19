/*
 * Runs a one-to-one chat with the friend held in myself.newUserData. It refreshes that friend's
 * header and message history on resume and marks their messages read when resuming or pausing.
 * Typed text or an attached file is turned into a UserMessage, sent through chatTracker and
 * appended to the list. Incoming messages are stored and sorted: group messages go to the parent
 * class, messages from other chats raise a notification, and messages for this chat are appended
 * when their id is new. A long press on a message keeps it in a static field, and forwardText
 * copies its text to the clipboard and closes the screen.
 */
package com.draroro.zoomchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroro.imageview.SmartImageView;
import com.draroro.zoomchat.android.utils.EmojiUtils;
import com.draroro.zoomchat.model.UserDataItem;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class IndividualChatListActivity extends BaseChatListActivity {
	
	protected TextView timeTV, statusTV, lastVisitTimeTV;
	protected TextView chaterNameTV;
	/**
	 * The friend this chat shows. A notification for another conversation replaces
	 * myself.newUserData, so sending takes this one.
	 */
	protected UserDataItem remoteUser;
	protected ImageButton onlineStausIV;
	public boolean isRecording = false;
	public boolean isVideo;
	protected static final int AUDIO_RECORDING_REQUEST_CODE = 4;
	protected static final int GALLERY_REQUEST_CODE = 1;
	protected static final int CAMERA_REQUEST_CODE = 2;
	protected static final int VIDEO_REQUEST_CODE = 3;
	protected static final int PICK_CONTACT_REQUEST_CODE = 5;
	protected static final int REQUEST_VIDEO_CAPTURE = 6;
	protected static final int REQUEST_AUDIO_CAPTURE = 7;
	protected static final int FILE_SELECT_CODE = 8;
	protected long recDuration;
	protected static  int ACTION_TAKE_VIDEO = 9;
	protected RelativeLayout topBarRL2;
	int selectedID;
	protected ClipboardManager clipboardManager;
	/**
	 * Highest message id appended so far. Starting at 0, an incoming id of 0 or less is never
	 * appended.
	 */
	protected int last_chat_id = 0;
	/**
	 * Static, so the long-pressed message outlives this instance and is shared by all instances.
	 */
	public static UserMessage newUsermessage;
	public final int CATEGORY_ID = 5555;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_individual_chat);
		setViews();
		pushToRecord();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A status of 0 leads to the stored friend record, which replaces the in-memory copy. If
		// no record is stored, the profile is fetched by id.
		if (myself.newUserData.status_id == 0) {
			UserDataItem user = friendsTable.findUserData(myself.newUserData.id);
			if (user != null) {
				myself.newUserData = user;
			} else {
				getProfile(""+myself.newUserData.id);
			}
		}

		// The shared group list is emptied because this screen is a one-to-one chat.
		myself.currentGroupList.clear();
		updateUI();
		// Messages from this friend are marked read both here and in onPause, so messages that
		// arrived while the screen was open are covered too.
		messageTable.updateReadState("" + myself.newUserData.id, null);

	}

	@Override
	protected void onPause() {
		super.onPause();
		messageTable.updateReadState("" + myself.newUserData.id, null);

	}

	int previousHeightDiffrence = 0;
	public void setViews() {
		lastVisitTimeTV = (TextView) findViewById(R.id.lastVisitTimeTV);
		chatLV = (ListView) findViewById(R.id.chatLV);
		adsIV = (SmartImageView) findViewById(R.id.adsIV);
		adsLL = (LinearLayout) findViewById(R.id.adsLL);
		messageET = (EditText) findViewById(R.id.messageET);
		chaterNameTV = (TextView) findViewById(R.id.chaterNameTV);
		mailRL = (RelativeLayout) findViewById(R.id.mailRL);
		onlineStausIV = (ImageButton) findViewById(R.id.onlineStausIV);
		emoticonBT = (ImageButton) findViewById(R.id.emoticonBT);
		chaterIV = (SmartImageView) findViewById(R.id.chaterIV);
		messageET.setOnEditorActionListener(this);
		chatLV.setOnItemLongClickListener(this);
		topBarRL2 = (RelativeLayout) findViewById(R.id.topBarRL2);

		messageET.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Index 0 of the compound drawables is the left one, which marks an attached file.
				// Returning false lets the normal long-press handling go ahead.
				if (messageET.getCompoundDrawables()[0] != null) {
					removeAttachListAlert();
				} 
				return false;
			}
		});
		// A custom background is applied only when the store holds an image path, the
		// my_background flag is set and the file still exists. setBackground needs API 16, so
		// older versions use setBackgroundDrawable.
		if (store.contains("background_image") && store.getBoolean("my_background")) {
			String path = store.getString("background_image");
			if (new File(path).exists()) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						ReScaleImage(path));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					chatLV.setBackground(drawable);
				} else {
					chatLV.setBackgroundDrawable(drawable);
				}
			}
		}
		
	}
	
	
	public void updateUI() {
		chatTracker.clearNotification("" + myself.newUserData.id);
		// remoteUser, the id and the session are captured here, so later sends target this friend
		// even if myself.newUserData is replaced.
		remoteUser = myself.newUserData;
		remoteUserId = "" + myself.newUserData.id;
		remoteUserSession = myself.newUserData.getSession();
		log("remote session in UI   " + remoteUserSession);
		try {
			if (myself.newUserData.status_id == 0) {
				onlineStausIV.setBackgroundResource(R.drawable.offline);
				if (myself.newUserData.last_visit_time_string != null) {
					lastVisitTimeTV.setVisibility(View.VISIBLE);
					String time = myself.newUserData.last_visit_time_string;
					// For example, "2 days 3 hrs 15 min" is cut before "hrs" and shown as "2 days
					// 3 hrs ago". If "hrs" is absent, substring throws, the catch below swallows
					// it and the rest of the UI still loads.
					if (time.contains("days")) {
						time = time.substring(0, time.indexOf("hrs"));
						lastVisitTimeTV.setText(time + "hrs ago");
					} else if (time.contains("hrs")) {
						time = time.substring(0, time.indexOf("min"));
						lastVisitTimeTV.setText(time + "min ago");
					} else
						lastVisitTimeTV.setText(time);
				}

			} else {
				onlineStausIV.setBackgroundResource(R.drawable.online);
				lastVisitTimeTV.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		chaterNameTV.setText(myself.newUserData.full_name);
		try {
			chaterIV.setImageUrl(myself.newUserData.image_file);
		} catch (Exception e) {
			chaterIV.setImageResource(R.drawable.user_default);
		}
		// The whole history with this friend is reloaded into a new adapter on every resume.
		messageList = messageTable.getAllList(remoteUserId, null, 0);
		chatAdapter = new IndividualChatListAdapter(this, messageList, myself);
		chatLV.setAdapter(chatAdapter);
	}

	@Override
	public void sendMyMessage() {
		if (path != null) {
			// The size text is parsed as an int, and files under 1024 bytes are rejected. An
			// 800-byte file clears the attachment and shows a toast. A parse failure throws out of
			// this method.
			if (Integer.parseInt(getFileSize("" + path)) < 1024) {
				path = null;
				toast(getString(R.string.file_too_short_try_another_file));
				messageET.setCompoundDrawables(null, null, null, null);
				fileTypeId = null;
			} else {
				sendMyMessage(remoteUser);
				messageET.setText("");
			}
		} else {
			sendMyMessage(remoteUser);
			messageET.setText("");
		}
	}

	@Override
	protected void sendMyMessage(UserDataItem userData) {
		Spanned spanned = messageET.getText();
		String messageHtmlString = Html.toHtml(spanned);
		String enteredMessageString = EmojiUtils
				.reverseConversion(messageHtmlString);
		// The HTML from Html.toHtml is run through EmojiUtils, then the paragraph and underline
		// tags are stripped so mostly bare message text is sent.
		enteredMessageString = enteredMessageString.replaceAll("<p dir=\"ltr\">", "");
		enteredMessageString = enteredMessageString.replaceAll("<u>","");
		enteredMessageString = enteredMessageString.replaceAll("</u>", "");
		log(" remoteUserID " + userData.id + " : messageString "
				+ messageHtmlString);
		
		UserMessage Usermessage = new UserMessage(dbHelper,
				getApplicationContext());
		Usermessage.message = enteredMessageString;
		Usermessage.to_id = "" + userData.id;
		Usermessage.status_id = 0;
		Usermessage.session = remoteUserSession;
		Usermessage.bLocal = true;
		Usermessage.to_name = userData.full_name;
		Usermessage.selecedId = selectedID;
		// Outgoing time is in seconds since the epoch.
		Usermessage.msg_time = System.currentTimeMillis() / 1000;
		if (path != null) {
			// When no type was chosen, it is guessed from the file name and may stay null if the
			// extension is unknown.
			if (fileTypeId == null) {
				fileTypeId = URLConnection.guessContentTypeFromName(path.getName());
			}
			// type_id 2 marks a file message and 1 a text message.
			Usermessage.type_id = 2;
			chatTracker.sendFile(path, Usermessage.to_id,
					Usermessage.session, fileTypeId, Usermessage, Usermessage.msg_time);
			Usermessage.file_url = path.getAbsolutePath();
			Usermessage.file_size = getFileSize("" + path);
			Usermessage.file_type = fileTypeId;
			Usermessage.local_file_path = path.getAbsolutePath();
			// The attachment is cleared after sending so the next send is plain text.
			path = null;
			fileTypeId = null;
		} else {
			Usermessage.type_id = 1;
			chatTracker.sendMesage(enteredMessageString,			
					Usermessage.to_id, Usermessage.session, "text",
					Usermessage, Usermessage.msg_time);
		}
		messageET.setCompoundDrawables(null, null, null, null);
	Usermessage.is_read = true;
		addSendMessagedToList(Usermessage);
		messageET.setTextColor(getResources().getColor(android.R.color.black));
	}
	
	@Override
	public void onMessage(ArrayList<UserMessage> dataList) {
		for (UserMessage data : dataList) {
			log("onMessage data userList " + data.message);
			int receivedStatus = data.status_id;
			// The message is saved with status 1, then its received status is restored for the
			// checks and acknowledgements that follow.
			data.status_id = 1;
			messageTable.saveMessages(data);
			data.status_id = receivedStatus;
			if (data.group_id != null&& !data.group_id.matches("null")) {
				ArrayList<UserMessage> groupdataList = new ArrayList<UserMessage>();
				groupdataList.add(data);
				super.onMessage(groupdataList);
				// A group message is handed to the parent; the rest of dataList is still handled.
				continue;
			} else {
				data.msg_time = System.currentTimeMillis();
				log("remoteusersession " + remoteUserSession
						+ " data.session" + data.session);
				// A message whose session and sender both differ from the open chat is saved
				// again, notified and acknowledged, but is not shown here.
				if (!(remoteUserSession.contentEquals(data.session) || remoteUserId
						.contentEquals(data.from_id))) {
					messageTable.saveMessages(data);
					chatTracker.sendNotification(data, myself);
					chatTracker.sendMessageAkn(data);
					continue;
				}
				// The open chat adopts the session of a message that matched by sender only.
				remoteUserSession = data.session;
			}
			int id = data.id;
			// Only ids above the highest seen are appended, so with ids 5 then 3, only 5 is shown.
			if (id > last_chat_id) {
				last_chat_id = id;
				addRecievedMessageToList(data);
				chatTracker.clearNotification(data.session);
				chatTracker.sendMessageAkn(data);
			}
		}
		// The list is refreshed and scrolled once after the whole batch, not once per message.
		chatAdapter.notifyDataSetChanged();
		scrollToLast();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		UserMessage message = (UserMessage) parent
				.getItemAtPosition(position);
		topBarRL2.setVisibility(View.VISIBLE);
		topBarRL2.bringToFront();
		newUsermessage = message;
		// Returning false leaves the long press unconsumed, so other handlers still receive it.
		return false;
	}
     
	/**
	 * ClipboardManager from android.content needs API 11, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void forwardText() {
		topBarRL2.setVisibility(View.GONE);
		clipboardManager =(ClipboardManager)getSystemService(Activity.CLIPBOARD_SERVICE);
		// Only the message text goes to the clipboard, under the label "simple text". The activity
		// then finishes.
		ClipData clip = ClipData.newPlainText("simple text",  newUsermessage.message);
		clipboardManager.setPrimaryClip(clip);
		finish();
	}

}
