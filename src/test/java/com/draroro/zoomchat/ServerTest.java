package com.draroro.zoomchat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.draroro.zoomchat.android.utils.PrefStore;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chatserver.ChatServer;

/**
 * Runs each test against its own chat server stand-in on the loopback, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected ChatServer server;

	@Before
	public void startServer() throws Exception {
		server = new ChatServer(0, new File("stubs/chat-server/users.txt"));
		server.start();
		Consts.SERVER_REMOTE_URL = server.getUrl();
	}

	@After
	public void stopServer() {
		// A heartbeat left running would reach the next test's server with this test's app.
		ZoomChatTracker tracker = ((UserData) RuntimeEnvironment.getApplication()).chatTracker;
		if (tracker != null) {
			tracker.stopTimer();
		}
		server.stop();
	}

	/**
	 * Runs the main looper, where the server's replies arrive, until the condition holds.
	 */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The screen that the given one starts next, once it has started one.
	 */
	protected Intent nextStarted(Activity activity) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Signs in as a user the way the app starts: stored credentials, then SplashActivity, which
	 * opens the friends list.
	 */
	protected FriendsListActivity signIn(String email, String password) {
		PrefStore store = new PrefStore(RuntimeEnvironment.getApplication());
		store.setString("username", email);
		store.setString("password", password);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertNotNull(next.getComponent());
		assertTrue(next.getComponent().getClassName().endsWith("FriendsListActivity"));
		return open(FriendsListActivity.class, next);
	}

	/**
	 * Calls the server as another user's client would: form fields as name, value pairs. The login
	 * call returns its session cookie, which later calls take as session; other calls return the
	 * reply.
	 */
	protected String call(String session, String action, String... form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + action).openConnection();
		c.setDoOutput(true);
		if (session != null) {
			c.setRequestProperty("Cookie", session);
		}
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append('&').append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String cookie = c.getHeaderField("Set-Cookie");
		return cookie != null ? cookie.split(";")[0] : reply;
	}

	/**
	 * The phone's contacts, as the contacts provider hands them out: the rows a test serves, or of
	 * those the rows of the contact whose id (the first column) a query's argument names.
	 */
	public static class Contacts extends ContentProvider {
		private static String[] columns;
		private static Object[][] rows;

		static void serve(String[] columns, Object[]... rows) {
			Contacts.columns = columns;
			Contacts.rows = rows;
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Object[] row : rows) {
				if (args == null || String.valueOf(row[0]).equals(args[0])) {
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
