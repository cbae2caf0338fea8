/*
 * Opens the channel-info SQLite database and defines its single table, keyed by channel id, with
 * name, description, update timestamp and dp columns stored as text. SQLiteOpenHelper runs
 * onCreate when the database file is first made, and createNewTable offers an explicit create that
 * tolerates an existing table.
 */
package com.telnotia.byteChat.db.channelInfoDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChannelInfoDBHelper extends SQLiteOpenHelper {

    /**
     * Column names are public so the manager and shim read and write through the same constants.
     */
    public static final String CHANNEL_ID = "channel_id";
    public static final String CHANNEL_DESC = "description";
    public static final String CHANNEL_NAME = "name";
    public static final String UPDATED_TIMESTAMP = "updated_ts";
    public static final String DP_PATH = "dp";

    public static final String TABLE_NAME = "channels";

    static final String DB_NAME = "OFFLINE.DB.CHANNEL";

    // any time you make changes to your database objects, you may have to increase the database version
    static final int DB_VERSION = 1;

    // Creating table query
    private static final String CREATE_TABLE = "create table " + TABLE_NAME
            + "(" + CHANNEL_ID + " TEXT PRIMARY KEY, " + CHANNEL_NAME + " TEXT , "
            + CHANNEL_DESC + " TEXT , "
            + UPDATED_TIMESTAMP + " TEXT , "
            + DP_PATH + " TEXT " + ");";

    public ChannelInfoDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // an existing install keeps its table and rows
        db.execSQL(CREATE_TABLE.replaceFirst("create table ", "create table if not exists "));
    }
    /**
     * When onCreate has already made the table, this CREATE TABLE throws and the empty catch
     * swallows it, so calls after the first change nothing.
     */
    public void createNewTable(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
        }
    }
}
