/*
 * Stores chat messages in one SQLite table, using the dbHelper and context held by BaseTable, and
 * maps each row to and from a UserMessage. Each public method opens its own database handle, runs
 * one query or one transaction, and closes the handle before returning. For one-to-one chats,
 * to_id always holds the peer id: saveMessages writes the sender id there for received messages.
 * Rows with no group keep the text "null" in group_id, and every one-to-one filter looks for this
 * value. status_id 0 marks a pending message, and the save and confirmation paths set it to 1.
 */
package com.draroro.zoomchat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draroro.zoomchat.UserMessage;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;
import java.util.Calendar;

public class ChatMessageTable extends BaseTable {

	public static final String USER_CONVERSATION_TABLE = "UserChatConversationsTable";
	public static final String MESSAGE = "message";
	public static final String FROM_ID = "from_id";
	public static final String CREATE_TIME = "create_time";
	public static final String TO_ID = "to_id";
	public static final String FROM_NAME = "from_name";
	public static final String TO_NAME = "to_name";
	public static final String RETRY_TIME = "retry_time";
	public static final String STATUS_ID = "status_id";
	public static final String B_LOCAL = "b_local";
	public static final String SESSION = "session";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String TYPE_ID = "type_id";
	public static final String IMAGE_FILE = "image_file";
	public static final String SELECTED_ID = "selected_id";
	public static final String FILE_TYPE = "file_type";
	/**
	 * The constant is named for video, but the column is "file_size", and loadMessageData and
	 * saveMessages use it for any file.
	 */
	public static final String VIDEO_FILE_SIZE = "file_size";
	public static final String MSG_TIME = "msg_time";
	public static final String GROUP_ID = "group_id";
	public static final String FILE_UPLOADED = "is_upload";
	public static final String LOCAL_FILE_PATH = "local_path";
	public static final String IS_READ = "is_read";
	/**
	 * _id is an INTEGER PRIMARY KEY, so rows inserted without _id get a rowid from SQLite, while
	 * remote messages keep the id they carry; a local row holding that id moves to the next free one.
	 */
	public static final String CREATE_CHAT_MESSAGE_TABLE = "CREATE TABLE "
			+ USER_CONVERSATION_TABLE + "(_id INTEGER PRIMARY KEY," + FROM_ID
			+ " INTEGER, " + TO_ID + " INTEGER, " + MESSAGE + " TEXT, "
			+ STATUS_ID + " INTEGER," + FROM_NAME + " TEXT," + TO_NAME
			+ " TEXT," + B_LOCAL + " INTEGER," + SESSION + " TEXT," + LATITUDE
			+ " TEXT," + LONGITUDE + " TEXT," + CREATE_TIME + " TEXT,"
			+ RETRY_TIME + " TEXT," + TYPE_ID + " TEXT," + IMAGE_FILE
			+ " TEXT," + SELECTED_ID + " INTEGER," + FILE_TYPE + " TEXT,"
			+ VIDEO_FILE_SIZE + " TEXT," + MSG_TIME + " INTEGER," + GROUP_ID
			+ " TEXT," + FILE_UPLOADED + " INTEGER," + IS_READ + " BOOLEAN,"
			+ LOCAL_FILE_PATH + " TEXT" + ");";

	public ChatMessageTable(MySQLiteOpenHelper dbHelper, Context context) {
		super(dbHelper, context);
	}

	@Override
	String getTableName() {
		return USER_CONVERSATION_TABLE;

	}

	public ArrayList<UserMessage> getAllList(String value, String group_id) {
		return getAllList(value, group_id, 0);
	}

	public ArrayList<UserMessage> getAllList(String value, String group_id,
			long inputDate) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selection;
		String[] selectionArgs;
		long outputDate = 0;
		if (inputDate == 0) {
			Calendar cal = Calendar.getInstance();
			outputDate = cal.getTimeInMillis();
		} else {
			outputDate = inputDate;
		}

		// 604800000 ms = 7 × 24 × 3600 × 1000, which is seven days.
		long oneWeekAgo = outputDate - 604800000; // one week

		// A group id selects every row of that group, whatever its to_id. Without one,
		// String.valueOf on the null group_id binds the text "null", so this branch matches the
		// placeholder that saveMessages writes, or an empty group_id.
		if (group_id != null) {
			selection = GROUP_ID + "= ?";
			selectionArgs = new String[] { group_id };
		} else {
			selection = TO_ID + "= ? AND (" + GROUP_ID + "= ? OR " + GROUP_ID + "='')";
			selectionArgs = new String[] { String.valueOf(value), String.valueOf(group_id) };
		}


		// Rows come back in ascending _id order. Local rows get their ids from SQLite, and remote
		// rows keep the ids they arrived with.
		Cursor cursor = db.query(getTableName(), null, selection, selectionArgs, null,
				null, "_id ASC");
		log("getAlllist() cursor : " + cursor.getCount());
		ArrayList<UserMessage> messages = loadDataToList(cursor);
		log(" query(): cursor closing");
		cursor.close();
		db.close();
		return messages;
	}

	/**
	 * Returns an empty list for a null cursor. The loop runs count times instead of testing
	 * moveToNext. The method closes the cursor it was given.
	 */
	private ArrayList<UserMessage> loadDataToList(Cursor cursor) {
		ArrayList<UserMessage> userArrayList = new ArrayList<UserMessage>();
		if (cursor != null) {
			log(" getSingleTypeList() cursor size =" + cursor.getCount());

			int i = 0;
			cursor.moveToFirst();
			while (i < cursor.getCount()) {
				UserMessage message = loadMessageData(cursor);

				i++;
				userArrayList.add(message);
				cursor.moveToNext();
			}
			log(" getSingleTypeList query(): cursor closing");
			cursor.close();
		}
		return userArrayList;
	}

	private UserMessage loadMessageData(Cursor cursor) {
		UserMessage message = new UserMessage();

		// Columns are looked up by literal names. These must stay equal to the constants used in
		// CREATE_CHAT_MESSAGE_TABLE.
		message.id = cursor.getInt(cursor.getColumnIndex("_id"));
		message.to_id = cursor.getString(cursor.getColumnIndex("to_id"));
		message.from_id = cursor.getString(cursor.getColumnIndex("from_id"));
		message.message = cursor.getString(cursor.getColumnIndex("message"));
		message.status_id = cursor.getInt(cursor.getColumnIndex("status_id"));
		message.from_name = cursor.getString(cursor.getColumnIndex("from_name"));
		message.to_name = cursor.getString(cursor.getColumnIndex("to_name"));
		message.retry_time = cursor.getLong(cursor.getColumnIndex("retry_time"));
		message.bLocal = cursor.getInt(cursor.getColumnIndex("b_local")) == 1;
		message.session = cursor.getString(cursor.getColumnIndex("session"));
		message.file_url = cursor.getString(cursor
				.getColumnIndex("image_file"));
		message.selecedId = cursor.getInt(cursor.getColumnIndex("selected_id"));
		message.file_type = cursor.getString(cursor.getColumnIndex("file_type"));
		message.file_size = cursor.getString(cursor
				.getColumnIndex("file_size"));

		message.msg_time = cursor.getLong(cursor.getColumnIndex("msg_time"));
		String is_read = cursor.getString(cursor.getColumnIndex("is_read"));
		// booleans are stored as 1/0
		message.is_read = "1".equals(is_read) || Boolean.parseBoolean(is_read);
		message.local_file_path = cursor.getString(cursor
				.getColumnIndex("local_path"));
		// Any exception while reading group_id is caught and ignored, so group_id simply stays
		// unset.
		try {
			message.group_id = cursor.getString(cursor.getColumnIndex("group_id"));
		} catch (Exception e) {

		}
		message.file_upload = cursor.getInt(cursor
				.getColumnIndex("is_upload"));
		String latitude = cursor.getString(cursor
				.getColumnIndex("latitude"));
		// latitude is stored as TEXT. If it holds text that is not a number, parseDouble throws,
		// and this ends the whole list read.
		if (latitude != null) {
			message.latitude = Double.parseDouble(latitude);
		}
		String longitude = cursor.getString(cursor
				.getColumnIndex("longitude"));
		if (longitude != null) {
			message.longitude = Double.parseDouble(longitude);
		}
		// saveMessages writes msg_time into create_time. The column therefore holds the
		// millisecond time as text, and updateSendConfirmation and updateRetryState use that text
		// to find the row.
		message.create_time = cursor.getString(cursor
				.getColumnIndex("create_time"));
		message.type_id = cursor.getInt(cursor
				.getColumnIndex("type_id"));

		return message;

	}

	public UserMessage getMessage(long id) {

		UserMessage msg = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String selection = "_id= '" + id + "'";

		Cursor cursor = db.query(getTableName(), null, selection, null, null,
				null, null);
		int count = cursor.getCount();
		log("getMessage() count : " + count);

		// _id is the primary key, so the count is 0 or 1. A missing row returns null.
		if (count == 1) {

			cursor.moveToFirst();
			msg = loadMessageData(cursor);
		}
		cursor.close();
		db.close();
		return msg;
	}

	/**
	 * A remote message whose id already has a remote row is not inserted again; the existing id is
	 * returned instead. Every message inserted here gets status 1, whether local or remote.
	 */
	public long saveRemoteMessages(UserMessage message) {

		if (!message.bLocal) {

			// getMessage opens and closes its own handle before saveMessages opens a new one. If
			// the row found is local, control falls through, and saveMessages moves that row
			// aside.
			UserMessage localMsg = getMessage(message.id);
			if (localMsg != null && !localMsg.bLocal) {
				message.id = localMsg.id;
				return localMsg.id;
			}
		}

		message.status_id = 1;
		return saveMessages(message);
	}

	public long saveMessages(UserMessage message) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		// Remote messages keep their server id. Local messages leave _id out, so SQLite assigns
		// the next rowid.
		if (!message.bLocal)
			values.put("_id", message.id);

		values.put("message", message.message);
		values.put("type_id", message.type_id);

		// A received message stores its sender in to_id, so to_id always names the peer.
		// getAllList and deleteData rely on this.
		if (message.bLocal)
			values.put("to_id", message.to_id);
		else
			values.put("to_id", message.from_id);

		values.put("from_id", message.from_id);
		values.put("status_id", message.status_id);
		values.put("session", message.session);
		values.put("b_local", message.bLocal ? 1 : 0);
		values.put("image_file", message.file_url);
		values.put("selected_id", message.selecedId);
		values.put("file_type", message.file_type);
		values.put("file_size", message.file_size);
		values.put("msg_time", message.msg_time);
		values.put("create_time", message.msg_time);
		values.put("is_read", message.is_read);
		values.put("local_path", message.local_file_path);
		// A null group is written as the text "null", and the passed message is also changed to
		// carry it.
		if(message.group_id==null){
			message.group_id="null";
			values.put("group_id", message.group_id);
		}else{
			values.put("group_id", message.group_id);
		}
		


		long rowId = 0;
		db.beginTransaction();

		try {
			// Runs in the same transaction as the insert. It moves a local row that holds the
			// incoming id to MAX(_id)+1. Example: a local row has _id 7 and the largest _id is 9;
			// that row becomes 10, and the remote message is inserted as 7. If the id is held by a
			// remote row, nothing moves.
			if (!message.bLocal)
				db.execSQL("UPDATE " + getTableName() + " SET _id = (SELECT MAX(_id) + 1 FROM " + getTableName()
						+ ") WHERE _id = ? AND " + B_LOCAL + " = 1", new Object[] { message.id });
			rowId = db.insert(getTableName(), null, values);
			// If an exception is thrown before this line, endTransaction rolls back both the id
			// shift and the insert.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Error in transaction", e.toString());
		} finally {
			db.endTransaction();
			db.close();
		}

		log(" saveMessages() Data Saved : " + message.id);

		// Returns the new rowid. SQLiteDatabase.insert returns -1 when it fails, and the value
		// stays 0 if the UPDATE threw before the insert ran.
		return rowId;
	}

	public int getPendingCount() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// status_id has INTEGER affinity, so the text '0' compares equal to a stored 0.
		String selection = STATUS_ID + "='0'";
		Cursor cursor = db.query(getTableName(), null, selection, null, null,
				null, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;

	}

	public ArrayList<UserMessage> getPendingData() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selection = STATUS_ID + "='0'";
		Cursor cursor = db.query(getTableName(), null, selection, null, null,
				null, null, null);
		ArrayList<UserMessage> messages = loadDataToList(cursor);
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return messages;
	}

	/**
	 * Removes every row whose to_id is this id, whatever its group_id.
	 */
	public void deleteData(String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();

		try {

			db.delete(getTableName(), TO_ID + " = ?", new String[] { id });

			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}

	}

	public long updatePendingData(long id, long statusId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		long rowId = 0;

		String selection = "_id='" + id + "'";

		try {

			ContentValues values = new ContentValues();
			values.put(STATUS_ID, statusId);
			// update returns the number of rows changed, which is 1 or 0 because _id is unique. It
			// is not a rowid.
			rowId = db.update(getTableName(), values, selection, null);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return rowId;
	}

	public long updateUploadStatus(long id, int updateStatus) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		long rowId = 0;

		String selection = "_id='" + id + "'";

		try {

			ContentValues values = new ContentValues();
			values.put(FILE_UPLOADED, updateStatus);
			// Returns the affected-row count, 1 or 0, the same way updatePendingData does.
			rowId = db.update(getTableName(), values, selection, null);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return rowId;
	}

	public int getUnreadMessage(String user_id, String groupID) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selection;
		String[] selectionArgs;

		if (groupID == null) {
			// '0' compares equal to a stored 0 because the BOOLEAN column has numeric affinity.
			// One-to-one counts take the peer's received rows outside groups, which updateReadState
			// marks read.
			selection = FROM_ID + "= ? AND (" + GROUP_ID + "= 'null' OR " + GROUP_ID + "='') AND "+IS_READ+" = '0'";
			selectionArgs = new String[] { String.valueOf(user_id) };
		} else {
			// Counts every unread row in the group, whoever sent it.
			selection = GROUP_ID + "= ? AND "+IS_READ+" = '0'";
			selectionArgs = new String[] { groupID };
		}

		Cursor cursor = db.query(getTableName(), null, selection, selectionArgs, null,
				null, null);
		log("getAlllist() cursor : " + cursor.getCount());

		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	/**
	 * Without a group (groupId null or the stored "null"), marks read the one-to-one rows from
	 * the peer id; otherwise the rows of group groupId. These are the rows getUnreadMessage
	 * counts.
	 */
	public void updateReadState(String id, String groupId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();
		String selection;
		if (groupId == null || groupId.equals("null"))
			selection = FROM_ID + "= ? AND (" + GROUP_ID + "= 'null' OR " + GROUP_ID + "='')";
		else {
			selection = GROUP_ID + "= ?";
			// The single bound argument becomes the group id, so the caller's id is ignored for
			// groups.
			id = groupId;
		}
		try {
			ContentValues values = new ContentValues();
			// ContentValues binds true as 1, which getUnreadMessage's '0' test then excludes.
			values.put(IS_READ, true);
			db.update(getTableName(), values, selection, new String[] { String.valueOf(id) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public void updateFilePath(String fileUrl, String newPath) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		String selection = "image_file= ?";

		try {

			ContentValues values = new ContentValues();
			values.put(LOCAL_FILE_PATH, newPath);
			// Every row that shares this image_file URL gets the new local path.
			db.update(getTableName(), values, selection, new String[] { String.valueOf(fileUrl) });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}

	}

	public void updateSendConfirmation(UserMessage msg) {
		// Matches on create_time, so every row saved with the same millisecond msg_time is marked
		// as sent (status 1).
		String where = CREATE_TIME + " = ?";

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(STATUS_ID, 1);

		db.beginTransaction();

		try {
			db.update(getTableName(), values, where,
					new String[] { msg.create_time });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Error in transaction", e.toString());
		} finally {
			db.endTransaction();
			db.close();
		}

		log(" savePendingData() Data Saved : " + msg.id);
	}

	public ArrayList<UserMessage> getPendingMessages() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selection = STATUS_ID + "='0'";
		Cursor cursor = db.query(getTableName(), null, selection, null, null,
				null, null, null);
		ArrayList<UserMessage> messages = loadDataToList(cursor);
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return messages;
	}

	/**
	 * Returns a session only when exactly one row comes from that sender. Zero rows, or two or
	 * more, give null.
	 */
	public String getSessionId(UserDataItem item) {

		String sessionId = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		String selection = FROM_ID + "= ?";

		Cursor cursor = db.query(getTableName(), null, selection,
				new String[] { String.valueOf(item.id) }, null, null, null, null);

		int count = cursor.getCount();
		log("getMessage() count : " + count);

		if (count == 1) {

			cursor.moveToFirst();
			try {
				sessionId = cursor.getString(cursor
						.getColumnIndex(SESSION));

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return sessionId;
	}

	public void updateRetryState(UserMessage msg) {
		String where = CREATE_TIME + " = ?";

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Stores the current millisecond time in a TEXT column. loadMessageData reads it back with
		// getLong.
		values.put(RETRY_TIME, System.currentTimeMillis());

		db.beginTransaction();

		try {
			db.update(getTableName(), values, where,
					new String[] { msg.create_time });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("Error in transaction", e.toString());
		} finally {
			db.endTransaction();
			db.close();
		}

		log(" savePendingData() Data Saved : " + msg.id);

	}
}
