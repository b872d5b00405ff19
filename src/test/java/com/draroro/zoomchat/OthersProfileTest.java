/*
 * Tests the screen that shows another user's profile, reached from the friends list through the
 * chat screen's profile button. Tests check the fields loaded from the server, the mail and call
 * intents, and that unfriending or blocking returns to the friends list without Ben. bensProfile
 * sets friends and leaves the profile loaded. backToFriends checks the next screen and waits for
 * the shorter list.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import chatserver.ChatServer;

public class OthersProfileTest extends ServerTest {

	/**
	 * The friends screen from the sign-in in bensProfile.
	 */
	private FriendsListActivity friends;

	/** Anna's profile screen of Ben, opened from the chat screen's profile button. */
	private OthersProfileActivity bensProfile() {
		friends = signIn("anna@example.com", "anna123");
		waitFor(() -> FriendsListActivity.listAdapter.getCount() == 3);
		ListView list = (ListView) friends.findViewById(R.id.friendsLV);
		list.performItemClick(null, names().indexOf("Ben Carter"), 0);
		IndividualChatListActivity chat = open(IndividualChatListActivity.class, nextStarted(friends));
		chat.findViewById(R.id.userIV).performClick();
		OthersProfileActivity profile = open(OthersProfileActivity.class, nextStarted(chat));
		// The profile loads from the server after it opens, so the test waits for a name.
		waitFor(() -> text(profile, R.id.userNameTV).length() > 0);
		return profile;
	}

	private static String text(OthersProfileActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Full names in adapter order joined by commas, with the trailing comma dropped; an empty
	 * adapter gives "".
	 */
	private String names() {
		String names = "";
		for (int i = 0; i < FriendsListActivity.listAdapter.getCount(); i++) {
			names += FriendsListActivity.listAdapter.getItem(i).full_name + ",";
		}
		return names.isEmpty() ? "" : names.substring(0, names.length() - 1);
	}

	/** The friends list the screen goes back to after an unfriend or block, once loaded. */
	private void backToFriends(OthersProfileActivity profile) {
		Intent next = nextStarted(profile);
		assertEquals(FriendsListActivity.class.getName(), next.getComponent().getClassName());
		open(FriendsListActivity.class, next);
		// Two friends instead of the three at the start: Ben is gone.
		waitFor(() -> FriendsListActivity.listAdapter.getCount() == 2);
	}

	@Test
	public void showsTheFriendFromTheServerAndMailsAndCallsHim() {
		OthersProfileActivity profile = bensProfile();
		assertEquals("Ben Carter", text(profile, R.id.userNameTV));
		ChatServer.User ben = server.findUser("ben@example.com");
		assertEquals(ben.phone, text(profile, R.id.phoneTV));
		assertEquals("France", text(profile, R.id.addressTV));
		// Berlin to Paris, as the server works it out from both positions.
		double km = Double.parseDouble(text(profile, R.id.distanceTV).replace(" Km", ""));
		assertTrue(km > 850 && km < 900);

		profile.findViewById(R.id.mailIB).performClick();
		// The mail button starts an intent that wraps the mail intent in EXTRA_INTENT; its data
		// holds Ben's address.
		Intent mail = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(ben.email, mail.getData().getSchemeSpecificPart());
		// The call button is enabled because Ben's profile has a phone number.
		assertTrue(profile.findViewById(R.id.callIB).isEnabled());
		profile.findViewById(R.id.callIB).performClick();
		Intent call = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ben.phone, call.getDataString());
	}

	@Test
	public void aProfileThatDoesNotLoadLeavesTheMailButtonOff() {
		signIn("anna@example.com", "anna123");
		// User "9" is not among the signed-in user's three friends; its profile does not load, so
		// the mail button stays disabled.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OthersProfileActivity.class).putExtra("userId", "9");
		assertFalse(open(OthersProfileActivity.class, intent).findViewById(R.id.mailIB).isEnabled());
	}

	@Test
	public void unfriendRemovesTheFriendshipOnTheServer() {
		OthersProfileActivity profile = bensProfile();
		profile.findViewById(R.id.unfriendBT).performClick();
		backToFriends(profile);
		assertEquals("Chloe Dubois,Dev Patel", names());
	}

	@Test
	public void blockKeepsThemApart() throws IOException {
		OthersProfileActivity profile = bensProfile();
		profile.findViewById(R.id.blockBT).performClick();
		backToFriends(profile);
		assertEquals("Chloe Dubois,Dev Patel", names());

		String ben = call(null, "api/user/login", "LoginForm[username]", "ben@example.com", "LoginForm[password]", "ben123");
		String reply = call(ben, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "hi");
		// After the block, Ben's send to Anna is answered with NOK, and nothing reaches her inbox.
		assertTrue(reply, reply.contains("NOK"));
		assertTrue(server.findUser("anna@example.com").inbox.isEmpty());
	}
}
