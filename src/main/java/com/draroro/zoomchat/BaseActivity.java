package com.draroro.zoomchat;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;
import com.draroro.http.SyncManager;
import com.draroro.zoomchat.android.utils.PrefStore;
import com.draroro.zoomchat.database.ChatMessageTable;
import com.draroro.zoomchat.database.FriendsListTable;
import com.draroro.zoomchat.database.MySQLiteOpenHelper;
import com.draroro.zoomchat.invitefriends.InviteFriendsActivity;
import com.draroro.zoomchat.invitefriends.MapSearchActivity;
import com.draroro.zoomchat.model.UserDataItem;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen's base: the signed-in user, the server, the local tables and the chat tracker.
 * While a screen is in front and signed in, the tracker is online and polls the server.
 */
public class BaseActivity extends Activity implements SyncEventListner, ZoomChatTracker.ChatEventListner {
	public static FriendsListTable friendsTable;
	/**
	 * Attachment icons: index 3 marks a video and 4 an audio file.
	 */
	public static int[] mThumbIds = { R.drawable.ic_camera, R.drawable.ic_attachment, R.drawable.url,
			R.drawable.ic_video, R.drawable.ic_audio };
	public UserData myself;
	public PrefStore store;
	public SyncManager syncManager;
	public ZoomChatTracker chatTracker;
	public MySQLiteOpenHelper dbHelper;
	public ChatMessageTable messageTable;
	public File myfile;
	public Uri uri;
	private ProgressDialog progressDialog;
	/**
	 * Set while a sign-in runs again in the background, so its reply does not leave the screen.
	 */
	private boolean bAutoLogin;

	/**
	 * GCMIntentService's in-app broadcast: a push arrived while this screen is in front.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			chatTracker.getMessage(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myself = (UserData) getApplication();
		store = new PrefStore(this);
		syncManager = SyncManager.getInstance(this);
		myself.syncManager = syncManager;
		dbHelper = new MySQLiteOpenHelper(this);
		messageTable = new ChatMessageTable(dbHelper, this);
		friendsTable = new FriendsListTable(dbHelper, this);
		chatTracker = ZoomChatTracker.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		chatTracker = ZoomChatTracker.getInstance(this);
		if (syncManager.bLoggedin) {
			chatTracker.setState(Consts.STATUS_ONLINE);
		}
		registerReceiver(messageReceiver, new IntentFilter(Consts.DISPLAY_MESSAGE_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(messageReceiver);
		chatTracker.setState(0);
	}

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public static void log(String msg) {
		Log.d("ZoomChat", msg);
	}

	public void onProgressStart() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.please_wait));
		}
		progressDialog.show();
	}

	public void onProgressFinish() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Signs in; the reply keeps the user and opens the friends list.
	 */
	public void login(String username, String password) {
		RequestParams params = new RequestParams();
		params.put("LoginForm[username]", username);
		params.put("LoginForm[password]", password);
		syncManager.sendToServer("api/user/login", params, this);
	}

	/**
	 * Signs in again with the stored username and password, staying on this screen.
	 */
	public void autoLogin() {
		if (store.contains("username") && store.contains("password")) {
			bAutoLogin = true;
			login(store.getString("username"), store.getString("password"));
		}
	}

	public UserDataItem parseUserData(JSONObject object) throws JSONException {
		return ZoomChatTracker.parseUser(object);
	}

	private void onLogin(JSONObject jsonObject) throws JSONException {
		JSONObject user = jsonObject.getJSONObject("user");
		myself.myData = parseUserData(user);
		myself.myData.email = user.optString("email");
		myself.myId = myself.myData.id;
		myself.profileImageUrl = myself.myData.image_file;
		chatTracker.setState(Consts.STATUS_ONLINE);
	}

	/**
	 * Clears what the screen shows of the user's data; chat screens add their conversation.
	 */
	public void clearuserdata() {
	}

	public void unFriendThis(String id) {
		syncManager.sendToServer("api/user/unfriend/id/" + id, null, this);
	}

	public void blockThis(String id) {
		syncManager.sendToServer("api/user/block/id/" + id, null, this);
	}

	/**
	 * The file behind a picked Uri: a file Uri's own path, else the media store's DATA column.
	 */
	public String getPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		return queryData(uri, null, null);
	}

	public String getPathLollipop(Uri uri) {
		return getDocumentPath(uri, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	public String getPathLollipopVideo(Uri uri) {
		return getDocumentPath(uri, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	}

	/**
	 * A document Uri ("image:12") is looked up by its id in the given media collection.
	 */
	private String getDocumentPath(Uri uri, Uri contentUri) {
		if (!DocumentsContract.isDocumentUri(this, uri)) {
			return getPath(uri);
		}
		String id = DocumentsContract.getDocumentId(uri);
		id = id.substring(id.indexOf(':') + 1);
		return queryData(contentUri, MediaStore.MediaColumns._ID + " = ?", new String[] { id });
	}

	private String queryData(Uri uri, String selection, String[] selectionArgs) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (cursor == null) {
			return uri.getPath();
		}
		String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
		cursor.close();
		return path;
	}

	public String getRealPathFromURI(Uri uri) {
		return getPath(uri);
	}

	/**
	 * A file in the app's folder on external storage, one subfolder per type (image, audio,
	 * extra), named after the last part of the given name or URL.
	 */
	public File getStoragePathFile(String name, String type) {
		File dir = new File(Environment.getExternalStorageDirectory(), Consts.APP_DIR + File.separator + type);
		dir.mkdirs();
		return new File(dir, new File(name).getName());
	}

	public Bitmap loadFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decodes the picture at most about 1024 px on its longer side.
	 */
	public Bitmap ReScaleImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Turns the picture upright as its EXIF orientation says, in place, and returns its path.
	 */
	public String rotateImage(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
							: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			if (degrees != 0) {
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				FileOutputStream out = new FileOutputStream(path);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * The calling code of the SIM's country, or of the phone's locale without a SIM: "91" for IN.
	 */
	public String GetCountryZipCode() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String country = manager.getSimCountryIso();
		if (country == null || country.isEmpty()) {
			country = Locale.getDefault().getCountry();
		}
		return "" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.toUpperCase(Locale.US));
	}

	public boolean emailValidator(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Screens with no menu of their own get the main one.
		if (menu.size() == 0) {
			getMenuInflater().inflate(R.menu.chat_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.groups:
			intent = new Intent(this, ChooseGroupActivity.class);
			break;
		case R.id.settingIB:
			intent = new Intent(this, SettingActivity.class);
			break;
		case R.id.add_to_group:
			intent = new Intent(this, CreateGroupActivity.class);
			break;
		case R.id.profileIB:
			intent = new Intent(this, ProfileActivity.class);
			break;
		case R.id.inviteIB:
			intent = new Intent(this, InviteFriendsActivity.class);
			break;
		case R.id.mapIB:
			intent = new Intent(this, MapSearchActivity.class);
			break;
		case R.id.chatListIB:
			intent = new Intent(this, ChatListActivity.class);
			break;
		case R.id.groupDetailIB:
			intent = new Intent(this, GroupDetailActivity.class);
			intent.putExtra("GroupName", myself.groupItems.group_name != null ? myself.groupItems.group_name
					: myself.groupItems.full_name);
			break;
		case R.id.groupMembersIB:
			intent = new Intent(this, GroupMembersActivity.class);
			break;
		case R.id.clearIB:
			clearuserdata();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	/**
	 * Messages for a screen that shows none of them are stored, notified and acknowledged.
	 */
	@Override
	public void onMessage(ArrayList<UserMessage> dataList) {
		for (UserMessage data : dataList) {
			data.msg_time = System.currentTimeMillis();
			messageTable.saveMessages(data);
			chatTracker.sendNotification(data, myself);
			chatTracker.sendMessageAkn(data);
		}
	}

	@Override
	public void onSuccess(String success) {
	}

	@Override
	public void onError(String error) {
		log("onError " + error);
	}

	@Override
	public void onUsersList() {
	}

	@Override
	public void onSyncStart() {
	}

	@Override
	public void onSyncProgress(int progress, int length) {
	}

	@Override
	public void onSyncFinish() {
	}

	@Override
	public void onSyncFailure(int code) {
		log("onSyncFailure " + code);
	}

	@Override
	public void onSyncForbidden(int code, String string) {
		autoLogin();
	}

	@Override
	public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
		if (action.equals("login")) {
			boolean auto = bAutoLogin;
			bAutoLogin = false;
			try {
				if (status) {
					onLogin(jsonObject);
					if (!auto) {
						startActivity(new Intent(this, FriendsListActivity.class));
						finish();
					}
				} else {
					toast(jsonObject.optString("error"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (action.equals("unfriend") || action.equals("block")) {
			if (status) {
				startActivity(new Intent(this, FriendsListActivity.class));
				finish();
			} else {
				toast(jsonObject.optString("error"));
			}
		}
	}
}
