/*
 * Keeps app settings as string key/value rows in the setting table, with boolean flags stored as
 * "1" for on. Constructing an instance seeds the defaults once, guarded by a flag in the myPrefs
 * shared preferences rather than by the table contents. Reads go through getValueFromKey. Writes
 * first check whether the key exists through getKey, then insert or update, so each key maps to
 * one row. Every call opens and closes its own database handle.
 */
package com.draroro.zoomchat.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SettingTable extends BaseTable{

    public static final String SETTING_TABLE_NAME = "setting";


    public static final String SETTING_COLUMN_ID = "_id";
    public static final String SETTING_COLUMN_KEY = "key";
    public static final String SETTING_COLUMN_VALUE = "value";



    /**
     * Key strings are stored verbatim in the key column, so renaming one orphans any rows already
     * saved under the old text.
     */
    public static final String SETTING_WIFI = "Send_Date_Over_WIFI";
    public static final String SETTING_SIGNAL_UPDATE = "Enable_Signal";
    public static final String SETTING_SOS_ALARM = "Enable_SOS";
    public static final String SETTING_DEVICE_ID = "device_id";
    public static final String SETTING_SIM_SERIAL = "sim_serial";







    public static final String SETTING_EMAIL = "email";
    public static final String SETTING_PASSWORD = "password";

    public static final String SETTING_TOGGLE_SERVICE_TIMER = "Enable_Service";
    public static final String SETTING_INVISIBLE = "enable_invisible";

    /**
     * Two key constants share this line, login-done and remember-me.
     */
    public static final String SETTING_LOGIN_DONE      = "Login_Done";    public static final String SETTING_REMEMBER_ME = "Remember_My_Login_Status";
    public static final String SETTING_LOCATION = "Enable_Location";
    public static final String SETTING_CHAT_ONLINE = "Enable_Community_Chat";

     public static final String APP_SHORTCUT = "app_shortcut";




    /**
     * Used from SQLiteOpenHelper.onCreate to create the setting table
     */
    static final String SETTING_TABLE_CREATE_SQL = "CREATE TABLE "+SETTING_TABLE_NAME+" ("+
            SETTING_COLUMN_ID +" INTEGER PRIMARY KEY AUTOINCREMENT,"+
            SETTING_COLUMN_KEY +" TEXT,"+
            SETTING_COLUMN_VALUE + " TEXT);";

    /**
     * Seeding runs inside the constructor, so creating the first instance writes the default rows
     * before it returns.
     */
    public SettingTable( MySQLiteOpenHelper dbHelper,Context context){


          super( dbHelper,  context);
         this.dbHelper =dbHelper;
        mContext = context;
         insertDefaultValuesIntoSettings();





    }
    public boolean getLoginState(){
       return getState(SETTING_LOGIN_DONE);
    }    public String getSettingSimSerial( ) {
        return   getValueFromKey(SETTING_SIM_SERIAL);

    }
    /*
        returns the current STATE of the setting
     */
    public boolean getState(String UserSettingKey){
        // A missing key, or any value other than exactly "1" (including "true" or "0"), reads as
        // false.
        String value = getValueFromKey(UserSettingKey);
         if (value !=null) {
             if (value.contentEquals("1")) return true;
         }
        return false;
    }

    /**
     * Reads a setting as whole minutes and converts it to milliseconds, so "5" gives 5*60*1000 =
     * 300000. A missing, empty or non-numeric value keeps the default of 1, which gives 60000. The
     * multiply is done in long.
     */
    public long getTimeValueFromKey(String UserSettingKey) {

        String value = getValueFromKey(UserSettingKey);
        long ret = 1;
        if (value != null && !value.equals("")) {
            try {
                ret = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        ret = ret * 60 * 1000;
        return ret;
    }
    /**
     * Returns the value of the first row stored under the key, or null when none exists. The key
     * is bound as a parameter, and the cursor and database are closed even if the query throws.
     */
    public String getValueFromKey(String UserSettingKey){

         String returnValue = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;

        try {
            c = db.query(SETTING_TABLE_NAME, null, SETTING_COLUMN_KEY + "=?", new String[] {UserSettingKey},
                    null, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                returnValue =    c.getString(c.getColumnIndex(SETTING_COLUMN_VALUE));
            }
        }finally {
            if(c!= null)    c.close();
            db.close();
       }
        log("getValueFromKey() : settingKey " + UserSettingKey+" => "+returnValue);

        return returnValue;
    }


    /**
     * Writes "1" for each listed flag, then sets the myPrefs flag so later constructions skip this
     * step. Each write goes through the insert-or-update path, so any existing rows with these
     * keys are overwritten with "1".
     */
    private void insertDefaultValuesIntoSettings() {
         if (!this.checkIfAlreadyInserted()) {
             log(" insertDefaultValuesIntoSettings() starts");

             // here insert  default values
             this.insertIntoSettingsKeyValue( SETTING_WIFI, "1");
            this.insertIntoSettingsKeyValue( SETTING_SOS_ALARM, "1");
            this.insertIntoSettingsKeyValue( SETTING_LOCATION, "1");
             this.insertIntoSettingsKeyValue(SETTING_INVISIBLE, "1");
             this.insertIntoSettingsKeyValue( SETTING_SIGNAL_UPDATE, "1");
             this.insertIntoSettingsKeyValue(APP_SHORTCUT, "1");
             this.insertIntoSettingsKeyValue(SETTING_TOGGLE_SERVICE_TIMER, "1");
             this.insertIntoSettingsKeyValue(SETTING_REMEMBER_ME , "1");
             this.insertIntoSettingsKeyValue(SETTING_CHAT_ONLINE , "1");













        // we also setup a preference that records that we have already inserted values
             SharedPreferences myPrefs = mContext.getSharedPreferences("myPrefs", mContext.MODE_PRIVATE);
             SharedPreferences.Editor prefsEditor = myPrefs.edit();
             prefsEditor.putString("saved", "default");
             prefsEditor.commit();
}
     }
    /**
     * Seeding state lives only in shared preferences. Any non-null "saved" string counts as done,
     * whatever the table holds.
     */
    private boolean checkIfAlreadyInserted() {
        SharedPreferences myPrefs = mContext.getSharedPreferences("myPrefs", mContext.MODE_PRIVATE);
        String wasSaved = myPrefs.getString("saved", null);
        if (wasSaved !=null){
            return true;
        }    return false;
    }

    @Override
    String getTableName() {
        return SETTING_TABLE_NAME;
    }


    /**
     * Serves as an existence check. It returns the key text itself when a row has that key, or
     * null otherwise, and callers only compare the result with null.
     */
    private String getKey(String key) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        String returnValue = null;

        try {
            cursor = db.query(SETTING_TABLE_NAME, null, SETTING_COLUMN_KEY +"=?",
                    new String[]{key}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    returnValue = cursor.getString(cursor.getColumnIndex(SETTING_COLUMN_KEY));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();                }
            db.close();
        }
        return returnValue;
    }
    /**
     * Inserts a new key/value row, or, when getKey finds the key, updates only the value column of
     * every row with that key. The logged number is the new row id for an insert or the
     * changed-row count for an update. On an exception the trace is printed and the transaction is
     * rolled back, leaving the old value in place.
     */
    public void insertIntoSettingsKeyValue(String key, String value) {
        ContentValues values = new ContentValues();
        ContentValues kv = new ContentValues();
         //we may not insert if the value was already inserted
        String checkKey = getKey(key);


        kv.put(SETTING_COLUMN_VALUE, value);
        values.put(SETTING_COLUMN_KEY, key);
        values.put(SETTING_COLUMN_VALUE, value);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long ret = -1;
        db.beginTransaction();
        try {
            if (checkKey == null){
                ret = db.insert(SETTING_TABLE_NAME, null, values);
            } else {
                ret = db.update(SETTING_TABLE_NAME, kv, SETTING_COLUMN_KEY+"=? ", new String[] {key});

            }
            log( ""  + ret);
            db.setTransactionSuccessful();

        } catch (Exception e) {

            e.printStackTrace();


        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Applies the same insert-or-update as insertIntoSettingsKeyValue, fixed to the SIM serial
     * key. The update also rewrites the key column with the same text.
     */
    public void setSimSerial(String simSerialNumber) {
        String simKey  = getKey(SETTING_SIM_SERIAL);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues kv = new ContentValues();
        kv.put(SETTING_COLUMN_KEY, SETTING_SIM_SERIAL);
        kv.put(SETTING_COLUMN_VALUE, simSerialNumber);


        db.beginTransaction();

        try   {

            if (simKey == null)
                db.insert(SETTING_TABLE_NAME, null, kv);
            else
                db.update(SETTING_TABLE_NAME, kv, SETTING_COLUMN_KEY+"=? ", new String[] {SETTING_SIM_SERIAL});


            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Error in transaction", e.toString());
        } finally {
            db.endTransaction();
            db.close();
        }

    }

}
