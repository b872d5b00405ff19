package com.draroro.zoomchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.draroro.zoomchat.android.utils.PrefStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends ServerTest {

	@Test
	public void storedCredentialsSignInAndOpenTheFriendsList() {
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		UserData app = (UserData) friends.getApplication();
		assertEquals(1, app.myId);
		assertEquals("Anna Berg", app.myData.full_name);
		assertEquals("anna@example.com", app.myData.email);
		assertTrue(friends.syncManager.bLoggedin);
	}

	@Test
	public void withNothingStoredRecoveryMailsAPasswordThatSignsIn() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(PasswordRecovery.class.getName(), next.getComponent().getClassName());

		PasswordRecovery recovery = open(PasswordRecovery.class, next);
		((EditText) recovery.findViewById(R.id.emailET)).setText("ben@example.com");
		String oldPassword = server.findUser("ben@example.com").password;
		((Button) recovery.findViewById(R.id.sendEmailBT)).performClick();
		next = nextStarted(recovery);
		String mailed = server.findUser("ben@example.com").password;
		assertTrue(!mailed.equals(oldPassword));

		NewPasswordActivity newPassword = open(NewPasswordActivity.class, next);
		((EditText) newPassword.findViewById(R.id.newPasswordET)).setText(mailed);
		((Button) newPassword.findViewById(R.id.submitBT)).performClick();
		next = nextStarted(newPassword);
		assertEquals(FriendsListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, ((UserData) newPassword.getApplication()).myId);
	}

	@Test
	public void recoveryForAnUnknownEmailShowsTheServersErrorAndStays() {
		PasswordRecovery recovery = Robolectric.buildActivity(PasswordRecovery.class).setup().get();
		((EditText) recovery.findViewById(R.id.emailET)).setText("nobody@example.com");
		recovery.findViewById(R.id.sendEmailBT).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No account with this email", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(recovery).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersError() {
		PrefStore store = new PrefStore(RuntimeEnvironment.getApplication());
		store.setString("username", "anna@example.com");
		store.setString("password", "wrong");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(PasswordRecovery.class.getName(), next.getComponent().getClassName());
		assertEquals("Incorrect username or password", ShadowToast.getTextOfLatestToast());
	}
}
