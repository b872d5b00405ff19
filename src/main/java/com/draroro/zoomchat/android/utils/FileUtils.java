package com.draroro.zoomchat.android.utils;

import android.net.Uri;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

	/**
	 * The file a file Uri names, or null for a Uri without a path.
	 */
	public static File getFile(Uri uri) {
		String path = uri == null ? null : uri.getPath();
		return path == null ? null : new File(path);
	}

	/**
	 * For example 512 gives "512 B" and 1536 gives "1.5 KB".
	 */
	public static String getReadableFileSize(long size) {
		String[] units = { "B", "KB", "MB", "GB" };
		int unit = 0;
		double value = size;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
	}

	/**
	 * The extension with its dot, "" when the name has none: "a/b.mp4" gives ".mp4".
	 */
	public static String getExtension(String path) {
		if (path == null) {
			return "";
		}
		int dot = path.lastIndexOf('.');
		return dot >= 0 && dot > path.lastIndexOf('/') ? path.substring(dot) : "";
	}
}
