/*
 * Wraps one open connection to the direct-device database and offers insert, lookup, update and
 * delete by device id. open() must run before any other method, because it creates the helper and
 * the writable database the others use; close() then closes that helper. The shim builds a new
 * instance for each operation and closes it afterward.
 */
package com.telnotia.byteChat.db.directDeviceDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telnotia.byteChat.Log.Log;

public class DirectDeviceDBManager {
    String TAG = "DirectDeviceDBManager";
    private DirectDeviceDBHelper directDeviceDBHelper;
    private final Context context;
    private SQLiteDatabase database;

    public DirectDeviceDBManager(Context c) {
        context = c;
    }

    /**
     * Builds a fresh helper on every call. getWritableDatabase may create the file and run
     * onCreate or onUpgrade first, and throws SQLException if the database cannot be opened.
     */
    public DirectDeviceDBManager open() throws SQLException {
        directDeviceDBHelper = new DirectDeviceDBHelper(context);
        database = directDeviceDBHelper.getWritableDatabase();
        return this;
    }

    public void createTable() {
        directDeviceDBHelper.createNewTable();
    }

    public void close() {
        directDeviceDBHelper.close();
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, or -1 when the insert fails, as it does when
     * device_id already exists as the primary key. The log message is chosen by res > 0.
     */
    public long insert(String device_id, long score, long last_sync_ts, String pubk) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DirectDeviceDBHelper.DEVICE_ID, device_id);
        contentValue.put(DirectDeviceDBHelper.SCORE, score);
        contentValue.put(DirectDeviceDBHelper.LAST_SYNC_TS, last_sync_ts);
        contentValue.put(DirectDeviceDBHelper.PUBK, pubk);
        long res = database.insert(DirectDeviceDBHelper.TABLE_NAME, null, contentValue);
        if (res > 0) {
            Log.d(TAG, "direct device data inserted!");
        } else {
            Log.d(TAG, "direct device data not inserted!");
        }
        return res;
    }

    /**
     * Returns a cursor over rows whose device_id matches, already moved to its first row. The
     * cursor is empty when nothing matches and null if rawQuery threw; the caller owns it and must
     * close it.
     */
    public Cursor fetchCol(String device_id) {
        String[] query = new String[]{device_id};
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM " + DirectDeviceDBHelper.TABLE_NAME
                    + " WHERE " + DirectDeviceDBHelper.DEVICE_ID + " = ? ", query);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Overwrites score, last_sync_ts and pubk on the matching row and returns the number of rows
     * changed: 1 when the id is stored and 0 when it is unknown, because device_id is the primary
     * key.
     */
    public int updateDevice(String device_id, long score, long last_sync_ts, String pubk) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DirectDeviceDBHelper.SCORE, score);
        contentValues.put(DirectDeviceDBHelper.LAST_SYNC_TS, last_sync_ts);
        contentValues.put(DirectDeviceDBHelper.PUBK, pubk);
        String[] query = new String[]{device_id};
        int res = database.update(DirectDeviceDBHelper.TABLE_NAME, contentValues, DirectDeviceDBHelper.DEVICE_ID + " = ? ", query);
        return res;
    }

    /**
     * Returns 1 if the row was removed and 0 if no row had this id.
     */
    public int delete(String device_id) {
        String[] query = new String[]{device_id};
        return database.delete(DirectDeviceDBHelper.TABLE_NAME, DirectDeviceDBHelper.DEVICE_ID + "= ? ", query);
    }

    /**
     * A null where clause deletes every row; the return value is the number of rows removed.
     */
    public int deleteAll() {
        return database.delete(DirectDeviceDBHelper.TABLE_NAME, null, null);
    }

}
