/*
 * Declares the schema for the file-usage table in its own database file and opens that file for
 * FileSemaphoreDBManager. Every column except extra is NOT NULL and all are TEXT, so counts,
 * timestamps and flags are stored as strings. The shim turns them into numbers with Long.parseLong
 * or Integer.parseInt wherever arithmetic is needed.
 */
package com.telnotia.byteChat.db.fileSemaphoreDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FileSemaphoreDBHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "OFFLINE.DB.MISC";
    static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "file_semaphore_table";
    public static final String FILE_HASH = "filehash";
    public static final String SUB_DIR = "subdir";
    public static final String USAGE_CNT = "usage_cnt";
    public static final String LRU_TS = "lruTs";
    public static final String IS_CRITICAL = "isCritical";
    public static final String TYPE = "type";
    public static final String EXTRA = "extra";

    /**
     * The file hash is the primary key, so each hash has at most one row and SQLite rejects a
     * duplicate insert.
     */
    private static final String CREATE_TABLE = "create table " + TABLE_NAME
            + "(" + FILE_HASH + " TEXT PRIMARY KEY"
            + ", " + SUB_DIR + " TEXT NOT NULL"
            + ", " + USAGE_CNT + " TEXT NOT NULL"
            + ", " + LRU_TS + " TEXT NOT NULL"
            + ", " + IS_CRITICAL + " TEXT NOT NULL"
            + ", " + TYPE + " TEXT NOT NULL"
            + ", " + EXTRA + " TEXT "
            + ");";

    public FileSemaphoreDBHelper(Context context) {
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
     * Uses the same create statement as onCreate. An existing table makes execSQL throw, and the
     * empty catch swallows that along with any other error.
     */
    public void createNewTable() {
        try {
            this.getReadableDatabase().execSQL(CREATE_TABLE);
        } catch (Exception e) {
            // table already exists
        }
    }
}
