/*
 * Defines the single channel-info table, keyed by user public key with four more text columns, and
 * creates it at version 1. ChannelInfo uses the first four column names as its JSON keys.
 */
package com.telnotia.byteChat.chat.channelInfoDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChannelInfoDBHelper extends SQLiteOpenHelper {


    public static final String TABLE_NAME   = "ChannelInfoTable";
    public static final String USER_PUBK    = "user_pubk";
    public static final String IP_ADDRESS = "ip_address";
    public static final String AUTH_INFO    = "auth_info";
    public static final String CHANNEL_INFO = "channel_info";
    public static final String LAST_ONLINE_TS = "is_online";



    static final String DB_NAME = "OFFLINE.DB.CHAT";
    static final int  DB_VERSION = 1;

    /**
     * Every column is TEXT, and because USER_PUBK is the primary key, a second insert for the same
     * key is rejected.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + USER_PUBK  + " TEXT PRIMARY KEY, " +
            IP_ADDRESS + " TEXT , "+ AUTH_INFO + " TEXT , " + CHANNEL_INFO +  " TEXT , " + LAST_ONLINE_TS + " TEXT " +  ");";




    public ChannelInfoDBHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_TABLE);
    }

    /**
     * Reruns the create statement guarded by "if not exists".
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // an existing install keeps its table and rows
        db.execSQL(CREATE_TABLE.replaceFirst("create table ", "create table if not exists "));
    }

    /**
     * Runs the plain create statement on demand. If the table already exists, SQLite raises an
     * error that is caught and dropped, so a repeat call has no effect.
     */
    public void createNewTable() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(CREATE_TABLE);
        } catch(Exception e) {}



    }
}
