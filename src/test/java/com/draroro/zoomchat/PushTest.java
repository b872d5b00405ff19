/*
 * Drives the push path under Robolectric against ServerTest's loopback chat server. An intent sent
 * as the push service would reaches GCMBroadcastReceiver, which starts GCMIntentService, and the
 * test then runs that service itself. The tests check that boot registers and the id reaches the
 * server. They check that a push with no screen in front becomes a notification whose tap signs in
 * through SplashActivity and opens the conversation. They check that a push with a screen in front
 * makes it fetch the message, and that a lost session signs in again from that screen. Each waits
 * through waitFor, since the server's replies arrive on the main looper.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.draroro.zoomchat.android.utils.PrefStore;
import com.draroro.zoomchat.model.UserDataItem;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import chatserver.ChatServer;

public class PushTest extends ServerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	/** Hands an intent to the app the way the push service does: to GCMBroadcastReceiver. */
	private void fromPushService(Intent intent) {
		// The broadcast carries the package name as its category, and idling the main looper
		// delivers it to the receiver.
		app.sendBroadcast(intent.addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records started services instead of running them, so the service is built
		// from the recorded intent and given its start command here.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
	}

	/** A push of Ben's messages, plus extras as name, value pairs. */
	private Intent push(String... extras) {
		// Ben's id 2 is the from_id, and his session_id "12" is the id the notification is posted
		// under, as getNotification(12) reads it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from_id", "2")
				.putExtra("from_name", "Ben Carter").putExtra("session_id", "12").putExtra("state_id", "1")
				.putExtra("count", "3");
		// Extras come in name, value pairs, so an odd count would read past the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		return push;
	}

	/** Anna is signed up on this phone, with no screen open. */
	private void storeCredentials() {
		PrefStore store = new PrefStore(app);
		store.setString("username", "anna@example.com");
		store.setString("password", "anna123");
	}

	/** Taps the notification: SplashActivity signs in, opens the friends list and over it the chat returned. */
	private Intent tap(Notification notification) {
		// The last intent of the content intent's stack, the splash screen, is the one on top.
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		SplashActivity splash = open(SplashActivity.class, stack[stack.length - 1]);
		// Robolectric hands back the latest started screen first, so the chat, started after the
		// friends list, comes out before it.
		Intent chat = nextStarted(splash);
		assertEquals(FriendsListActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		return chat;
	}

	@Test
	public void bootRegistersAndTheRegistrationIdReachesTheServer() {
		signIn("anna@example.com", "anna123");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// A signed-in user with no registration id makes boot start a REGISTER service.
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

		fromPushService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertEquals("reg-42", server.findUser("anna@example.com").deviceToken);
		// The id is kept both on the server, as the user's device token, and in PrefStore.
		assertEquals("reg-42", new PrefStore(app).getString(GCMIntentService.GCM_REG_ID));

		// Registered on the server with the id kept: the next boot does not register again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aPushWhileOfflineIsANotificationWhoseTapOpensTheConversation() {
		storeCredentials();
		fromPushService(push());
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getNotification(12);
		assertEquals("Ben Carter", shadowOf(notification).getContentTitle());
		// The title is from_name, and the text is built from count, 3.
		assertEquals("3 new message(s) received", shadowOf(notification).getContentText());
		// Without a screen in front, nothing may be broadcast in-app.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			assertFalse(Consts.DISPLAY_MESSAGE_ACTION.equals(sent.getAction()));
		}

		Intent chat = tap(notification);
		assertEquals(IndividualChatListActivity.class.getName(), chat.getComponent().getClassName());
		IndividualChatListActivity screen = open(IndividualChatListActivity.class, chat);
		assertEquals("Ben Carter", ((TextView) screen.findViewById(R.id.chaterNameTV)).getText().toString());
	}

	@Test
	public void aGroupPushOpensTheGroupRoom() {
		storeCredentials();
		fromPushService(push("group_id", "7", "group_name", "Climbing"));
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// With group_id and group_name, the group's name becomes the title instead of the
		// sender's.
		assertEquals("Climbing", shadowOf(notification).getContentTitle());

		Intent room = tap(notification);
		assertEquals(GroupChatRoomActivity.class.getName(), room.getComponent().getClassName());
		GroupChatRoomActivity screen = open(GroupChatRoomActivity.class, room);
		assertEquals("Climbing", ((TextView) screen.findViewById(R.id.groupNameTV)).getText().toString());
	}

	@Test
	public void aPushWhileOnlineMakesTheScreenInFrontFetchTheMessage() throws IOException {
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		// No heartbeat: only the push can make the screen fetch.
		friends.chatTracker.stopTimer();
		// The login call returns Ben's session cookie, which the next call sends.
		String ben = call(null, "api/user/login", "LoginForm[username]", "ben@example.com", "LoginForm[password]", "ben123");
		call(ben, "api/message/sendMessage", "Message[to_id]", "1", "Message[content]", "Are you there?");

		fromPushService(push());
		// The inbox empties once the app has fetched the message, which is then stored under Ben's
		// id, "2".
		waitFor(() -> server.findUser("anna@example.com").inbox.isEmpty());
		assertEquals("Are you there?", friends.messageTable.getAllList("2", null).get(0).message);
		// The push's extras go only to this app.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (Consts.DISPLAY_MESSAGE_ACTION.equals(sent.getAction())) {
				assertEquals(app.getPackageName(), sent.getPackage());
			}
		}
	}

	@Test
	public void aLostSessionSignsInAgainOnTheScreenInFront() throws IOException {
		storeCredentials();
		fromPushService(push());
		waitFor(() -> shadowOf(notifications).size() == 1);
		IndividualChatListActivity chat = open(IndividualChatListActivity.class, tap(shadowOf(notifications).getNotification(12)));
		// The server restarts and forgets the session: the next heartbeat is refused.
		int port = server.getPort();
		server.stop();
		server = new ChatServer(port, new File("stubs/chat-server/users.txt"));
		server.start();
		UserDataItem before = chat.myself.myData;
		// Signing in again replaces myData with a newly parsed object, so a reference compare
		// shows it.
		waitFor(() -> chat.myself.myData != before);
		// Signed in again from the chat in front, not from the finished splash screen, which would
		// open the tapped conversation once more.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
