/*
 * Opens the client-list SQLite database and defines its table, whose rows describe a client by
 * address and type with public key, first and last connect timestamps, status, a verified flag,
 * and token and extra columns. Rows get an autoincrement ID, and no constraint makes address plus
 * type unique, so several rows can share a pair and queries must expect that.
 */
package com.telnotia.byteChat.db.connCliDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConnCliDBHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "conn_cli_table";

    public static final String IP = "ip"; // ip
    public static final String PUBK = "pubk"; // public key
    /**
     * Both timestamps hold milliseconds as written by ConnCliDBShim and are compared against by
     * the manager's purge.
     */
    public static final String LAST_CONNECT_TS = "ls_ts"; // timestamp
    public static final String FIRST_CONNECT_TS = "fs_ts"; // timestamp
    public static final String CLIENT_TYPE = "type";
    public static final String STATUS = "status"; // connection status: connected/disconnected
    public static final String IS_VERIFIED = "is_verified";

    /**
     * The manager's insert and update methods never set token or extra, so those columns stay
     * null.
     */
    public static final String TOKEN = "token";
    public static final String EXTRA = "extra";


    static final String DB_NAME = "OFFLINE.DB.NETUTIL";

    // any time you make changes to your database objects, you may have to increase the database version
    static final int DB_VERSION = 1;

    // Creating table query
    private static final String CREATE_TABLE = "create table " + TABLE_NAME
            + "(" + "ID INTEGER PRIMARY KEY AUTOINCREMENT, " + IP + " TEXT NOT NULL, "
            + PUBK + " TEXT NOT NULL, "
            + LAST_CONNECT_TS + " INTEGER NOT NULL, "
            + FIRST_CONNECT_TS + " INTEGER NOT NULL, "
            + CLIENT_TYPE + " TEXT NOT NULL, "
            + STATUS + " TEXT NOT NULL, "
            + IS_VERIFIED + " TEXT , "
            + TOKEN + " TEXT , "
            + EXTRA + " TEXT " + ");";

    public ConnCliDBHelper(Context context) {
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
     * A second call fails on the existing table and the exception is swallowed.
     */
    public void createNewTable(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
        }
    }
}
