/*
 * Defines the Chats table, its column names and its create statement, and lets Android's
 * SQLiteOpenHelper create the table the first time the database file is opened. ChatDBManager
 * builds all of its queries from these column constants, and createNewTable issues the same create
 * statement outside the open callbacks.
 */
package com.telnotia.byteChat.chat.chatDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDBHelper extends SQLiteOpenHelper {

    // Table Name
    public static final String TABLE_NAME = "Chats";

    // Table columns
    public static final String MSG_ID = "msg_id";
    public static final String PRE_MSG_ID = "pre_msg_id";
    public static final String POST_MSG_ID = "postmsg_id";
    public static final String SENDER_PUBK = "sender";
    public static final String RECEIVER_PUBK = "receiver";
    /**
     * Every timestamp column is TEXT, so ORDER BY on it compares strings; values sort in time
     * order only while they have the same number of digits, e.g. "999" sorts after "1000".
     */
    public static final String SEND_TIMESTAMP = "send_ts";
    public static final String RECEIVE_TIMESTAMP = "receive_ts";
    public static final String SEEN_TIMESTAMP = "seen_ts";
    public static final String INSERT_TIMESTAMP = "insert_ts";
    public static final String MSG_JSON = "msg_json";
    public static final String MSG_TYPE = "msg_type";
    public static final String DIRECTION = "direction";
    public static final String STATUS = "status";
    public static final String EXTRA = "extra";

    // Database Information
    static final String DB_NAME = "OFFLINE.DB.CHAT";

    // database version
    static final int DB_VERSION = 1;

    // Creating table query
    private static final String CREATE_TABLE = "create table "
            + TABLE_NAME + "("
            + MSG_ID +  " TEXT PRIMARY KEY, "
            + PRE_MSG_ID + " TEXT , "
            + POST_MSG_ID + " TEXT , "
            + SENDER_PUBK + " TEXT NOT NULL, "
            + RECEIVER_PUBK + " TEXT NOT NULL, "
            + SEND_TIMESTAMP + " TEXT NOT NULL, "
            + RECEIVE_TIMESTAMP + " TEXT , "
            + SEEN_TIMESTAMP +  " TEXT , "
            + INSERT_TIMESTAMP + " TEXT , "
            + MSG_JSON + " TEXT NOT NULL, "
            + MSG_TYPE + " TEXT NOT NULL, "
            + DIRECTION + " TEXT NOT NULL, "
            + STATUS + " TEXT NOT NULL, "
            + EXTRA + " TEXT " + ");";

    // Constructor
    public ChatDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Runs when DB_VERSION is raised above the stored version; it only creates the table if it is
     * missing and alters no existing columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // an existing install keeps its table and rows
        db.execSQL(CREATE_TABLE.replaceFirst("create table ", "create table if not exists "));
    }

    /**
     * A plain create fails when the table already exists; any failure here, including failing to
     * open the database, is swallowed.
     */
    public void createNewTable() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(CREATE_TABLE);
        }
        catch (Exception e) {
            // Ignored, e.g. when the table already exists
        }

    }
}
