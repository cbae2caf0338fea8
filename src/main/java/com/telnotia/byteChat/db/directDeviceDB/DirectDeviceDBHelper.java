/*
 * Defines the SQLite schema for the direct-device table and opens the database file that holds it.
 * DirectDeviceDBManager builds one of these in open() and runs each of its queries through the
 * helper's writable database. The table is keyed by device_id, so SQLite rejects a second row with
 * the same id.
 */
package com.telnotia.byteChat.db.directDeviceDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DirectDeviceDBHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "OFFLINE.DB.NET";
    static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "direct_device_table";
    public static final String DEVICE_ID = "device_id";
    public static final String SCORE = "score";
    public static final String LAST_SYNC_TS = "last_sync_ts";
    public static final String PUBK = "pubk";
    public static final String EXTRA = "extra";
    /**
     * score and last_sync_ts are NOT NULL, so every insert must supply both; pubk and extra may be
     * null.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME
            + "(" + DEVICE_ID + " TEXT PRIMARY KEY"
            + ", " + SCORE + " INTEGER NOT NULL"
            + ", " + LAST_SYNC_TS + " INTEGER NOT NULL"
            + ", " + PUBK + " TEXT "
            + ", " + EXTRA + " TEXT "
            + ");";

    public DirectDeviceDBHelper(Context context) {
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
     * Runs the plain create statement, which throws when the table already exists. The empty catch
     * turns that into a no-op, but it also hides any other SQL error.
     */
    public void createNewTable() {
        try {
            this.getWritableDatabase().execSQL(CREATE_TABLE);
        } catch (Exception e) {
            // table already exists
        }
    }
}
