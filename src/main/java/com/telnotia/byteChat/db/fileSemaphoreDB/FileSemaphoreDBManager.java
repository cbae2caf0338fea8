/*
 * Holds one connection to the file-semaphore database and runs row operations keyed by file hash:
 * insert, fetch, overwrite, delete and a conditional delete. open() must be called first, since it
 * creates the helper and the writable database every other method uses. All values are passed and
 * stored as strings; this class does no parsing or arithmetic, leaving that to
 * FileSemaphoreDBShim.
 */
package com.telnotia.byteChat.db.fileSemaphoreDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.TimeUtil;

public class FileSemaphoreDBManager {
    String TAG = "FileSemaphoreDBManager";
    private FileSemaphoreDBHelper fileSemaphoreDBHelper;
    private final Context context;
    private SQLiteDatabase database;

    public FileSemaphoreDBManager(Context c) {
        context = c;
    }

    /**
     * Creates a new helper on each call and opens the database writable, which may run onCreate on
     * first use.
     */
    public FileSemaphoreDBManager open() throws SQLException {
        fileSemaphoreDBHelper = new FileSemaphoreDBHelper(context);
        database = fileSemaphoreDBHelper.getWritableDatabase();
        return this;
    }

    public void createTable() {
        fileSemaphoreDBHelper.createNewTable();
    }

    public void close() {
        fileSemaphoreDBHelper.close();
    }

    /**
     * Inserts one row with all six non-extra columns. The row id returned by SQLiteDatabase.insert
     * is not passed back to the caller, and the log line is written either way.
     */
    public void insert(String filehash, String subdir, String usage_cnt, String lruTS, String isCritical, String type) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(FileSemaphoreDBHelper.FILE_HASH, filehash);
        contentValue.put(FileSemaphoreDBHelper.SUB_DIR, subdir);
        contentValue.put(FileSemaphoreDBHelper.USAGE_CNT, usage_cnt);
        contentValue.put(FileSemaphoreDBHelper.LRU_TS, lruTS);
        contentValue.put(FileSemaphoreDBHelper.IS_CRITICAL, isCritical);
        contentValue.put(FileSemaphoreDBHelper.TYPE, type);
        database.insert(FileSemaphoreDBHelper.TABLE_NAME, null, contentValue);
        Log.d(TAG, "data inserted!");
    }

    /**
     * Returns a cursor over the row with this hash, already on its first row. The cursor is empty
     * when the hash is unknown and null if rawQuery threw; the caller must close it.
     */
    public Cursor fetchFileRecord(String filehash) {
        Cursor cursor = null;
        String[] query = new String[]{filehash};

        try {
            cursor = database.rawQuery("SELECT * FROM "
                    + FileSemaphoreDBHelper.TABLE_NAME
                    + " WHERE ("
                    + FileSemaphoreDBHelper.FILE_HASH
                    + "= ? "
                    + ")", query);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Overwrites every column except the key and returns 1 when the hash exists and 0 otherwise.
     */
    public int updateFileRecord(String filehash,String subdir, String usage_cnt, String lruTS, String isCritical, String type) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FileSemaphoreDBHelper.SUB_DIR, subdir);
        contentValues.put(FileSemaphoreDBHelper.USAGE_CNT, usage_cnt);
        contentValues.put(FileSemaphoreDBHelper.LRU_TS, lruTS);
        contentValues.put(FileSemaphoreDBHelper.IS_CRITICAL, isCritical);
        contentValues.put(FileSemaphoreDBHelper.TYPE, type);
        String[] query = new String[]{filehash};
        int res = database.update(FileSemaphoreDBHelper.TABLE_NAME, contentValues, FileSemaphoreDBHelper.FILE_HASH + " = ? ", query);
        return res;
    }

    /**
     * Deletes regardless of count or age; returns 1 if a row was removed, else 0.
     */
    public int deleteFileRecord(String filehash) {
        String[] query = new String[]{filehash};
        return database.delete(FileSemaphoreDBHelper.TABLE_NAME, FileSemaphoreDBHelper.FILE_HASH + " = ? ", query);
    }

    /**
     * Deletes the row only when its usage_cnt equals "0" or its lruTs is below the cutoff. For
     * example, at currentTime 5,000,000 the cutoff is 3,800,000, so a row with usage_cnt "2" and
     * lruTs "3700000" is removed. Returns 1 when removed and 0 otherwise.
     */
    public int deleteFileRecordIfDeletable(String filehash) {
        long currentTime = TimeUtil.getTimeStampMillis();
        // records unused for 20 minutes are deletable
        String[] query = new String[]{filehash,"0",String.valueOf(currentTime-1200000L)};
        return database.delete(FileSemaphoreDBHelper.TABLE_NAME, FileSemaphoreDBHelper.FILE_HASH + " = ? "
                + "AND ( "+ FileSemaphoreDBHelper.USAGE_CNT + " == ?"
                + " OR "+ FileSemaphoreDBHelper.LRU_TS + " < ?" + " )", query);
    }
}
