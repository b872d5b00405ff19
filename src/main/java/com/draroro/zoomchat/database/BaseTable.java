package com.draroro.zoomchat.database;

import android.content.Context;

import com.draroro.zoomchat.BaseActivity;

/**
 * What the three tables share: the open helper, the context and the table's name.
 */
public abstract class BaseTable {
	protected MySQLiteOpenHelper dbHelper;
	protected Context mContext;

	public BaseTable(MySQLiteOpenHelper dbHelper, Context context) {
		this.dbHelper = dbHelper;
		mContext = context;
	}

	abstract String getTableName();

	protected void log(String msg) {
		BaseActivity.log(getTableName() + ": " + msg);
	}
}
