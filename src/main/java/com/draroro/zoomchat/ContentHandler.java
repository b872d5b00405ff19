/*
 * Opens a local file in whichever app handles its MIME type, which it works out from the file-name
 * extension.
 */
package com.draroro.zoomchat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class ContentHandler {

	public static void launchFile(Context _context, File item) {

		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
		// getMimeTypeFromExtension returns null for an extension it does not know, and the intent
		// is then sent with a null type.
		String mimeType = myMime.getMimeTypeFromExtension(GetFileExt(item
				.toString()));

		newIntent.setDataAndType(Uri.fromFile(item), mimeType);
		// NEW_TASK is needed because the Context passed in need not be an Activity.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		try {
			_context.startActivity(newIntent);
		} catch (ActivityNotFoundException e) {
			log(mimeType + " : No handler for this type of file.");
		}
	}

	private static void log(String string) {
	}

	/* Get Extension of the file */
	public static String GetFileExt(String FileName) {
		// Takes everything after the last dot: "/a/b.pdf" gives "pdf". A name with no dot gives -1
		// + 1 = 0 and so returns the whole string, and "/a.b/c" gives "b/c".
		return FileName.substring(FileName.lastIndexOf(".") + 1,
				FileName.length());
	}
}
