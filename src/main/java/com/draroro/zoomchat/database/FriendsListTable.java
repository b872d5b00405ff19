/*
 * Keeps a local copy of friend records in one SQLite table, with rows found by the friend id
 * column rather than the autoincrement _id. Each method opens its own database handle from the
 * shared helper and closes it before returning, so calls never share a connection. Upserts,
 * last-seen stamps and single deletes run in a transaction that commits only when no exception is
 * thrown. Errors there are logged and swallowed, so callers get a default return value instead of
 * an exception.
 */
package com.draroro.zoomchat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;
import java.util.Calendar;

public class FriendsListTable  extends BaseTable{
    // ************ The next table is for USERS
    public static final String FRIENDS_TABLE_NAME = "friendsTable";

    public static final String KEY_NUMBER = "number";
    public static final String KEY_TOID = "friend_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_IMAGE_URL  ="image_url";
    public static final String KEY_DISTANCE ="distance";
    public static final String KEY_LAST_SEEN ="last_seen";
    public static final String KEY_LAST_SEEN_STRING ="last_seen_string";

    /**
     * Readers look columns up by name, so column order here does not matter. sync_status and
     * time_visible have no name constants and are spelled as literals elsewhere in this class.
     */
    public static final String CREATE_FRIENDS_TABLE_CREATE_SQL = "CREATE TABLE "+FRIENDS_TABLE_NAME+" ("+
             "_id" +" INTEGER PRIMARY KEY AUTOINCREMENT,"+
            KEY_NUMBER + " TEXT,"+
            KEY_TOID + " INTEGER," +
            KEY_NAME + " TEXT,"+
            KEY_IMAGE_URL + " TEXT,"+
            KEY_DISTANCE + " TEXT,"+
            KEY_LAST_SEEN + " INTEGER,"+
            KEY_LAST_SEEN_STRING + " TEXT,"+
            "sync_status" + " INTEGER,"+
            "time_visible" +" INTEGER"+

            ");";

    public FriendsListTable( MySQLiteOpenHelper dbHelper, Context context){


        super( dbHelper,  context);


    }    public  long updateLastSeen(int id) {



        // Writes the current wall-clock time in milliseconds into last_seen for rows whose friend
        // id matches. The result is the number of rows changed, which is 0 when nothing matched or
        // the update threw.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long ret =0;
        ContentValues values = new ContentValues();

        values.put(KEY_LAST_SEEN, Calendar.getInstance().getTimeInMillis());        db.beginTransaction();

        try {
            ret = db.update(FRIENDS_TABLE_NAME, values, KEY_TOID + " = ?", new String[]{String.valueOf(id)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Error in transaction", e.toString());
        } finally {
            db.endTransaction();
            db.close();
        }


        return ret;
    }
    @Override
    String getTableName() {
        return FRIENDS_TABLE_NAME;
    }

    /**
     * findUserData decides between insert and update, and it opens and closes its own handle
     * before the writable one is taken here. Every listed column is overwritten from the given
     * item.
     */
    public  long updateUserData(UserDataItem user) {



        UserDataItem item    = findUserData( user.id);


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long ret =0;
        ContentValues values = new ContentValues();

        values.put(KEY_NUMBER, user.phone_number);
        values.put(KEY_NAME, user.full_name);
        values.put(KEY_IMAGE_URL, user.image_file);
        values.put(KEY_DISTANCE, user.distance);
        values.put(KEY_TOID, user.id);
           values.put(KEY_LAST_SEEN, user.last_visit_time);
          values.put(KEY_LAST_SEEN_STRING, user.last_visit_time_string);
        values.put("sync_status", user.status_id);
        values.put("time_visible", user.action_time_visible);
        db.beginTransaction();

        try {
            // only an insert reports a row id; an update leaves the result at 0
            if (item == null){
            ret = db.insert(FRIENDS_TABLE_NAME, null,values);}
            else db.update(FRIENDS_TABLE_NAME, values, KEY_TOID +" = ?", new String[]{String.valueOf(user.id)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Error in transaction", e.toString());
        } finally {
            db.endTransaction();
            db.close();
        }


        return ret;
    }

    /**
     * Counts rows by running an unfiltered query and reading the cursor size, so an empty table
     * gives 0.
     */
    public  int getUserCount(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.query(FRIENDS_TABLE_NAME, null, null, null, null,
                null, null);
        int len = c.getCount();
        c.close();
        db.close();

        return len;
    }
    /**
     * Removes every friend row in one statement, outside any transaction.
     */
    public  void deleteUsers() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        db.delete(FRIENDS_TABLE_NAME, null, null);
        db.close();

    }
    /**
     * Returns the first row whose friend id equals id, or null when no row matches.
     */
    public  UserDataItem findUserData(int id ) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UserDataItem item =null;
        Cursor c = db.query(FRIENDS_TABLE_NAME, null, KEY_TOID +" = "+id,null, null,
                null, null);


        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                item = extractUserData(c);

            }
        }
        if (c != null) {
            c.close();
        }
        db.close();
        return item;
    }

    /**
     * Fills the caller's list, or a new one when null is passed, with every stored friend except
     * the one whose id equals to_id. The same list instance is cleared first, so its earlier
     * contents are lost.
     */
    public ArrayList<UserDataItem> getUserData(     ArrayList<UserDataItem>   userList ,int to_id) {




        if (userList == null) {
            userList = new ArrayList<UserDataItem>();
        } else userList.clear();


        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Sorting is by sync_status, then by recency. Rows with (status, last_seen) of (1,100),
        // (0,200) and (1,50) come back as (1,100), (1,50), (0,200).
        String orderby = "sync_status"+" DESC,"+ KEY_LAST_SEEN+" DESC ";
        Cursor c = db.query(FRIENDS_TABLE_NAME, null, null,null, null,
                null, orderby, null);


        UserDataItem item;
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {

                    item =    extractUserData(c);
                    if(to_id !=    item.id)
                        userList.add(item);

                } while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }
        db.close();
        return userList;

    }

    /**
     * Builds an item from the cursor's current row, looking each column up by name. Distance is
     * stored as text and parsed here, so a NULL distance makes Double.parseDouble throw.
     */
    private UserDataItem extractUserData(Cursor c) {




        UserDataItem user = new UserDataItem();
        user.id = (c.getInt(c.getColumnIndex(KEY_TOID)));

        user.full_name = c.getString(c.getColumnIndex(KEY_NAME));
        user.image_file = c.getString(c.getColumnIndex(KEY_IMAGE_URL));
        user.distance = Double.parseDouble(c.getString(c.getColumnIndex(KEY_DISTANCE)));
        user.phone_number = c.getString(c.getColumnIndex(KEY_NUMBER));
        user.last_visit_time = c.getLong(c.getColumnIndex(KEY_LAST_SEEN));

        // getColumnIndex returns -1 for a column the cursor lacks. In that case last_seen_string
        // is skipped and the item keeps its default for that field.
        int index    =c.getColumnIndex(KEY_LAST_SEEN_STRING);
            if(index  >=0) {
                user.last_visit_time_string = c.getString(index);
            }
        user.status_id = (c.getInt(c.getColumnIndex("sync_status")));
        user.action_time_visible = (c.getInt(c.getColumnIndex("time_visible")));



        return user;
    }

    /**
     * Deletes every row for this friend id, with the long bound as its decimal string. An id with
     * no row deletes nothing.
     */
    public  void deleteFromUserData(long friendId) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();

        try {

            db.delete(FRIENDS_TABLE_NAME,  KEY_TOID + " = ?" ,   new String[] { String.valueOf(friendId) });

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }


    }

}
