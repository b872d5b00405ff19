/*
 * Tests Anna's own profile screen: loading it from the server, choosing a picture from the camera
 * or the gallery, cropping it, and updating. profile opens the screen and waits until the phone
 * field is filled, which shows the data arrived. choose taps the picture view and a dialog item,
 * then returns the picker intent. crop plays the crop screen, writes a JPEG as its output and
 * returns those bytes. The test then compares them with what the server stores.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import chatserver.ChatServer;

public class ProfileTest extends ServerTest {

	private ChatServer.User anna() {
		return server.findUser("anna@example.com");
	}

	private ProfileActivity profile() {
		ProfileActivity profile = open(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
		waitFor(() -> !field(profile, R.id.phoneET).getText().toString().isEmpty());
		return profile;
	}

	private static EditText field(Activity screen, int id) {
		return (EditText) screen.findViewById(id);
	}

	/** Takes the picture choice ("Camera" 0, "Gallery" 1) and returns the picker's intent. */
	private Intent choose(ProfileActivity profile, int which) {
		profile.findViewById(R.id.displayPicV).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return nextStarted(profile);
	}

	/** Plays the crop screen: checks it crops square and writes its output; returns the bytes. */
	private byte[] crop(ProfileActivity profile, Uri source) throws IOException {
		Intent crop = nextStarted(profile);
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(source, crop.getData());
		// The two defaults differ (0 and -1), so a missing extra fails the square check instead of
		// passing by chance.
		assertEquals(crop.getIntExtra("aspect_x", 0), crop.getIntExtra("aspect_y", -1));
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 40×40 JPEG; its bytes are later compared with the image the server serves.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Files.write(new File(out.getPath()).toPath(), jpeg.toByteArray());
		// The crop result hands back the output URI that the screen then uploads.
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
		return jpeg.toByteArray();
	}

	private void update(ProfileActivity profile, String name) {
		field(profile, R.id.userNameET).setText(name);
		profile.findViewById(R.id.updateBT).performClick();
	}

	@Test
	public void loadsTheProfileAndUpdatesItWithACroppedCameraPicture() throws IOException {
		// The phone is set on the server before sign-in, so the loaded screen shows it.
		anna().phone = "5550199";
		FriendsListActivity friends = signIn("anna@example.com", "anna123");
		shadowOf(friends).clickMenuItem(R.id.profileIB);
		ProfileActivity profile = open(ProfileActivity.class, nextStarted(friends));
		waitFor(() -> field(profile, R.id.phoneET).getText().toString().equals("5550199"));
		assertEquals(anna().email, field(profile, R.id.emailET).getText().toString());

		Intent camera = choose(profile, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera result has no data; the screen crops the file at its own EXTRA_OUTPUT URI,
		// which crop checks as the source.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		byte[] picture = crop(profile, shot);
		update(profile, "Anna Smith");
		waitFor(profile::isFinishing);
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		assertEquals("Anna Smith", anna().fullName);
		// The server's image URL serves exactly the cropped bytes.
		assertArrayEquals(picture, new URL(anna().image).openStream().readAllBytes());
	}

	@Test
	public void aGalleryPictureIsUploadedOnceNotWithTheNextUpdate() throws IOException {
		signIn("anna@example.com", "anna123");
		ProfileActivity profile = profile();
		Uri picked = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"));
		String before = anna().image;
		shadowOf(profile).receiveResult(choose(profile, 1), Activity.RESULT_CANCELED, null);
		// A cancelled gallery pick starts no crop screen.
		assertEquals(null, shadowOf(profile).getNextStartedActivity());
		shadowOf(profile).receiveResult(choose(profile, 1), Activity.RESULT_OK, new Intent().setData(picked));
		crop(profile, picked);
		update(profile, "Anna Smith");
		waitFor(profile::isFinishing);
		String uploaded = anna().image;
		assertNotEquals(before, uploaded);

		// A fresh profile screen, where the earlier pick must not carry over.
		ProfileActivity again = profile();
		// A cancelled camera starts no crop and leaves nothing to upload.
		shadowOf(again).receiveResult(choose(again, 0), Activity.RESULT_CANCELED, null);
		assertEquals(null, shadowOf(again).getNextStartedActivity());
		update(again, "Anna Jones");
		waitFor(again::isFinishing);
		assertEquals("Anna Jones", anna().fullName);
		// The image URL is unchanged, so the earlier picture was not uploaded again.
		assertEquals(uploaded, anna().image);
	}

	@Test
	public void anUpdateWithAnEmptyFieldIsRefused() {
		signIn("anna@example.com", "anna123");
		ProfileActivity profile = profile();
		update(profile, "");
		// An empty name is refused before any request, with the mandatory-fields toast.
		assertEquals(profile.getString(R.string.allfields_are_mandatory), ShadowToast.getTextOfLatestToast());
	}
}
