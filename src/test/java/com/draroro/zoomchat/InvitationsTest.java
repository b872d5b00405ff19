/*
 * Tests the ways of inviting friends: the manual form, the contact list for phone numbers or
 * e-mail addresses, and the map of friends. The server prints each invitation to standard output.
 * captureConsole and restoreConsole therefore swap System.out around every test, and the
 * assertions search the captured text for "To: …" blocks. toastOf clears the last toast, runs an
 * action and waits for a new toast; that toast is how each server answer is observed.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.draroro.zoomchat.invitefriends.InviteFriendsActivity;
import com.draroro.zoomchat.invitefriends.InviteFriendsListActivity;
import com.draroro.zoomchat.invitefriends.MapSearchActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import chatserver.ChatServer;

public class InvitationsTest extends ServerTest {
	/** The server stand-in "mails" each invitation on its console. */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * The original System.out, put back after each test so later output is not captured here.
	 */
	private PrintStream stdout;

	@Before
	public void captureConsole() {
		stdout = System.out;
		// Autoflush pushes each printed line into console before an assertion reads it.
		System.setOut(new PrintStream(console, true));
	}

	@After
	public void restoreConsole() {
		System.setOut(stdout);
	}


	/** The toast that the action leads to, once the server has answered. */
	private String toastOf(Runnable action) {
		// Clearing first stops a toast from an earlier step from ending the wait.
		ShadowToast.reset();
		action.run();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Fills the three form fields and presses invite; returns the toast the form shows.
	 */
	private String invite(InviteFriendsActivity form, String name, String phone, String email) {
		((EditText) form.findViewById(R.id.nameET)).setText(name);
		((EditText) form.findViewById(R.id.phoneET)).setText(phone);
		((EditText) form.findViewById(R.id.emailET)).setText(email);
		return toastOf(() -> form.findViewById(R.id.inviteBT).performClick());
	}

	/**
	 * Signs Anna in and opens the invite form from the friends screen's menu.
	 */
	private InviteFriendsActivity openForm() {
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		shadowOf(friends).clickMenuItem(R.id.inviteIB);
		return open(InviteFriendsActivity.class, nextStarted(friends));
	}

	@Test
	public void theFormInvitesAFriendOnceAndKeepsTheInputWhenRefused() {
		InviteFriendsActivity form = openForm();
		// An empty phone number is accepted when an e-mail address is given.
		assertEquals("Invitation sent", invite(form, "Eve", "", "eve@example.org"));
		// The printed mail names the sender by Anna's full name and the friend by the name typed.
		assertTrue(console.toString().contains("To: eve@example.org\nAnna Berg invites Eve to ZoomChat."));
		// A successful invitation clears the form.
		assertEquals("", ((EditText) form.findViewById(R.id.nameET)).getText().toString());

		// The server answers already_sent for the same contact, and the form keeps what was typed.
		assertEquals("Error while inviting friends", invite(form, "Eve", "", "EVE@example.org"));
		assertEquals("Eve", ((EditText) form.findViewById(R.id.nameET)).getText().toString());
	}

	@Test
	public void theFormRefusesAnEmptyNameAndABadEmail() {
		// Built without signing in. All three refusals below come from the input alone.
		InviteFriendsActivity form = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
		// With every field empty, the general message comes before the name check.
		assertEquals("Please fill in at least one field", invite(form, "", "", ""));
		// A name is required even when phone and e-mail are filled.
		assertEquals("Please enter your friend's name", invite(form, "", "5550199", "eve@example.org"));
		// An address with no dot after the @ is refused.
		assertEquals("Invalid email address", invite(form, "Eve", "5550199", "eve@example"));
	}

	/**
	 * The contacts list that the form's chooser opens for the choice (0 phone numbers, 1 e-mail
	 * addresses): two rows, both selected with "select all".
	 */
	private InviteFriendsListActivity contactsListed(int choice) {
		InviteFriendsActivity form = openForm();
		form.findViewById(R.id.fromContactBT).performClick();
		// Picks the chooser item, which opens the list screen for that kind of contact.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		InviteFriendsListActivity list = open(InviteFriendsListActivity.class, nextStarted(form));
		ListView rows = (ListView) list.findViewById(R.id.pcl_contactListView);
		// The contacts load after the screen opens, so the test waits for the adapter.
		waitFor(() -> rows.getAdapter() != null);
		assertEquals(2, rows.getAdapter().getCount());
		list.findViewById(R.id.allSelectcheckbox).performClick();
		return list;
	}

	@Test
	public void phoneContactsAreAllInvitedWithTheCountryCode() {
		Contacts.serve(new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
				new Object[] { 1, "Yan Li", "+1 (555) 123-4567" }, new Object[] { 2, "Zoe Adams", "7700 900123" });
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// The SIM country "gb" gives the country code for numbers that have none.
		shadowOf(phone).setSimCountryIso("gb");
		InviteFriendsListActivity list = contactsListed(0);
		assertEquals("Invitation sent to 2 contact(s)", toastOf(() -> list.findViewById(R.id.inviteBT).performClick()));
		// "+1 (555) 123-4567" is sent as "+15551234567": spaces and brackets are dropped and the
		// given code is kept.
		assertTrue(console.toString().contains("To: +15551234567\nAnna Berg invites Yan Li"));
		// "7700 900123" has no code, so it gets the gb code 44: "+447700900123".
		assertTrue(console.toString().contains("To: +447700900123\nAnna Berg invites Zoe Adams"));
		// The list screen closes after sending.
		assertTrue(list.isFinishing());
	}

	@Test
	public void aRowTapUnselectsItsContactAndALocalNumberLosesItsTrunkZero() {
		Contacts.serve(new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER },
				new Object[] { 1, "Yan Li", "+1 (555) 123-4567" }, new Object[] { 2, null, "07700 900123" });
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
		InviteFriendsListActivity list = contactsListed(0);
		ListView rows = (ListView) list.findViewById(R.id.pcl_contactListView);
		// Waits until both rows are laid out, so row 0 can be tapped.
		waitFor(() -> rows.getChildCount() == 2);
		// After "select all", tapping row 0 unselects Yan Li.
		rows.getChildAt(0).performClick();
		assertEquals("Invitation sent to 1 contact(s)", toastOf(() -> list.findViewById(R.id.inviteBT).performClick()));
		// "07700 900123" drops its leading 0 before 44 is added, and the nameless contact is
		// addressed as "you".
		assertTrue(console.toString().contains("To: +447700900123\nAnna Berg invites you"));
		// The unselected contact gets no invitation at all.
		assertFalse(console.toString().contains("Yan Li"));
	}

	@Test
	public void emailContactsAreListedAndAllInvitedByTheirAddresses() {
		Contacts.serve(new String[] { Email._ID, Email.DATA }, new Object[] { 1, "yan@example.org" },
				new Object[] { 2, "zoe@example.org" });
		InviteFriendsListActivity list = contactsListed(1);
		assertEquals("Invitation sent to 2 contact(s)", toastOf(() -> list.findViewById(R.id.inviteBT).performClick()));
		assertTrue(console.toString().contains("To: yan@example.org\n"));
		assertTrue(console.toString().contains("To: zoe@example.org\n"));
	}

	@Test
	public void friendsAreMarkersThatInviteAndTheRadiusChoiceIsKept() {
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		shadowOf(friends).clickMenuItem(R.id.mapIB);
		MapSearchActivity map = open(MapSearchActivity.class, nextStarted(friends));
		GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Markers are added only after the friends load.
		waitFor(() -> !googleMap.getMarkers().isEmpty());
		List<String> titles = new ArrayList<>();
		for (Marker marker : googleMap.getMarkers()) {
			titles.add(marker.getTitle());
		}
		// One marker per friend, titled with the full name, in this order.
		assertEquals(Arrays.asList("Ben Carter", "Chloe Dubois", "Dev Patel"), titles);
		assertEquals(48.8566, googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);

		// Tapping Dev's info window asks whether to invite him; the positive button confirms.
		googleMap.clickInfoWindow(googleMap.getMarkers().get(2));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invitation sent", toastOf(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		// The map invitation goes to Dev's phone number.
		assertTrue(console.toString().contains("To: 5550104\nAnna Berg invites Dev Patel"));

		shadowOf(map).clickMenuItem(R.id.radiusIV);
		AlertDialog radius = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The third radius choice reads "300 km".
		assertEquals("300 km", radius.getListView().getAdapter().getItem(2).toString());
		shadowOf(radius).clickOnItem(2);
		shadowOf(map).clickMenuItem(R.id.radiusIV);
		// Reopening the dialog shows the third item still checked, so the choice was kept.
		assertEquals(2, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCheckedItemPosition());
	}

	@Test
	public void theMapOpensWithNoMarkersWhenNoFriendHasAPosition() {
		// With every latitude set to 0, no friend has a position to show.
		for (ChatServer.User user : server.users.values()) {
			user.lat = 0;
		}
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		shadowOf(friends).clickMenuItem(R.id.mapIB);
		MapSearchActivity map = open(MapSearchActivity.class, nextStarted(friends));
		// map.list holding all three friends proves the load finished, so the empty marker list is
		// not just a wait too short.
		waitFor(() -> map.list.size() == 3);
		assertTrue(((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers().isEmpty());
	}
}
