/*
 * Unit tests, with no server, for the local SQLite tables (messages, friends, settings), emoji
 * conversion, MIME type lookup and the application's tracker cache. JUnit builds a new instance
 * for each test method, so each test starts with its own fields. message builds UserMessage rows
 * with a fixed session and a time derived from the id. The table tests then check keying, unread
 * counts, duplicates and confirmations against those rows.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Html;
import android.text.Spanned;
import android.webkit.MimeTypeMap;

import com.draroro.zoomchat.GoogleAnalyticsApp.TrackerName;
import com.draroro.zoomchat.android.utils.EmojiUtils;
import com.draroro.zoomchat.android.utils.MimeTypes;
import com.draroro.zoomchat.database.ChatMessageTable;
import com.draroro.zoomchat.database.FriendsListTable;
import com.draroro.zoomchat.database.MySQLiteOpenHelper;
import com.draroro.zoomchat.database.SettingTable;
import com.draroro.zoomchat.emoticons.EmojiTextView;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final MySQLiteOpenHelper db = new MySQLiteOpenHelper(app);
	private final ChatMessageTable messages = new ChatMessageTable(db, app);

	/**
	 * Local rows are also marked read, so only remote rows count as unread. msg_time is 1000 + id:
	 * id 50 gives 1050, and id 0 gives 1000.
	 */
	private UserMessage message(int id, String from, String to, String text, boolean local, String group) {
		UserMessage m = new UserMessage();
		m.id = id;
		m.from_id = from;
		m.to_id = to;
		m.message = text;
		m.bLocal = local;
		m.is_read = local;
		m.group_id = group;
		m.session = "12";
		m.msg_time = 1000 + id;
		return m;
	}

	private List<String> texts(List<UserMessage> list) {
		List<String> texts = new ArrayList<>();
		for (UserMessage m : list) {
			texts.add(m.message);
		}
		return texts;
	}

	@Test
	public void messagesAreKeptPerConversationWithUnreadCounts() {
		messages.saveMessages(message(1, "1", "2", "hi Ben", true, null));
		messages.saveRemoteMessages(message(50, "2", "1", "hi Anna", false, null));
		messages.saveRemoteMessages(message(51, "3", "1", "hi all", false, "7"));
		// A conversation is keyed by the other user: "2" returns both Anna's message to Ben and
		// Ben's reply.
		assertEquals(List.of("hi Ben", "hi Anna"), texts(messages.getAllList("2", null)));
		// A group message is listed under its sender and group id.
		assertEquals(List.of("hi all"), texts(messages.getAllList("3", "7")));

		// Only Ben's remote row is unread, so the count is 1.
		assertEquals(1, messages.getUnreadMessage("2", null));
		// Group unread counts are looked up with the string "null" as the user.
		assertEquals(1, messages.getUnreadMessage("null", "7"));
		// Marking conversation "2" read leaves the group's unread count alone.
		messages.updateReadState("2", null);
		assertEquals(0, messages.getUnreadMessage("2", null));
		assertEquals(1, messages.getUnreadMessage("null", "7"));
	}

	@Test
	public void aRemoteMessageIsStoredOnceAndAConfirmationMarksThePendingRowSent() {
		assertEquals(50, messages.saveRemoteMessages(message(50, "2", "1", "hi Anna", false, null)));
		// Saving id 50 again returns the same id and keeps a single row.
		assertEquals(50, messages.saveRemoteMessages(message(50, "2", "1", "hi Anna", false, null)));
		assertEquals(1, messages.getAllList("2", null).size());

		UserMessage pending = message(0, "1", "2", "on its way", true, null);
		messages.saveMessages(pending);
		assertEquals(List.of("on its way"), texts(messages.getPendingData()));
		UserMessage reply = new UserMessage();
		// The confirmation is matched by create_time: pending id 0 has msg_time 1000, so "1000"
		// marks it sent.
		reply.create_time = "" + pending.msg_time;
		messages.updateSendConfirmation(reply);
		assertEquals(0, messages.getPendingCount());

		// Deleting conversation "2" removes its rows.
		messages.deleteData("2");
		assertTrue(messages.getAllList("2", null).isEmpty());
	}

	private UserDataItem friend(int id, String name, int status, long lastSeen) {
		UserDataItem f = new UserDataItem();
		f.id = id;
		f.full_name = name;
		f.status_id = status;
		f.last_visit_time = lastSeen;
		return f;
	}

	@Test
	public void friendsAreKeyedByFriendIdAndListedOnlineFirstThenLastSeen() {
		FriendsListTable friends = new FriendsListTable(db, app);
		friends.updateUserData(friend(2, "Ben", 0, 100));
		friends.updateUserData(friend(3, "Chloe", 0, 300));
		friends.updateUserData(friend(4, "Dev", 1, 50));
		// The same friend id 2 replaces Ben's row instead of adding a fourth.
		friends.updateUserData(friend(2, "Ben Carter", 0, 200));
		assertEquals(3, friends.getUserCount());
		assertEquals("Ben Carter", friends.findUserData(2).full_name);

		List<String> names = new ArrayList<>();
		// Called with null and 3, the list gives Dev (status 1) first, then Ben Carter; Chloe, id
		// 3, is absent.
		for (UserDataItem f : friends.getUserData(null, 3)) {
			names.add(f.full_name);
		}
		assertEquals(List.of("Dev", "Ben Carter"), names);

		friends.deleteFromUserData(4);
		assertNull(friends.findUserData(4));
		assertEquals(2, friends.getUserCount());
	}

	@Test
	public void settingsAreSeededOnceAndOnlyOneCountsAsOn() {
		SettingTable settings = new SettingTable(db, app);
		// A new table is seeded with location on.
		assertTrue(settings.getState(SettingTable.SETTING_LOCATION));
		settings.insertIntoSettingsKeyValue(SettingTable.SETTING_LOCATION, "0");
		// "yes" does not count as on.
		settings.insertIntoSettingsKeyValue(SettingTable.SETTING_WIFI, "yes");
		// A second table on the same database keeps the stored values rather than seeding again.
		settings = new SettingTable(db, app);
		assertFalse(settings.getState(SettingTable.SETTING_LOCATION));
		assertFalse(settings.getState(SettingTable.SETTING_WIFI));
		assertFalse(settings.getState("no_such_key"));

		settings.insertIntoSettingsKeyValue("timer", "5");
		// "5" is read as minutes: 5 × 60000 = 300000 ms.
		assertEquals(300000, settings.getTimeValueFromKey("timer"));
		settings.insertIntoSettingsKeyValue("timer", "soon");
		// A value that is not a number falls back to 60000 ms.
		assertEquals(60000, settings.getTimeValueFromKey("timer"));
	}

	@Test
	public void theSimSerialIsStoredAndReplaced() {
		SettingTable settings = new SettingTable(db, app);
		settings.setSimSerial("8944100000000000001");
		assertEquals("8944100000000000001", settings.getSettingSimSerial());
		settings.setSimSerial("8944100000000000002");
		assertEquals("8944100000000000002", settings.getSettingSimSerial());
	}

	@Test
	public void emojiCodesSurviveTheRoundTripThroughTheChatView() {
		EmojiTextView view = new EmojiTextView(app);
		// Text is turned into image spans; converting back from its HTML must restore every code,
		// spacing included.
		view.setEmojiText("3:) ok :-\\ (y)");
		String html = Html.toHtml((Spanned) view.getText());
		assertTrue(html, html.contains("<img src=\"ic_25\">"));
		assertTrue(EmojiUtils.reverseConversion(html).contains("3:) ok :-\\ (y)"));
		// Two codes with no space between them must still come back as written.
		view.setEmojiText(";):o");
		html = Html.toHtml((Spanned) view.getText());
		assertTrue(html, EmojiUtils.reverseConversion(html).contains(";):o"));
	}

	@Test
	public void mimeTypesComeFromTheFrameworkThenTheTableThenFallBackToAny() {
		// Registers png with the framework's own map, which is checked first.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		MimeTypes types = new MimeTypes();
		// The table maps the upper-case extension .ZC.
		types.put("application/x-zoomchat", ".ZC");
		assertEquals("image/png", types.getMimeType("/sdcard/ZoomChat/image/a.png"));
		assertEquals("application/x-zoomchat", types.getMimeType("notes.ZC"));
		assertEquals("*/*", types.getMimeType("notes.qqq"));
		// The dot in the directory "v1.0" is not taken as the extension of the extensionless
		// README.
		assertEquals("*/*", types.getMimeType("/sdcard/v1.0/README"));
	}

	@Test
	public void theAppKeepsOneTrackerPerName() {
		GoogleAnalyticsApp analytics = (GoogleAnalyticsApp) app;
		// getTracker returns the same instance each time for one name, and a different one for
		// each other name.
		assertSame(analytics.getTracker(TrackerName.APP_TRACKER), analytics.getTracker(TrackerName.APP_TRACKER));
		assertNotSame(analytics.getTracker(TrackerName.APP_TRACKER), analytics.getTracker(TrackerName.GLOBAL_TRACKER));
		assertNotSame(analytics.getTracker(TrackerName.GLOBAL_TRACKER), analytics.getTracker(TrackerName.ECOMMERCE_TRACKER));
	}
}
