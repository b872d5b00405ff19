/*
 * Drives the attachment screen under Robolectric against the test chat server. The screen is
 * opened with a path or URL and a MIME type, and the tests check which view it puts in imageViewLL
 * and what a download writes under the app folder on external storage. They also check which
 * viewer intents it starts for media errors and other types. Picture checks compare decoded pixels
 * of a user's avatar from the server with the bitmap the view finally holds.
 */
package com.draroro.zoomchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class AttachmentsTest extends ServerTest {

	private AttachmentsActivity show(String path, String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttachmentsActivity.class);
		// The screen reads its source from "image_file" and its MIME type from "file_type".
		return open(AttachmentsActivity.class, intent.putExtra("image_file", path).putExtra("file_type", type));
	}

	private static View shown(Activity screen) {
		// The viewer the screen chose (image, video player) is the first child of imageViewLL.
		return ((LinearLayout) screen.findViewById(R.id.imageViewLL)).getChildAt(0);
	}

	private static File appFile(String type, String name) {
		// Downloads land in <external storage>/APP_DIR/<type>/<name>, where type is "image" or
		// "audio" in these tests.
		return new File(Environment.getExternalStorageDirectory(), Consts.APP_DIR + "/" + type + "/" + name);
	}

	private byte[] png(String email) throws IOException {
		return new URL(server.findUser(email).image).openStream().readAllBytes();
	}

	private File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		return Files.write(file.toPath(), data).toFile();
	}

	private File local(String name) throws IOException {
		// Files for audio, video and PDF cases are just Ben's PNG bytes under another name. Only
		// paths, states and intents are checked, never playback of the content.
		return write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), png("ben@example.com"));
	}

	/** Waits for the picture a SmartImageView loads; Picasso hands it over after a delay on the clock. */
	private Bitmap picture(View view) {
		waitFor(() -> {
			// Each round advances the main looper's clock by 200 ms, so a delivery posted with a
			// delay gets to run before the drawable is checked again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return ((ImageView) view).getDrawable() instanceof BitmapDrawable;
		});
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	private Bitmap avatar(String email) throws IOException {
		byte[] png = png(email);
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	@Test
	public void aRemotePictureIsShownAndDownloadedIntoTheAppFolder() throws IOException {
		String url = server.findUser("ben@example.com").image;
		AttachmentsActivity screen = show(url, "image/png");
		screen.findViewById(R.id.downloadBT).performClick();
		waitFor(() -> "Attachment downloaded".equals(ShadowToast.getTextOfLatestToast()));
		// The stored copy is named after the last path segment of the URL.
		File stored = appFile("image", new File(url).getName());
		assertArrayEquals(png("ben@example.com"), Files.readAllBytes(stored.toPath()));
		assertTrue(avatar("ben@example.com").sameAs(picture(shown(screen))));
	}

	@Test
	public void aStoredCopyIsShownInsteadOfTheRemoteOneAndNotFetchedAgain() throws IOException {
		// The pre-stored file holds Anna's picture under the name the screen uses for Ben's URL.
		// Which bitmap appears therefore shows whether the local copy or the remote one was used.
		File stored = write(appFile("image", "avatar2.png"), png("anna@example.com"));
		AttachmentsActivity screen = show(server.findUser("ben@example.com").image, "image/png");
		assertTrue(avatar("anna@example.com").sameAs(picture(shown(screen))));
		screen.findViewById(R.id.downloadBT).performClick();
		assertEquals("File already exist", ShadowToast.getTextOfLatestToast());
		// The stored file still holds Anna's bytes, so the refused download did not overwrite it.
		assertArrayEquals(png("anna@example.com"), Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void audioAndVideoPlayAndFallBackToAViewerOnError() throws IOException {
		String path = local("talk.3gp").getPath();
		AttachmentsActivity audio = show(path, "audio/3gpp");
		ShadowVideoView player = shadowOf((VideoView) shown(audio));
		assertEquals(path, player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.audioViewLL).getVisibility());
		// Reporting a player error makes the screen hand the file to an ACTION_VIEW viewer.
		player.getOnErrorListener().onError(null, 1, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(audio).getNextStartedActivity().getAction());

		AttachmentsActivity video = show(path, "video/mp4");
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) shown(video)).getCurrentVideoState());
		// The audio controls row is shown only for an audio type.
		assertEquals(View.GONE, video.findViewById(R.id.audioViewLL).getVisibility());
	}

	@Test
	public void otherTypesAndLaunchedFilesOpenInAViewerApp() throws IOException {
		String path = local("notes.pdf").getPath();
		AttachmentsActivity screen = show(path, "application/pdf");
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(path, viewer.getDataString());
		assertEquals("application/pdf", viewer.getType());
		// A PDF goes straight to a viewer app, with no dialog shown first.
		assertNull(ShadowDialog.getLatestDialog());

		// launchFile gets no MIME type, yet the intent carries "application/pdf", derived from the
		// file itself.
		ContentHandler.launchFile(RuntimeEnvironment.getApplication(), new File(path));
		viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(path, viewer.getData().getPath());
		assertEquals("application/pdf", viewer.getType());
	}

	@Test
	public void aDownloadBrokenOffMidwayLeavesNoFileTakenAsStored() throws IOException {
		// The connection drops after the first of the chunks that make up the file.
		try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Each connection gets its request read, then headers and one 4096-byte chunk (hex
			// 1000) with no closing zero-size chunk, and is closed. The thread ends when accept
			// fails after the socket is closed at the end of the try block.
			new Thread(() -> {
				while (true) {
					try (Socket s = socket.accept()) {
						s.getInputStream().read(new byte[8192]);
						s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n" + "x".repeat(4096) + "\r\n").getBytes());
					} catch (IOException e) {
						return;
					}
				}
			}).start();
			String url = "http://127.0.0.1:" + socket.getLocalPort() + "/files/talk.3gp";
			AttachmentsActivity screen = show(url, "audio/3gpp");
			screen.findViewById(R.id.downloadBT).performClick();
			File stored = appFile("audio", "talk.3gp");
			// Waiting for the media scanner to be given the path marks that the download step has
			// ended, even though it failed.
			waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(stored.getAbsolutePath()));
			assertFalse(stored.exists());
			// After the failed download the player still streams the remote URL.
			assertEquals(url, shadowOf((VideoView) shown(screen)).getVideoURIString());
		}
	}

	@Test
	public void aFriendsPictureOpensZoomed() throws IOException {
		signIn("anna@example.com", "anna123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OthersProfileActivity.class);
		// User id "2" is Ben, so the zoomed picture must match his avatar.
		OthersProfileActivity profile = open(OthersProfileActivity.class, intent.putExtra("userId", "2"));
		// An enabled call button shows that the profile data has loaded.
		waitFor(() -> profile.findViewById(R.id.callIB).isEnabled());
		profile.findViewById(R.id.userImageIV).performClick();
		ZoomedImageActivity zoomed = open(ZoomedImageActivity.class, nextStarted(profile));
		assertTrue(avatar("ben@example.com").sameAs(picture(zoomed.findViewById(R.id.fillImageIV))));
	}
}
