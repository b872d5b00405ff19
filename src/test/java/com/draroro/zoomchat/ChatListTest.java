/*
 * Checks that the signed-in user's chat list shows seven sample chats and that the search box
 * filters them. The test opens the screen from the friends list menu and builds the options menu
 * itself, since Robolectric creates none, to reach the SearchView.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class ChatListTest extends ServerTest {

	@Test
	public void sampleChatsAreListedAndFilteredByTheQuery() {
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		shadowOf(friends).clickMenuItem(R.id.chatListIB);
		ChatListActivity chats = open(ChatListActivity.class, nextStarted(friends));
		ListView list = chats.findViewById(R.id.chatLV);
		assertEquals(7, list.getCount());

		// Robolectric builds no options menu for a screen (robolectric#4435): the screen fills one here.
		Menu menu = new RoboMenu(chats);
		chats.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.getItem(0).getActionView();
		// Submitting "hello" keeps only the chats whose text contains it, in list order. Clearing
		// the query without submitting restores all 7.
		search.setQuery("hello", true);
		assertEquals("[hello how are you, hello]", lines(list));
		search.setQuery("", false);
		assertEquals(7, list.getCount());
	}

	private static String lines(ListView list) {
		List<Object> lines = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			lines.add(list.getItemAtPosition(i));
		}
		return lines.toString();
	}
}
