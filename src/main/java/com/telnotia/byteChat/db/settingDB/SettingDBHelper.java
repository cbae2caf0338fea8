/*
 * Opens the settings database and makes sure its one key-value table exists, whether the file is
 * new, upgraded or already open. Keys are a primary key, so writing a second row for a key needs
 * replace-on-conflict, which SettingDBShim uses.
 */
package com.telnotia.byteChat.db.settingDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingDBHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "OFFLINE.DB.MISC";
    static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "setting_table";
    public static final String KEY = "skey";
    public static final String VALUE = "svalue";

    private static final String CREATE_TABLE = "create table if not exists " + TABLE_NAME
            + "(" + KEY + " TEXT PRIMARY KEY"
            + ", " + VALUE + " TEXT NOT NULL"
            + ");";

    public SettingDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /** The setting table may be read before DBinitializer runs, in a database another helper made. */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // A read-only database cannot run CREATE, so the check is skipped there.
        if (!db.isReadOnly()) db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only creates the table when it is missing, and existing rows are kept.
        onCreate(db);
    }

    public void createNewTable() {
        this.getWritableDatabase().execSQL(CREATE_TABLE);
    }
}
