/*
 * Wraps the notification table with insert, newest-first fetch and delete operations over one
 * SQLiteDatabase handle. open() must run first, because it builds the helper and the handle that
 * every other method uses. NotificationDBShim opens, uses and closes a fresh manager for each
 * operation.
 */
package com.telnotia.byteChat.db.notificationDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telnotia.byteChat.Log.Log;

public class NotificationDBManager {
    String TAG="NotificationDBManager";
    // Database fields
    private SQLiteDatabase database;
    private NotificationDBHelper notificationDBHelper;
    private final Context context;

    public NotificationDBManager(Context c){
        context = c;
    }

    /**
     * Builds a new helper on each call. The first getWritableDatabase on a new file runs onCreate
     * and makes the table. Returns this so calls can be chained.
     */
    public NotificationDBManager open() throws SQLException
    {
        notificationDBHelper = new NotificationDBHelper(context);
        database = notificationDBHelper.getWritableDatabase();
        return this;
    }

    public void createTable(){
        notificationDBHelper.createNewTable();
    }

    public void close()
    {
        notificationDBHelper.close();
    }

    /**
     * long_desc and action must not be null, since equals is called on them. An empty string
     * leaves that column NULL instead of storing "". A duplicate id breaks the primary key, and
     * SQLiteDatabase.insert then returns -1 instead of throwing.
     */
    public void insert(String nId,String ts,String desc,String long_desc,String action) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(NotificationDBHelper.NOTIFICATION_ID, nId);
        contentValue.put(NotificationDBHelper.DESCRIPTION, desc);
        if (!long_desc.equals("")){
            contentValue.put(NotificationDBHelper.LONG_DESCRIPTION, long_desc);
        }
        if (!action.equals("")) {
            contentValue.put(NotificationDBHelper.ACTION, action);
        }
        contentValue.put(NotificationDBHelper.TIMESTAMP, ts);

        database.insert(NotificationDBHelper.TABLE_NAME, null, contentValue);
        Log.d(TAG,"data inserted!");
    }

    /**
     * Yields at most the 60 rows with the greatest ts strings, newest first, with the cursor
     * already on the first row. If the query throws, the stack trace is printed and null is
     * returned.
     */
    public Cursor fetchNotificationCols(){
        Cursor md = null;
        try {
            String[] args = new String[]{};
            md = database.rawQuery("SELECT * FROM " + NotificationDBHelper.TABLE_NAME + " ORDER BY " + NotificationDBHelper.TIMESTAMP + " DESC  LIMIT 60 ", args);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        if (md != null) {
            md.moveToFirst();
        }
        return md;
    }

    /**
     * Matches on the primary key, so at most one row is removed, and the returned count is 0 or 1.
     */
    public int delete(String msgId){
        // a null id never matches any row
        if (msgId == null) {
            return 0;
        }
        int numItemDeleted = database.delete(NotificationDBHelper.TABLE_NAME,"notification_id=?", new String[]{msgId});
        return numItemDeleted;
    }

    /**
     * A null where-clause removes every row; the count removed is returned.
     */
    public int deleteAll(){
        int numItemDeleted = database.delete(NotificationDBHelper.TABLE_NAME, null, null);
        return numItemDeleted;
    }
}
