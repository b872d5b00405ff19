/*
 * Tests creating, using and deleting chat groups from Anna's phone. Her actions go through the
 * real screens, while other members act by signing in to the server and posting directly through
 * as. Most tests first build group "Hike" on the server with groups or openRoom, which record its
 * id in groupId. Results are checked on both sides: in the screens' adapters and messageTable, and
 * in the server's inboxes and group lists as other members see them.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draroro.zoomchat.android.utils.PrefStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import chatserver.ChatServer.User;

public class GroupsTest extends ServerTest {
	/**
	 * Id of the group "Hike" made in the current test, used by members and the group message
	 * calls.
	 */
	private int groupId;

	@Test
	public void aGroupOfTickedFriendsIsMadeOnTheServerAndListed() throws Exception {
		// Ticking friends and tapping create opens a dialog that asks for the group's name.
		CreateGroupActivity create = createTicking("Ben Carter", "Chloe Dubois");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.groupNameET)).setText("Hike");
		dialog.findViewById(R.id.createGroupBT).performClick();
		ListView list = open(ChooseGroupActivity.class, nextStarted(create)).findViewById(R.id.groupGV);
		waitFor(() -> list.getCount() == 1);
		assertEquals("Hike", text(list.getAdapter().getView(0, null, list), R.id.groupNameTV));
		// Reading Chloe's group list shows she was added to the new group.
		JSONObject group = as("chloe@example.com", "api/group/list").getJSONArray("list").getJSONObject(0);
		assertEquals("Hike", group.getString("name"));
		groupId = group.getInt("id");
		// The creator is a member along with both ticked friends.
		assertEquals("[Anna Berg, Ben Carter, Chloe Dubois]", members("chloe@example.com"));
	}

	@Test
	public void anEmptyGroupNameDoesNothing() throws Exception {
		createTicking("Ben Carter");
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.createGroupBT).performClick();
		// With no name entered, tapping create leaves the dialog open and makes no group.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void friendsArrivingAfterTheScreenOpensAreListedAndTakenOnceTheNameIsGiven() throws Exception {
		PrefStore store = new PrefStore(RuntimeEnvironment.getApplication());
		store.setString("username", "anna@example.com");
		store.setString("password", "anna123");
		// Stored credentials let the splash screen sign Anna in on its own, so the friends screen
		// never runs. Only the group list and create screens are open while friends load.
		nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
		ChooseGroupActivity groups = open(ChooseGroupActivity.class, new Intent());
		shadowOf(groups).clickMenuItem(R.id.add_to_group);
		CreateGroupActivity create = open(CreateGroupActivity.class, nextStarted(groups));
		// The friends arrive after the create screen opened.
		waitFor(() -> create.friendsListLV.getCount() == 3);
		tick(create, "Ben Carter");
		// Ticking and tapping create adds no group locally until the name is given.
		assertTrue(create.myself.currentGroupList.isEmpty());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.groupNameET)).setText("Hike");
		dialog.findViewById(R.id.createGroupBT).performClick();
		nextStarted(create);
		assertEquals(1, create.myself.currentGroupList.size());
	}

	@Test
	public void aTextSentInTheRoomReachesTheOtherMembersInboxes() throws Exception {
		GroupChatRoomActivity room = openRoom("2,3");
		room.messageET.setText("Meet at nine");
		room.findViewById(R.id.sendIB).performClick();
		User ben = server.findUser("ben@example.com"), chloe = server.findUser("chloe@example.com");
		// Both other members receive the message; the sender is not checked.
		waitFor(() -> ben.inbox.size() == 1 && chloe.inbox.size() == 1);
		for (User u : Arrays.asList(ben, chloe)) {
			Map<String, Object> m = u.inbox.get(0);
			// Content is trimmed before comparing, as it may arrive with surrounding whitespace.
			assertEquals("Meet at nine", ((String) m.get("content")).trim());
			assertEquals(groupId, m.get("group_id"));
			assertEquals("Anna Berg", m.get("from_name"));
		}
		// The sender's own message shows once in the room.
		assertEquals(1, room.chatAdapter.getCount());
	}

	@Test
	public void aGroupMessageFromAnotherMemberShows() throws Exception {
		GroupChatRoomActivity room = openRoom("2,3");
		as("ben@example.com", "api/message/groupMsg/gid/" + groupId, "Message[content]", "See you there");
		waitFor(() -> room.chatAdapter.getCount() == 1);
		assertEquals("Ben Carter", room.chatAdapter.getItem(0).from_name);
		assertEquals("See you there", text(room.chatAdapter.getView(0, null, room.chatLV), R.id.messageTV));
		// Waiting until Anna's inbox is drained confirms the app fetched the post.
		waitFor(() -> server.findUser("anna@example.com").inbox.isEmpty());
	}

	@Test
	public void addingFriendsToTheOpenGroupRefusesOneAlreadyIn() throws Exception {
		GroupChatRoomActivity room = openRoom("2");
		shadowOf(room).clickMenuItem(R.id.add_to_group);
		CreateGroupActivity add = open(CreateGroupActivity.class, nextStarted(room));
		tick(add, "Ben Carter", "Chloe Dubois");
		nextStarted(add);
		// Ben is already in the group, so the screen shows this toast, yet Chloe is still added.
		assertEquals("Membar Already Added In List", ShadowToast.getTextOfLatestToast());
		assertEquals("[Anna Berg, Ben Carter, Chloe Dubois]", members("anna@example.com"));
	}

	@Test
	public void afterFriendsAreAddedTheRoomReopensAndOnceLeftANewGroupIsMade() throws Exception {
		GroupChatRoomActivity room = openRoom("2");
		shadowOf(room).clickMenuItem(R.id.add_to_group);
		CreateGroupActivity add = open(CreateGroupActivity.class, nextStarted(room));
		tick(add, "Dev Patel");
		Intent next = nextStarted(add);
		// Once the add succeeds the group room opens again.
		assertEquals(GroupChatRoomActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("[Anna Berg, Ben Carter, Dev Patel]", members("anna@example.com"));

		// Leaving the room and creating "Picnic" with Chloe must make a new group. Chloe, never in
		// Hike, then sees only Picnic.
		open(GroupChatRoomActivity.class, next).onBackPressed();
		ChooseGroupActivity groups = open(ChooseGroupActivity.class, new Intent());
		shadowOf(groups).clickMenuItem(R.id.add_to_group);
		tick(open(CreateGroupActivity.class, nextStarted(groups)), "Chloe Dubois");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.groupNameET)).setText("Picnic");
		dialog.findViewById(R.id.createGroupBT).performClick();
		waitFor(() -> listed("chloe@example.com", "api/group/list", "name").equals("[Picnic]"));
	}

	@Test
	public void aMessageForAnotherGroupLeavesTheRoomSendingToItsOwn() throws Exception {
		GroupChatRoomActivity room = openRoom("2");
		// Chloe builds her own group with Anna and posts to it while Anna's Hike room is open.
		int climbing = as("chloe@example.com", "api/group/create", "Group[name]", "Climbing").getInt("id");
		as("chloe@example.com", "api/group/addUsers/id/" + climbing, "GroupUsers", "1");
		as("chloe@example.com", "api/message/groupMsg/gid/" + climbing, "Message[content]", "Rope?");
		waitFor(() -> server.findUser("anna@example.com").inbox.isEmpty());
		room.messageET.setText("Meet at nine");
		room.findViewById(R.id.sendIB).performClick();
		User ben = server.findUser("ben@example.com");
		waitFor(() -> ben.inbox.size() == 1);
		// A message sent after that still goes to Hike, not to the group whose message last
		// arrived.
		assertEquals(groupId, ben.inbox.get(0).get("group_id"));
	}

	@Test
	public void aOneToOneMessageInTheRoomIsStoredAndNotified() throws Exception {
		GroupChatRoomActivity room = openRoom("2");
		as("ben@example.com", "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Psst");
		waitFor(() -> server.findUser("anna@example.com").inbox.isEmpty());
		// A direct message arriving in a group room is stored under Ben's id and raises one
		// notification. It is not added to the room's list, and the room stays open.
		assertEquals("Psst", room.messageTable.getAllList("2", null).get(0).message);
		assertEquals(1, shadowOf(room.getSystemService(NotificationManager.class)).size());
		assertEquals(0, room.chatAdapter.getCount());
		assertFalse(room.isFinishing());
	}

	@Test
	public void openingTheRoomReadsItsMessagesAndLeavesOneToOnesUnread() throws Exception {
		ChooseGroupActivity groups = groups("2");
		as("ben@example.com", "api/message/groupMsg/gid/" + groupId, "Message[content]", "See you there");
		as("ben@example.com", "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Psst");
		waitFor(() -> server.findUser("anna@example.com").inbox.isEmpty());
		((ListView) groups.findViewById(R.id.groupGV)).performItemClick(null, 0, 0);
		GroupChatRoomActivity room = open(GroupChatRoomActivity.class, nextStarted(groups));
		// Opening the room marks its group messages read, while Ben's direct message stays unread.
		assertEquals(0, room.messageTable.getUnreadMessage("null", "" + groupId));
		assertEquals(1, room.messageTable.getUnreadMessage("2", null));
	}

	@Test
	public void aMemberIsRemovedFromTheStripAndFromTheDetails() throws Exception {
		GroupChatRoomActivity room = openRoom("2,3");
		// The strip's first child holds one view per member: Anna, Ben and Chloe.
		assertEquals(3, ((ViewGroup) room.membersGV.getChildAt(0)).getChildCount());
		row(room.membersGV.getAdapter(), "Ben Carter").findViewById(R.id.deleteIB).performClick();
		// Removal needs the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Removed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, ((ViewGroup) room.membersGV.getChildAt(0)).getChildCount());
		assertEquals("[Anna Berg, Chloe Dubois]", members("chloe@example.com"));

		shadowOf(room).clickMenuItem(R.id.groupDetailIB);
		GroupDetailActivity detail = open(GroupDetailActivity.class, nextStarted(room));
		assertEquals("Hike", ((TextView) detail.findViewById(R.id.groupNameTV)).getText().toString());
		ListView list = detail.findViewById(R.id.groupmembersLV);
		// The detail list's remove button has its own id, DeleteIB, unlike the strip's deleteIB.
		row(list.getAdapter(), "Chloe Dubois").findViewById(R.id.DeleteIB).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> members("anna@example.com").equals("[Anna Berg]"));

		shadowOf(room).clickMenuItem(R.id.groupMembersIB);
		GridView grid = open(GroupMembersActivity.class, nextStarted(room)).findViewById(R.id.membersGV);
		// After both removals only Anna is listed.
		assertEquals("[Anna Berg]", names(grid.getAdapter()));
	}

	@Test
	public void aReusedMemberRowAsksToRemoveItsOwnMember() throws Exception {
		ListAdapter strip = openRoom("2").membersGV.getAdapter();
		// Binds position 1 into the recycled view from position 0. The remove dialog must name
		// Ben, the member now bound there, not the earlier one.
		strip.getView(1, strip.getView(0, null, null), null).findViewById(R.id.deleteIB).performClick();
		assertEquals("Are you sure to remove Ben Carter from group ?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aGroupIsDeletedFromTheList() throws Exception {
		ListView list = groups("2").findViewById(R.id.groupGV);
		// The delete icon on the group's row removes the group.
		list.getAdapter().getView(0, null, list).findViewById(R.id.deleteUserIV).performClick();
		waitFor(() -> "Group deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getCount());
		// Ben's list being empty as well shows the server deleted the group.
		assertEquals(0, as("ben@example.com", "api/group/list").getJSONArray("list").length());
	}

	private FriendsListActivity signedIn() {
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		// The friends must be loaded, with all 3 tracked, before the menu can build a group from
		// them.
		waitFor(() -> friends.chatTracker.list != null && friends.chatTracker.list.size() == 3);
		return friends;
	}

	private CreateGroupActivity createTicking(String... names) {
		FriendsListActivity friends = signedIn();
		shadowOf(friends).clickMenuItem(R.id.add_to_group);
		CreateGroupActivity create = open(CreateGroupActivity.class, nextStarted(friends));
		tick(create, names);
		return create;
	}

	/** Ticks the named friends' boxes and taps the screen's button. */
	private void tick(CreateGroupActivity screen, String... names) {
		for (String name : names) {
			// Each friend's row is found by name and its checkbox clicked; the button below then
			// submits the ticked set.
			row(screen.friendsListLV.getAdapter(), name).findViewById(R.id.addFriendCB).performClick();
		}
		screen.findViewById(R.id.createGroupBT).performClick();
	}

	/** Anna's group "Hike" with the given members, made by her on the server; her group list. */
	private ChooseGroupActivity groups(String members) throws Exception {
		groupId = as("anna@example.com", "api/group/create", "Group[name]", "Hike").getInt("id");
		// members is a comma-separated list of user ids, e.g. "2,3" for Ben and Chloe.
		as("anna@example.com", "api/group/addUsers/id/" + groupId, "GroupUsers", members);
		FriendsListActivity friends = signedIn();
		shadowOf(friends).clickMenuItem(R.id.groups);
		ChooseGroupActivity groups = open(ChooseGroupActivity.class, nextStarted(friends));
		waitFor(() -> ((ListView) groups.findViewById(R.id.groupGV)).getCount() == 1);
		return groups;
	}

	private GroupChatRoomActivity openRoom(String members) throws Exception {
		ChooseGroupActivity groups = groups(members);
		((ListView) groups.findViewById(R.id.groupGV)).performItemClick(null, 0, 0);
		GroupChatRoomActivity room = open(GroupChatRoomActivity.class, nextStarted(groups));
		// The room is ready once its members adapter exists.
		waitFor(() -> room.groupMembersAdapter != null);
		return room;
	}

	private static View row(ListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, null);
			if (text(row, R.id.namesTV).equals(name)) {
				return row;
			}
		}
		// A missing name fails the test instead of returning null.
		throw new AssertionError("no row " + name);
	}

	private static String names(ListAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(text(adapter.getView(i, null, null), R.id.namesTV));
		}
		return names.toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The group's members as the server lists them to one of them. */
	private String members(String email) {
		return listed(email, "api/group/users/id/" + groupId, "user_name");
	}

	/** One field of each entry of the list that the server hands one of the users. */
	private String listed(String email, String action, String field) {
		try {
			JSONArray list = as(email, action).getJSONArray("list");
			List<String> names = new ArrayList<>();
			for (int i = 0; i < list.length(); i++) {
				names.add(list.getJSONObject(i).getString(field));
			}
			return names.toString();
		} catch (Exception e) {
			// Checked exceptions are wrapped so the method can be called inside waitFor
			// conditions.
			throw new AssertionError(e);
		}
	}

	/** A call of another of the users' phones: it signs in (password: name + "123") and posts. */
	private JSONObject as(String email, String action, String... form) throws Exception {
		String session = call(null, "api/user/login", "LoginForm[username]", email, "LoginForm[password]",
				email.replaceAll("@.*", "123"));
		// The form is posted with the session returned by the sign-in, and the answer is parsed as
		// JSON.
		return new JSONObject(call(session, action, form));
	}
}
