/*
 * Runs one group conversation. On creation it asks the server for the group's members. The "users"
 * reply in onSyncSuccess refills the shared myself.currentGroupList and myself.currentGroup,
 * stores each member in friendsTable, reloads stored messages through updateUI and fills the
 * member strip. Typed text or a pending attachment (path and fileTypeId) goes through
 * sendMyMessage to chatTracker and is added to the list at once. Incoming batches reach onMessage,
 * which shows only messages for this group with a new id, and stores and notifies the rest; the
 * group's read state is updated on resume, pause and back.
 */
package com.draroro.zoomchat;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <h1>GroupChatRoomActivity class</h1> Group activity to active open a group chat
 */
public class GroupChatRoomActivity extends BaseChatListActivity {

    /**
     * Request codes for activity results; all nine values are distinct, so a returned result can
     * be matched to its request.
     */
    protected static final int PICK_CONTACT_REQUEST_CODE = 5;
    protected static final int VIDEO_REQUEST_CODE = 3;
    protected static final int GALLERY_REQUEST_CODE = 1;
    protected static final int AUDIO_RECORDING_REQUEST_CODE = 4;
    protected static final int ACTION_TAKE_VIDEO = 9;
    protected static final int FILE_SELECT_CODE = 8;
    protected static final int CAMERA_REQUEST_CODE = 2;
    protected static final int REQUEST_VIDEO_CAPTURE = 6;
    protected static final int REQUEST_AUDIO_CAPTURE = 7;
    protected String remoteUserSession;
    /**
     * Static, so it outlives this activity instance; onItemLongClick sets it to the message last
     * long-pressed.
     */
    public static UserMessage newUsermessage;
    /**
     * The group id as a string, set in updateUI. onMessage compares incoming group_id with it and
     * sendMyMessage addresses messages with it, so updateUI must have run before either.
     */
    protected String remoteUserId;
    protected TextView statusTV, groupNameTV;
    protected GroupChatRoomAdapter groupMembersAdapter;
    protected ClipboardManager clipboardManager;
    protected HorizontalLV membersGV;
    public boolean isRecording = false;
    /**
     * Highest incoming message id shown so far; it starts at 0, so only positive ids pass the
     * check in onMessage.
     */
    protected int last_chat_id = 0;
    protected long recDuration;
    /**
     * Dialog id passed to onCreateDialog when the attach menu item is chosen.
     */
    public final int CATEGORY_ID = 5555;
    int previousHeightDiffrence = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupchat_room);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ab_user));
        getSupportActionBar().setTitle(myself.groupItems.full_name);
        // The request is asynchronous; the reply arrives in onSyncSuccess with action "users",
        // which then calls updateUI and builds the member adapter.
        getUsersFromGroup(myself.groupItems.group_id);
        setViews();
        pushToRecord();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (myself.groupItems != null) {
            updateUI();
        }
        // Marks the group's messages read on entering; pause and back do the same.
        messageTable.updateReadState(null, myself.groupItems.group_id + "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        messageTable.updateReadState(null, myself.groupItems.group_id + "");
    }

    protected void getUsersFromGroup(int groupId) {
        syncManager.sendToServer("api/group/users/id/" + groupId, null, this);
    }

    int selectedID;

    /**
     * <h2>setViews</h2> This method is responsible for setup all the views and listeners on GroupChatRoomActivity
     */
    public void setViews() {
        chatLV = (ListView) findViewById(R.id.chatLV);
        groupNameTV = (TextView) findViewById(R.id.groupNameTV);
        messageET = (EditText) findViewById(R.id.messageET);
        adsIV = (SmartImageView) findViewById(R.id.adsIV);
        adsLL = (LinearLayout) findViewById(R.id.adsLL);
        membersGV = (HorizontalLV) findViewById(R.id.groupMembersGV);
        emoticonBT = (ImageButton) findViewById(R.id.emoticonBT);
        chaterIV = (SmartImageView) findViewById(R.id.chaterIV);
        chaterIV.setImageUrl(myself.profileImageUrl);
        messageET.setOnEditorActionListener(this);
        chatLV.setOnItemLongClickListener(this);
        topBarRL2 = (RelativeLayout) findViewById(R.id.topBarRL2);
        // A left compound drawable marks a pending attachment, so a long press then offers to
        // discard it. Returning false leaves the normal long-press handling to run.
        messageET.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (messageET.getCompoundDrawables()[0] != null) {
                    removeAttachListAlert();
                }
                return false;
            }
        });
        // A custom chat background is used only when the my_background flag is set, a
        // background_image path is stored and that file exists; otherwise the list keeps its
        // layout background.
        if (store.getBoolean("my_background")) {
            if (store.contains("background_image")) {
                String bg_path = store.getString("background_image");
                if (new File(bg_path).exists()) {
                    try {
                        // An OutOfMemoryError or any exception while loading the rescaled image is
                        // caught and printed, and the background stays unchanged.
                        BitmapDrawable background = new BitmapDrawable(getResources(), ReScaleImage(bg_path));
                        // setBackground exists from API 16; older versions use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            chatLV.setBackground(background);
                        } else {
                            chatLV.setBackgroundDrawable(background);
                        }
                    } catch (OutOfMemoryError err) {
                        err.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void removeAttachListAlert() {
        // Yes clears the drawables on the message box and the pending file.
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.do_you_want_to_delete_);
        ab.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Clearing path and fileTypeId as well makes the next send a plain text message.
                messageET.setCompoundDrawables(null, null, null, null);
                path = null;
                fileTypeId = null;
            }
        });
        ab.setNegativeButton(getString(R.string.no), null);
        ab.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_chat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the superclass, and its result is returned.
        boolean isObserved = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.settingIB:
                intent = new Intent(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.attachBT:
                onCreateDialog(CATEGORY_ID);
                break;
            case R.id.search:
                toast(getString(R.string.search_completed));
                break;
            case R.id.add_to_group:
                intent = new Intent(getApplicationContext(), CreateGroupActivity.class);
                intent.putExtra("groupId", "" + myself.groupItems.group_id);
                intent.putExtra("groupName", myself.groupItems.full_name);
                startActivity(intent);
                // Flag on the shared myself object; onBackPressed sets it back to false.
                myself.isCurrentGroup = true;
                break;
            default:
                isObserved = super.onOptionsItemSelected(item);
                break;
        }
        return isObserved;

    }

    /**
     * <h2>updateUI</h2> This method is responsible for getting data from database and update the UI
     */
    public void updateUI() {
        // Rebuilds the message list and a new adapter from messageTable on every call, rather than
        // updating the existing adapter.
        chatTracker.clearNotification("" + myself.groupItems.group_id);
        remoteUserId = myself.groupItems.group_id + "";
        remoteUserSession = myself.groupItems.getSession();
        // Messages are selected by both the group item's id and its group_id.
        messageList = messageTable.getAllList(myself.groupItems.id + "", myself.groupItems.group_id + "");
        chatAdapter = new IndividualChatListAdapter(this, messageList, myself);
        chatLV.setAdapter(chatAdapter);
        log("remote session in UI   " + remoteUserSession);
        // The title prefers group_name and falls back to full_name when it is null; getActionBar
        // is only called on API 11 and later.
        if (myself.groupItems.group_name != null) {
            groupNameTV.setText(myself.groupItems.group_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActionBar().setTitle(myself.groupItems.group_name);
            }
        } else {
            groupNameTV.setText(myself.groupItems.full_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActionBar().setTitle(myself.groupItems.full_name);
            }

        }

    }

    @Override
    public void sendMyMessage() {
        // A pending attachment is sent only when getFileSize reports at least 1024. For example, a
        // value of 800 discards the attachment and clears the field's icon but keeps the typed
        // text, while 2048 sends it and clears the text.
        if (path != null) {
            int size = Integer.parseInt(getFileSize("" + path));
            if (size < 1024) {
                path = null;
                toast("File too short, try another file");
                messageET.setCompoundDrawables(null, null, null, null);
                fileTypeId = null;
            } else {
                sendMyMessage(myself.newUserData);
                messageET.setText("");
            }
        } else {
            sendMyMessage(myself.newUserData);
            messageET.setText("");
        }
    }

    /**
     * <h2>sendMyMessage</h2>This method sends the entered text, or the attached file, to the group chat
     * 
     * @param dataItem
     *            UserDataItem object of receiver/sender/any member of group chat
     */
    @Override
    protected void sendMyMessage(UserDataItem dataItem) {
        // The field's styled text is turned into HTML and passed through
        // EmojiUtils.reverseConversion before it is sent.
        Spanned spanned = messageET.getText();
        String messageHtmlString = Html.toHtml(spanned);
        String enteredMessageString = EmojiUtils.reverseConversion(messageHtmlString);
        // Removes the opening ltr paragraph tag and the underline tags that Html.toHtml can emit;
        // any other markup stays in the message.
        enteredMessageString = enteredMessageString.replaceAll("<p dir=\"ltr\">", "").replaceAll("<u>", "").replaceAll("</u>", "");
        UserMessage userMessage = new UserMessage();
        userMessage.message = enteredMessageString;
        // The open room's group: a notification for another group replaces myself.groupItems.
        userMessage.group_id = remoteUserId;
        userMessage.status_id = 0;
        userMessage.session = remoteUserSession;
        userMessage.bLocal = true;
        userMessage.category = "group";
        userMessage.selecedId = selectedID;
        // Seconds since the epoch for the chatTracker calls below; this is replaced by
        // milliseconds before the message is added to the local list.
        userMessage.msg_time = System.currentTimeMillis() / 1000;
        if (path != null) {// send file message
            if (fileTypeId == null) {
                // Falls back to a MIME type guessed from the file name's extension; URLConnection
                // returns null when it knows none.
                fileTypeId = URLConnection.guessContentTypeFromName(path.getName());
            }
            // type_id 2 marks a file message, and 1 a text message.
            userMessage.type_id = 2;
            chatTracker.sendGroupFile(path, userMessage.group_id, userMessage.session, fileTypeId, userMessage.group_id, this, userMessage.msg_time);
            userMessage.file_url = path.getAbsolutePath();
            userMessage.file_size = getFileSize(path + "");
            userMessage.file_type = fileTypeId;
            userMessage.local_file_path = path.getAbsolutePath();
            // The pending attachment is cleared once it is handed to chatTracker, so the next send
            // is text unless a new file is chosen.
            path = null;
            fileTypeId = null;
        } else {// send simple message
            userMessage.type_id = 1;
            chatTracker.sendGroupMesage(enteredMessageString, userMessage.group_id, userMessage.session, myself.myId + "", "text", userMessage, userMessage.msg_time);
        }
        messageET.setCompoundDrawables(null, null, null, null);
        // The local copy uses milliseconds, the same unit onMessage gives received messages, so
        // times in the list compare directly.
        userMessage.msg_time = System.currentTimeMillis();
        // Own messages are stored as already read.
        userMessage.is_read = true;
        addSendMessagedToList(userMessage);
        messageET.setTextColor(getResources().getColor(android.R.color.black));

    }

    @Override
    public void onMessage(final ArrayList<UserMessage> dataList) {
        for (UserMessage data : dataList) {
            log("onMessage data userList ---" + data.message);
            // Each received message is stamped with the local receipt time in milliseconds,
            // replacing any time it came with.
            data.msg_time = System.currentTimeMillis();
            // A one-to-one message has no group_id and goes the other way.
            if (remoteUserId.equals(data.group_id)) {
                // A sender not yet in myself.currentGroup is added from the fields the message
                // carries, keyed by data.id.
                if (myself.currentGroup.get(data.id + "") == null) {
                    UserDataItem dataItem = new UserDataItem();
                    dataItem.id = data.id;
                    dataItem.full_name = data.from_name;
                    dataItem.session_id = data.session;
                    try {
                        // A non-numeric group_id is ignored, and this line leaves the item's
                        // group_id unset.
                        dataItem.group_id = Integer.parseInt(data.group_id);

                    } catch (Exception err) {
                    }
                    log(" added to group :" + dataItem.id);
                    myself.currentGroup.put(dataItem.id + "", dataItem);
                }
                int msg_id = data.id;
                // Only ids above the last one shown are displayed and acknowledged, which drops
                // repeats and older ids. With last_chat_id 12, a batch of ids 13, 13, 11 shows
                // only the first 13.
                if (msg_id > last_chat_id) {
                    last_chat_id = msg_id;
                    addRecievedMessageToList(data);
                    chatTracker.sendMessageAkn(data);
                    chatTracker.clearNotification(data.session);
                }
            } else {
                // Messages for other conversations are stored, notified and acknowledged, not shown.
                messageTable.saveMessages(data);
                chatTracker.sendNotification(data, myself);
                chatTracker.sendMessageAkn(data);
            }
        }
        // The adapter is notified once per batch, after all additions, and then the list scrolls
        // to the end.
        chatAdapter.notifyDataSetChanged();
        scrollToLast();

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        UserMessage message = (UserMessage) parent.getItemAtPosition(position);
        topBarRL2.setVisibility(View.VISIBLE);
        topBarRL2.bringToFront();
        newUsermessage = message;
        // Returning false leaves the long press unconsumed, so other long-click handling can still
        // run after the top bar is shown.
        return false;
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean result, JSONObject data) {
        if (result) {// Success 
            if (action.compareTo("users") == 0) {// Group get users api responce
                // Cleared before parsing. If parsing throws part way, the members read so far
                // stay, and updateUI and the adapter still run; myself.currentGroup is not
                // cleared, so it keeps earlier entries, including senders added by onMessage.
                myself.currentGroupList.clear();
                try {
                    JSONArray list = data.getJSONArray("list");
                    for (int j = 0; j < list.length(); j++) {
                        UserDataItem member = new UserDataItem();
                        JSONObject object = list.getJSONObject(j);
                        member.full_name = object.getString("user_name");
                        member.id = object.getInt("user_id");
                        member.group_id = object.getInt("group_id");
                        member.image_file = object.getString("image_url");
                        friendsTable.updateUserData(member);
                        myself.currentGroupList.add(member);
                        myself.currentGroup.put(member.id + "", member);
                    }
                } catch (Exception err) {
                }
                updateUI();
                groupMembersAdapter = new GroupChatRoomAdapter(this, myself.currentGroupList, R.layout.listitem_groupmembers, myself);
                // The member strip gets a new adapter over the shared list on each reply.
                membersGV.setAdapter(groupMembersAdapter);
            } else if (action.compareTo("deleteUsers") == 0) {// Group User delete api responce
                toast(getString(R.string.you_are_removed_from_this_group_successfully));
            }

        }
        // The superclass sees every reply, including failures and other actions.
        super.onSyncSuccess(controller, action, result, data);
    }

    @Override
    public void onBackPressed() {
        // Resets the shared group flag and member list before leaving, and marks the group's
        // messages read once more.
        myself.isCurrentGroup = false;
        myself.currentGroupList.clear();
        messageTable.updateReadState(null, myself.groupItems.group_id + "");
        super.onBackPressed();
    }
}
