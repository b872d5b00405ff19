/*
 * Shared app constants: the server base URL, the app folder name, timer and inactivity intervals,
 * status and login codes, picture and crop codes, and an action string with its extra key.
 * SERVER_REMOTE_URL and APP_DIR are not final, so code can reassign them at runtime.
 */
package com.draroro.zoomchat;

public class Consts {

	public static String SERVER_REMOTE_URL = 
			"https://chatserver.example/";

	public static String APP_DIR = "ZoomChat";
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	public static final int IDLE_TIMER_INTERVAL = 3000;
	public static final int IDLE_TIMER_INTERVAL2 = 180000;
	public static final int ACTIVE_TIMER_INTERVAL = 3000;
	public static final int INACTIVE_INTERVAL = 60000;
	public static final int INACTIVE_INTERVAL2 = 600000;
	public static final int STATUS_ONLINE = 1;
	public static final int STATUS_INVISIBLE = 2;

	public static final int LOGIN_AUTO = 1;

	public static final int CAMERA_PICTURE = 1111;
	public static final int GALLERY_PICTURE = 2222;

	public static final int CROP_CAMERA_PICTURE = 111;
	public static final int CROP_GALLERY_PICTURE = 222;
	public static final String DISPLAY_MESSAGE_ACTION = "com.zoomchat.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";
}
