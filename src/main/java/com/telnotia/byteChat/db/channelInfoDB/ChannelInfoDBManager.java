/*
 * Wraps one open connection to the channel-info database and offers insert, lookup, update and
 * existence checks on the channels table, all matching on channel id with bound arguments. open
 * must run before any other method, since it sets both the helper and the database handle; close
 * releases them.
 */
package com.telnotia.byteChat.db.channelInfoDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telnotia.byteChat.Log.Log;

/*
* this class is a small wrapper for sqlite channel info DB
* */
public class ChannelInfoDBManager {
    private ChannelInfoDBHelper channelInfoDBHelper;

    private SQLiteDatabase database;

    private final Context context;
    String TAG = "ChannelInfoDBManager";

    public ChannelInfoDBManager(Context c) {
        context = c;
    }

    public ChannelInfoDBManager open() throws SQLException {
        channelInfoDBHelper = new ChannelInfoDBHelper(context);
        database = channelInfoDBHelper.getWritableDatabase();
        return this;
    }

    public void createTable(){
        channelInfoDBHelper.createNewTable();
    }

    public void close() {
        channelInfoDBHelper.close();
    }

    /**
     * Inserting an id that is already present breaks the primary key; SQLiteDatabase.insert then
     * returns -1 instead of throwing, and the log line is still written.
     */
    public void insertChannelInfo(String channel_id, String channel_name, String desc, String updated_ts, String dp_path) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(ChannelInfoDBHelper.CHANNEL_ID, channel_id);
        contentValue.put(ChannelInfoDBHelper.CHANNEL_DESC, desc);
        contentValue.put(ChannelInfoDBHelper.CHANNEL_NAME, channel_name);
        contentValue.put(ChannelInfoDBHelper.UPDATED_TIMESTAMP, updated_ts);
        contentValue.put(ChannelInfoDBHelper.DP_PATH, dp_path);
        database.insert(ChannelInfoDBHelper.TABLE_NAME, null, contentValue);
        Log.d(TAG,"data inserted!");
    }

    //fetch channel info from db
    public Cursor fetchAChannelInfo(String channel_id) {
        Cursor cursor = null;
        String args[] = {channel_id};
        cursor = database.rawQuery("SELECT * FROM " + ChannelInfoDBHelper.TABLE_NAME + " WHERE " + ChannelInfoDBHelper.CHANNEL_ID + " = ? ", args);

        if (cursor != null) {    //position on the first row, if any
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Rewrites every column of the row with this id and returns the number of rows changed, which
     * is 0 for an unknown id; the shim therefore checks existence before choosing update or
     * insert.
     */
    public int updateChannelInfo(String channel_id, String channel_name, String desc, String updated_ts, String dp_path){

        ContentValues contentValue = new ContentValues();
        contentValue.put(ChannelInfoDBHelper.CHANNEL_ID, channel_id);
        contentValue.put(ChannelInfoDBHelper.CHANNEL_DESC, desc);
        contentValue.put(ChannelInfoDBHelper.CHANNEL_NAME, channel_name);
        contentValue.put(ChannelInfoDBHelper.UPDATED_TIMESTAMP, updated_ts);
        contentValue.put(ChannelInfoDBHelper.DP_PATH, dp_path);
        String[] args = {channel_id};
        int i = database.update(ChannelInfoDBHelper.TABLE_NAME, contentValue, ChannelInfoDBHelper.CHANNEL_ID+" = ?", args);
        return i;
    }

    /**
     * moveToFirst is true only when a row matched, and the cursor is closed here before returning.
     */
    public boolean isTheChannelExists(String id){
        String args[] = {id};
        Cursor cursor = database.rawQuery("SELECT " + ChannelInfoDBHelper.CHANNEL_ID +
                " FROM " + ChannelInfoDBHelper.TABLE_NAME + " WHERE " + ChannelInfoDBHelper.CHANNEL_ID + " = ? ", args);
        if(cursor != null){
            boolean toReturn = cursor.moveToFirst();
            cursor.close();
            return toReturn;
        }
        return false;
    }
}
