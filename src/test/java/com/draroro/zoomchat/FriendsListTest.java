/*
 * Exercises the friends list screen against the test chat server. It reads rows through the static
 * listAdapter on FriendsListActivity, binding a fresh view each time so the row reflects current
 * data. Other users act through direct server calls or by editing the server's user records, and
 * the tests wait until the screen's periodic refresh shows the change in last-seen text and unread
 * counts.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;

import org.json.JSONObject;
import org.junit.Test;

public class FriendsListTest extends ServerTest {

	private FriendsListActivity friends;

	private int position(int friendId) {
		// Searches from the end toward the start; -1 means the friend is not in the list.
		int i = FriendsListActivity.listAdapter.getCount() - 1;
		while (i >= 0 && FriendsListActivity.listAdapter.getItem(i).id != friendId) {
			i--;
		}
		return i;
	}

	/** The friend's row as the list shows it, null while the friend is not listed. */
	private View row(int friendId) {
		int i = position(friendId);
		// No recycled view is passed, so every call binds a new row from the adapter's current
		// data.
		return i < 0 ? null : FriendsListActivity.listAdapter.getView(i, null, (ListView) friends.findViewById(R.id.friendsLV));
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String benSignsIn() throws Exception {
		// Signs Ben in from outside the app. The server's answer is used as his session by later
		// calls.
		return call(null, "api/user/login", "LoginForm[username]", "ben@example.com", "LoginForm[password]", "ben123");
	}

	private static long picassoThreads() {
		// Counts live threads named Picasso-Dispatcher; each Picasso instance runs one.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
	}

	@Test
	public void friendsAreShownWithTheServersDataAndATapOpensTheirChat() throws Exception {
		long picassos = picassoThreads();
		// Ben's sign-in makes him show as online.
		benSignsIn();
		// Moves Chloe's last action back 2 h 15 min = 8100 s = 8,100,000 ms, which the row renders
		// as "Last seen 2 hrs 15 min  ago".
		server.findUser("chloe@example.com").lastAction -= (2 * 3600 + 15 * 60) * 1000;
		friends = signIn("anna@example.com", "anna123");
		waitFor(() -> FriendsListActivity.listAdapter.getCount() == 3);

		View ben = row(2), chloe = row(3);
		assertEquals("Ben Carter", text(ben, R.id.nameTV));
		assertEquals("Online", text(ben, R.id.lastSeenTV));
		assertEquals("877.46 km", text(ben, R.id.distanceTV));
		assertEquals("Last seen 2 hrs 15 min  ago", text(chloe, R.id.lastSeenTV));
		assertEquals(View.INVISIBLE, ben.findViewById(R.id.messageCountTV).getVisibility());
		assertEquals("Chloe Dubois", BaseActivity.friendsTable.findUserData(3).full_name);
		// The rows share one Picasso (its dispatcher thread) however often they are bound.
		assertTrue(picassoThreads() - picassos <= 1);

		ListView list = (ListView) friends.findViewById(R.id.friendsLV);
		list.performItemClick(ben, position(2), position(2));
		Intent next = nextStarted(friends);
		assertEquals(IndividualChatListActivity.class.getName(), next.getComponent().getClassName());
		// Tapping a row records the tapped friend in myself.newUserData before the chat opens.
		assertEquals(2, friends.myself.newUserData.id);
	}

	@Test
	public void theHeartbeatBringsNewMessagesAsUnreadCountsAndFriendsChanges() throws Exception {
		String ben = benSignsIn();
		friends = signIn("anna@example.com", "anna123");
		// Waits for Ben's row to exist and show as online.
		waitFor(() -> row(2) != null && text(row(2), R.id.lastSeenTV).equals("Online"));

		call(ben, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Hi Anna");
		call(ben, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Are you there?");
		waitFor(() -> text(row(2), R.id.messageCountTV).equals("2"));
		ChatServer.User anna = server.findUser("anna@example.com");
		// Anna's inbox on the server empties once the app has fetched the messages.
		waitFor(() -> anna.inbox.isEmpty());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.new_msgIV).getVisibility());

		// With status 0 the next refresh switches Ben's row to a last-seen text.
		server.findUser("ben@example.com").statusId = 0;
		waitFor(() -> text(row(2), R.id.lastSeenTV).startsWith("Last seen"));
	}

	@Test
	public void aFriendsGroupPostIsNeitherCountedOnTheirRowNorReadInTheirChat() throws Exception {
		String ben = benSignsIn();
		// Ben creates group Hike, adds Anna (id 1) and posts to it, then sends her one direct
		// message.
		int hike = new JSONObject(call(ben, "api/group/create", "Group[name]", "Hike")).getInt("id");
		call(ben, "api/group/addUsers/id/" + hike, "GroupUsers", "1");
		call(ben, "api/message/groupMsg/gid/" + hike, "Message[content]", "Meet at nine");
		call(ben, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Hi Anna");
		friends = signIn("anna@example.com", "anna123");
		waitFor(() -> row(2) != null && server.findUser("anna@example.com").inbox.isEmpty());
		// Only the direct message counts on Ben's row.
		assertEquals("1", text(row(2), R.id.messageCountTV));

		((ListView) friends.findViewById(R.id.friendsLV)).performItemClick(null, position(2), position(2));
		open(IndividualChatListActivity.class, nextStarted(friends));
		// Opening Ben's chat marks his direct message read. The group post, stored with the to-id
		// "null" and the group's id, stays unread.
		assertEquals(0, friends.messageTable.getUnreadMessage("2", null));
		assertEquals(1, friends.messageTable.getUnreadMessage("null", "" + hike));
	}

	@Test
	public void withNoFriendsTheServersMessageIsShown() {
		// Removes every user except Anna (id 1), leaving her with no friends.
		server.users.keySet().removeIf(id -> id != 1);
		friends = signIn("anna@example.com", "anna123");
		TextView noFriend = (TextView) friends.findViewById(R.id.noFriendTV);
		waitFor(() -> noFriend.getVisibility() == View.VISIBLE);
		assertEquals("You have no friends yet", noFriend.getText().toString());
		assertEquals(0, FriendsListActivity.listAdapter.getCount());
	}
}
