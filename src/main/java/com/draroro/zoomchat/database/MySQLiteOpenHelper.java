/*
 * Creates and versions the app's SQLite file through Android's open helper. The first open runs
 * onCreate to build the conversation, friends and setting tables. Opening a file stored with an
 * older version runs onUpgrade, which drops all three tables and rebuilds them, so stored
 * messages, friends and settings are discarded rather than migrated.
 */
package com.draroro.zoomchat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "eckochat_db.sqlite";
    /**
     * Raising this number makes the next open call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 2;

    public  Context mContext;

    public MySQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE UserChatConversationsTable(_id INTEGER PRIMARY KEY,from_id INTEGER, to_id INTEGER, message TEXT, status_id INTEGER,from_name TEXT,to_name TEXT,b_local INTEGER,session TEXT,latitude TEXT,longitude TEXT,create_time TEXT,retry_time TEXT,type_id TEXT,image_file TEXT,selected_id INTEGER,file_type TEXT,file_size TEXT,msg_time INTEGER,group_id TEXT,is_upload INTEGER,is_read BOOLEAN,local_path TEXT);");

        db.execSQL(FriendsListTable.CREATE_FRIENDS_TABLE_CREATE_SQL);

        db.execSQL(SettingTable.SETTING_TABLE_CREATE_SQL);



    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // drop the old tables
        db.execSQL("DROP TABLE IF EXISTS "+"UserChatConversationsTable");
        // These literal names must match the SettingTable and FriendsListTable names. Otherwise
        // the old tables survive and the CREATE in onCreate fails on them.
        db.execSQL("DROP TABLE IF EXISTS "+"setting");
        db.execSQL("DROP TABLE IF EXISTS "+"friendsTable");


        // create fresh tables
        this.onCreate(db);


    }



}
