/*
 * Defines the schema of a single SQLite notification table and opens its database file through
 * SQLiteOpenHelper, which creates the table the first time the file is made. Both the upgrade path
 * and createNewTable allow for the table already existing, so neither removes stored rows.
 */
package com.telnotia.byteChat.db.notificationDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDBHelper extends SQLiteOpenHelper {

    // table name
    public static final String TABLE_NAME = "Notification_table";

    // Table columns
    public static final String NOTIFICATION_ID = "notification_id";
    /**
     * Stored as TEXT, so the newest-first ordering in NotificationDBManager compares these values
     * as strings.
     */
    public static final String TIMESTAMP = "ts";
    /**
     * This column and the timestamp are NOT NULL, so a row without either is rejected.
     */
    public static final String DESCRIPTION = "noti_desc";
    public static final String LONG_DESCRIPTION = "noti_long_desc";
    public static final String ACTION = "noti_action";
    public static final String EXTRA = "extra";

    // Database Information
    static final String DB_NAME = "OFFLINE.DB.MISC";

    // database version
    static final int DB_VERSION = 1;

    // Creating table query
    private static final String CREATE_TABLE = "create table "+ TABLE_NAME +"("
            +NOTIFICATION_ID+ " TEXT PRIMARY KEY, "
            +TIMESTAMP+ " TEXT NOT NULL, "
            +DESCRIPTION+ " TEXT NOT NULL, "
            +LONG_DESCRIPTION+ " TEXT, "
            +ACTION+ " TEXT , "
            +EXTRA+ " TEXT );";

    public NotificationDBHelper(Context context)
    {
        // Passing null selects the default cursor factory; onUpgrade runs only when a file with a
        // lower stored version is opened.
        super(context, DB_NAME, null, DB_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Rewriting the statement as create-if-not-exists lets a raised version add the table to an
     * older file without failing when the table is already present.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // an existing install keeps its table and rows
        db.execSQL(CREATE_TABLE.replaceFirst("create table ", "create table if not exists "));
    }


    /**
     * Runs the plain create statement. If the table exists, SQLite raises an error, which the
     * catch swallows, so repeat calls change nothing.
     */
    public void createNewTable() {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.execSQL(CREATE_TABLE);
        }
        catch (Exception e) {
            // table already exists
        }
    }

}
