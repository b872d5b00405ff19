/*
 * Drives the one-to-one chat screen end to end against the test server. Anna signs in and opens
 * her chat with Ben, friend id 2. Each test then acts on the screen and checks one of three
 * things: Ben's inbox on the server, Anna's local message table, or the chat adapter.
 * openChatWithBen must run first in every test, because it sets chat and ben, which all the other
 * helpers read. Tests that force a fetch with the display-message broadcast first stop the chat
 * tracker's timer, so the broadcast is what brings the message in.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class IndividualChatTest extends ServerTest {

	/**
	 * The open chat screen. It is null until openChatWithBen sets it.
	 */
	private IndividualChatListActivity chat;
	/**
	 * The session string that Ben's login call returns. Passing it as the first argument to call
	 * makes a request act as Ben.
	 */
	private String ben;

	/** Anna signs in and taps Ben in her friends list; Ben is signed in on his own client. */
	private void openChatWithBen() throws Exception {
		// Ben logs in first, with a null session as no one is signed in yet, so tests can later
		// send replies as him.
		ben = call(null, "api/user/login", "LoginForm[username]", "ben@example.com", "LoginForm[password]", "ben123");
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		// Waits for all three friends to load; the search below would run past the end of a partly
		// filled adapter.
		waitFor(() -> FriendsListActivity.listAdapter.getCount() == 3);
		int i = 0;
		// Finds the list position of the row whose id is 2, because the item click below takes a
		// position, not an id.
		while (FriendsListActivity.listAdapter.getItem(i).id != 2) {
			i++;
		}
		((ListView) friends.findViewById(R.id.friendsLV)).performItemClick(null, i, i);
		// The item click starts the chat activity; nextStarted picks up that intent and open
		// builds the screen from it.
		chat = open(IndividualChatListActivity.class, nextStarted(friends));
	}

	/**
	 * Ben's server inbox, one map per message; the tests read the content, from_id, create_time,
	 * type_id, file_size and file_type keys.
	 */
	private List<Map<String, Object>> bensInbox() {
		return server.findUser("ben@example.com").inbox;
	}

	/** The text of Ben's first message; Html.toHtml ends the typed text with a line break. */
	private String bensFirst() {
		// Sending has not finished when the click returns, so this waits until at least one
		// message is in the inbox. Only the first is read.
		waitFor(() -> !bensInbox().isEmpty());
		return bensInbox().get(0).get("content").toString().trim();
	}

	/**
	 * Appends instead of replacing, so the typed text joins any emoticon code or earlier text
	 * already in the field.
	 */
	private void type(String text) {
		((EditText) chat.findViewById(R.id.messageET)).append(text);
	}

	private void send(String text) {
		type(text);
		chat.findViewById(R.id.sendIB).performClick();
	}

	private String lastShown() {
		// The adapter's last row. Call this only when the adapter has rows: with none, the index
		// is -1.
		return chat.chatAdapter.getItem(chat.chatAdapter.getCount() - 1).message;
	}

	@Test
	public void textReachesTheOtherUserAndTheirReplyShows() throws Exception {
		openChatWithBen();
		send("Hello Ben");
		assertEquals("Hello Ben", bensFirst());
		// from_id 1 is Anna on the server; Ben's reply below addresses her with to_id "1".
		assertEquals(1, bensInbox().get(0).get("from_id"));
		// Anna's local row for conversation "2", with no group, must change its status_id to 1
		// after the send.
		waitFor(() -> chat.messageTable.getAllList("2", null).get(0).status_id == 1);

		call(ben, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Hi Anna");
		// No broadcast is sent here, so the reply has to arrive through the chat's own fetching.
		waitFor(() -> lastShown().equals("Hi Anna"));
	}

	@Test
	public void anEmoticonGoesOutAsItsCodeAndALongPressedMessageIsCopied() throws Exception {
		openChatWithBen();
		chat.findViewById(R.id.emoticonBT).performClick();
		assertTrue(chat.popupWindow.isShowing());
		// Runs the work posted to the main looper, so the popup's grid is ready before the test
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) chat.popUpView.findViewById(R.id.emoticons_grid);
		type("I ");
		// The fifth grid cell adds its code at the cursor after "I ". The assertion below shows
		// that code is "(love)".
		grid.getAdapter().getView(4, null, grid).performClick();
		// The leading space in " you" is what gives "I (love) you".
		send(" you");
		assertEquals("I (love) you", bensFirst());

		ListView list = chat.chatLV;
		// Calls the long-press listener directly on row 0, the message just sent.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// forwardIV copies the selected message to the clipboard and finishes the chat, as the two
		// assertions below show.
		chat.findViewById(R.id.forwardIV).performClick();
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Activity.CLIPBOARD_SERVICE);
		assertEquals("I (love) you", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aPushWhileTheChatIsOpenFetchesTheMessageAtOnce() throws Exception {
		openChatWithBen();
		chat.chatTracker.stopTimer();
		call(ben, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Are you free?");
		// The display-message broadcast makes the open chat fetch at once.
		chat.sendBroadcast(new Intent(Consts.DISPLAY_MESSAGE_ACTION));
		// A count of exactly 1 also checks that the message is shown only once.
		waitFor(() -> chat.chatAdapter.getCount() == 1 && lastShown().equals("Are you free?"));
	}

	@Test
	public void bensMessageAfterAGroupMessageInTheSameFetchIsShownAndAcknowledged() throws Exception {
		openChatWithBen();
		chat.chatTracker.stopTimer();
		// Chloe creates a group holding Anna (user 1) and posts to it before Ben writes. Anna's
		// next fetch therefore returns the group message ahead of Ben's.
		String chloe = call(null, "api/user/login", "LoginForm[username]", "chloe@example.com", "LoginForm[password]", "chloe123");
		call(chloe, "api/group/create", "Group[name]", "Hike");
		call(chloe, "api/group/addUsers/id/1", "GroupUsers", "1");
		call(chloe, "api/message/groupMsg/gid/1", "Message[content]", "Boots?");
		call(ben, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Are you free?");
		chat.sendBroadcast(new Intent(Consts.DISPLAY_MESSAGE_ACTION));
		// An empty inbox for Anna on the server means the fetch acknowledged both messages, not
		// just the group one.
		waitFor(() -> server.findUser("anna@example.com").inbox.isEmpty());
		assertEquals("Are you free?", lastShown());
	}

	@Test
	public void aTextGoesOutWithItsSendTimeInWholeSeconds() throws Exception {
		openChatWithBen();
		// Both bounds are in whole seconds, to match create_time. For example, 12345 ms becomes 12
		// s, so a send within that second passes.
		long before = System.currentTimeMillis() / 1000;
		send("Hello Ben");
		long after = System.currentTimeMillis() / 1000;
		bensFirst();
		long sent = Long.parseLong(bensInbox().get(0).get("create_time").toString());
		// On failure, the message shows all three values.
		assertTrue(before + " <= " + sent + " <= " + after, before <= sent && sent <= after);
	}

	@Test
	public void aMessageFromAnotherFriendIsNotifiedAndTheOpenChatStillSendsToBen() throws Exception {
		openChatWithBen();
		chat.chatTracker.stopTimer();
		String chloe = call(null, "api/user/login", "LoginForm[username]", "chloe@example.com", "LoginForm[password]", "chloe123");
		call(chloe, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Dinner?");
		chat.sendBroadcast(new Intent(Consts.DISPLAY_MESSAGE_ACTION));
		NotificationManager notifications = chat.getSystemService(NotificationManager.class);
		// Chloe's message raises exactly one notification instead of appearing in Ben's open chat.
		waitFor(() -> shadowOf(notifications).size() == 1);
		assertEquals(0, chat.chatAdapter.getCount());

		send("Still on for tonight?");
		assertEquals("Still on for tonight?", bensFirst());
		// The notification's content intent stores the intents it would start; the last of them
		// opens the chat.
		Intent[] tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntents();
		TextView name = open(IndividualChatListActivity.class, tapped[tapped.length - 1]).findViewById(R.id.chaterNameTV);
		// Opening that intent shows Chloe's chat, not Ben's.
		assertEquals("Chloe Dubois", name.getText().toString());
	}

	@Test
	public void aReplyCrossingOurMessageIsStoredBesideIt() throws Exception {
		openChatWithBen();
		chat.chatTracker.stopTimer();
		// Ben's reply reaches the server before Anna sends, so the two messages cross.
		call(ben, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Hi Anna");
		send("Hello Ben");
		chat.sendBroadcast(new Intent(Consts.DISPLAY_MESSAGE_ACTION));
		waitFor(() -> server.findUser("anna@example.com").inbox.isEmpty());
		// The fetched reply and Anna's own message are both stored under conversation "2".
		assertEquals(2, chat.messageTable.getAllList("2", null).size());
	}

	/**
	 * Opens the attach dialog, taps the given option, and returns the activity that option started
	 * for a result, so the test can answer it with receiveResult.
	 */
	private ShadowActivity.IntentForResult attach(int option) {
		chat.findViewById(R.id.attachBT).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(option).performClick();
		return shadowOf(chat).getNextStartedActivityForResult();
	}

	@Test
	public void filesUnder1KBAreRefusedAndOthersReachTheServerAsFileMessages() throws Exception {
		openChatWithBen();
		File small = new File(chat.getExternalFilesDir(null), "small.png");
		// 1023 bytes, one under the size that the camera case below shows is accepted.
		Files.write(small.toPath(), new byte[1023]);
		ShadowActivity.IntentForResult picker = attach(R.id.galleryBT);
		shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
		assertEquals(chat.getString(R.string.file_too_short_try_another_file), ShadowToast.getTextOfLatestToast());

		picker = attach(R.id.cameraBT);
		// The camera writes where the chat asked, in EXTRA_OUTPUT; the test puts a 1024-byte photo
		// there.
		Uri photo = picker.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(photo.getPath()).toPath(), new byte[1024]);
		// The camera result has no data; the chat reads the file at the output URI it chose.
		shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, null);
		waitFor(() -> !bensInbox().isEmpty());
		Map<String, Object> sent = bensInbox().get(0);
		// A file message has type_id 2, while a text has type_id 1, as the recording test shows.
		assertEquals(2, sent.get("type_id"));
		assertEquals("1024", sent.get("file_size"));
		assertEquals("image/jpeg", sent.get("file_type"));
		// One message only: the refused 1023-byte file never went out.
		assertEquals(1, bensInbox().size());
	}

	@Test
	public void clearingTheConversationDeletesItsRows() throws Exception {
		openChatWithBen();
		send("Hello Ben");
		assertEquals(1, chat.messageTable.getAllList("2", null).size());
		shadowOf(chat).clickMenuItem(R.id.clearIB);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirmation, so the rows are deleted before the counts are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, chat.messageTable.getAllList("2", null).size());
		assertEquals(0, chat.chatAdapter.getCount());
	}

	@Test
	public void theProfileButtonOpensTheOtherUsersProfile() throws Exception {
		openChatWithBen();
		chat.findViewById(R.id.userIV).performClick();
		OthersProfileActivity profile = open(OthersProfileActivity.class, nextStarted(chat));
		TextView name = (TextView) profile.findViewById(R.id.userNameTV);
		// The name arrives from the server after the profile opens, so the test waits for it.
		waitFor(() -> name.getText().toString().equals("Ben Carter"));
	}

	/** Holds the record button for the given time; the recording is 4096 bytes. */
	private void holdRecord(Duration held) throws Exception {
		View record = chat.findViewById(R.id.recordIB);
		// Pressing the button starts a recording.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Moves the main looper's clock on by the hold time. That is the length the chat measures:
		// 1.5 s is dropped and 4 s is sent.
		shadowOf(Looper.getMainLooper()).idleFor(held);
		// Robolectric's MediaRecorder writes nothing: the test writes the recording.
		Files.write(new File(chat.filepathToUpload()).toPath(), new byte[4096]);
		// Releasing the button ends the recording, and the chat then keeps or drops the file.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void aHeldRecordButtonSendsTheRecordingAsAudio() throws Exception {
		openChatWithBen();
		holdRecord(Duration.ofSeconds(4));
		waitFor(() -> !bensInbox().isEmpty());
		assertEquals("audio/mp4", bensInbox().get(0).get("file_type"));
		assertEquals("4096", bensInbox().get(0).get("file_size"));
	}

	@Test
	public void aRecordingUnder2SecondsIsDroppedAndTheNextTextGoesOutAsText() throws Exception {
		openChatWithBen();
		holdRecord(Duration.ofMillis(1500));
		send("Call me");
		assertEquals("Call me", bensFirst());
		// type_id 1 shows that the text is not sent as a leftover audio file.
		assertEquals(1, bensInbox().get(0).get("type_id"));
	}

	@Test
	public void aPickedContactGoesIntoTheTextUnsent() throws Exception {
		// Serves one contact row with _id 7, the id the picked URI below ends with.
		Contacts.serve(new String[] { "_id", "has_phone_number", "display_name", "data1" },
				new Object[] { 7, "1", "Eva Green", "5550199" });
		openChatWithBen();
		ShadowActivity.IntentForResult picker = attach(R.id.contactBT);
		shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// The contact is written into the message field as a "Name : … / Number : …" pair, one per
		// line.
		assertEquals("Name : Eva Green\nNumber : 5550199", ((EditText) chat.findViewById(R.id.messageET)).getText().toString());
		// Nothing is sent: the adapter stays empty until the user presses send.
		assertEquals(0, chat.chatAdapter.getCount());
	}
}
