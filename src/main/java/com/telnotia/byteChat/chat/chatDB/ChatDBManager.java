/*
 * Runs every read and write on the Chats table through one SQLiteDatabase that open() gets from
 * ChatDBHelper, so open() must run before any other method, and close() releases it. Rows are
 * keyed by msg_id. A conversation with a remote key is the incoming rows whose sender is that key
 * plus the outgoing rows whose receiver is that key. Status takes the ChatDBConst values, and
 * updateMessageStatus and updateMarkAllIncomingMessageStatusToSeen skip rows already seen. Methods
 * returning a Cursor leave it open for the caller to close, and most of them have already moved it
 * to the first row.
 */
package com.telnotia.byteChat.chat.chatDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.chatFs.data.CFSC;
import com.telnotia.byteChat.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ChatDBManager {
    /**
     * Null until open() runs, so calling close() or createTable() before open() throws
     * NullPointerException.
     */
    private ChatDBHelper chatDBHelper;

    private final Context context;

    private SQLiteDatabase database;

    String TAG = "ChatDBManager";

    public ChatDBManager(Context c) {
        context = c;
    }

    /**
     * Builds a new helper on each call and opens the database for writing; call it once, then pair
     * it with close().
     */
    public ChatDBManager open() throws SQLException {
        chatDBHelper = new ChatDBHelper(context);
        database = chatDBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        chatDBHelper.close();
    }

    /**
     * Returns the new row id, or -1 when the insert fails, e.g. on a duplicate msg_id or a null in
     * a NOT NULL column. seen_ts is not set here and stays NULL.
     */
    public long insert(String msgId, String preMsgId, String postMsgId, String senderPubk, String receiverPubk, String sendTimestamp, String receiveTimeStamp,
                       String insertTimeStamp, String msgJson, String msgType, String direction, String status, String extra) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(ChatDBHelper.MSG_ID, msgId);
        contentValues.put(ChatDBHelper.PRE_MSG_ID, preMsgId);
        contentValues.put(ChatDBHelper.POST_MSG_ID, postMsgId);
        contentValues.put(ChatDBHelper.SENDER_PUBK, senderPubk);
        contentValues.put(ChatDBHelper.RECEIVER_PUBK, receiverPubk);
        contentValues.put(ChatDBHelper.SEND_TIMESTAMP, sendTimestamp);
        contentValues.put(ChatDBHelper.INSERT_TIMESTAMP, insertTimeStamp);
        contentValues.put(ChatDBHelper.RECEIVE_TIMESTAMP, receiveTimeStamp);
        contentValues.put(ChatDBHelper.MSG_JSON, msgJson);
        contentValues.put(ChatDBHelper.MSG_TYPE, msgType);
        contentValues.put(ChatDBHelper.DIRECTION, direction);
        contentValues.put(ChatDBHelper.STATUS, status);
        contentValues.put(ChatDBHelper.EXTRA, extra);

        long ins_ret = database.insert(ChatDBHelper.TABLE_NAME, null, contentValues);
        Log.d(TAG, "data inserted! ins_ret: " + ins_ret);
        return ins_ret;
    }

    /**
     * Returns all rows with three columns; the cursor already sits on the first row, so the caller
     * reads before calling moveToNext.
     */
    public Cursor fetch() {
        String[] columns = new String[]{ChatDBHelper.MSG_ID, ChatDBHelper.MSG_JSON, ChatDBHelper.SEND_TIMESTAMP};
        Cursor cursor = database.query(ChatDBHelper.TABLE_NAME, columns, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Walks the distinct (receiver, sender, send_ts) rows in insert_ts order and keeps each key
     * the first time it appears, receiver before sender. Example: rows A→B, B→A, A→C give [B, A,
     * C]. Both columns are collected, so a key that appears only as a sender is included as well.
     */
    public String[] fetchAllUsersAscending() {
        List<String> allUsers = new ArrayList<String>();
        List<String> allUsersLastMsgTs = new ArrayList<String>();
        String[] columns = new String[]{ChatDBHelper.RECEIVER_PUBK, ChatDBHelper.SENDER_PUBK, ChatDBHelper.SEND_TIMESTAMP};

        String orderBy = ChatDBHelper.INSERT_TIMESTAMP  + " ASC " ;
        Cursor cursor = database.query(true, ChatDBHelper.TABLE_NAME, columns, null, null, null, null, orderBy, null);
        if (cursor != null) {

            while (cursor.moveToNext()) {
                String receiver = cursor.getString(cursor.getColumnIndex(ChatDBHelper.RECEIVER_PUBK));
                String sender = cursor.getString(cursor.getColumnIndex(ChatDBHelper.SENDER_PUBK));
                allUsersLastMsgTs.add(sender);

                if(!allUsers.contains(receiver))
                    allUsers.add(receiver);

                if(!allUsers.contains(sender))
                    allUsers.add(sender);
            }
        }
        cursor.close();
        return allUsers.toArray(new String[0]);
    }

    /**
     * Same collection as fetchAllUsersAscending but with no ORDER BY, so the order of the result
     * is whatever order SQLite returns the rows in.
     */
    public String[] fetchAllUsers() {
        List<String> allUsers = new ArrayList<String>();
        String[] columns = new String[]{ChatDBHelper.RECEIVER_PUBK, ChatDBHelper.SENDER_PUBK, ChatDBHelper.SEND_TIMESTAMP};

        Cursor cursor = database.query(true, ChatDBHelper.TABLE_NAME, columns, null, null, null, null, null, null);
        if (cursor != null) {

            while (cursor.moveToNext()) {
                String receiver = cursor.getString(cursor.getColumnIndex(ChatDBHelper.RECEIVER_PUBK));
                String sender = cursor.getString(cursor.getColumnIndex(ChatDBHelper.SENDER_PUBK));

                if(!allUsers.contains(receiver))
                    allUsers.add(receiver);

                if(!allUsers.contains(sender))
                    allUsers.add(sender);
            }
        }
        cursor.close();
        return allUsers.toArray(new String[0]);
    }

    /**
     * The inner query takes the newest 50 rows by insert_ts that are incoming from the remote key
     * or outgoing to it. The outer ORDER BY puts them back oldest first. Example: with 120
     * matching rows, the cursor holds rows 71 to 120 in ascending order. The offset is always
     * bound as "0".
     */
    public Cursor fetchSingleUserChat(String remotePubk) {
        String selection = "SELECT * FROM ("
                + "SELECT * FROM " + ChatDBHelper.TABLE_NAME + " WHERE ((" + ChatDBHelper.DIRECTION + " = ? AND " + ChatDBHelper.SENDER_PUBK +  " = ?)" + " OR " + "(" + ChatDBHelper.DIRECTION + " = ? AND " + ChatDBHelper.RECEIVER_PUBK
                +  " = ?)) "  + " ORDER BY " + ChatDBHelper.INSERT_TIMESTAMP + " DESC LIMIT 50 OFFSET ?)" + " ORDER BY " + ChatDBHelper.INSERT_TIMESTAMP;

        String selectionArgs[] = new String[] {ChatDBConst.MESSAGE_DIRECTION_INCOMING, remotePubk, ChatDBConst.MESSAGE_DIRECTION_OUTGOING, remotePubk, "0"};

        Cursor cursor = database.rawQuery(selection, selectionArgs);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Matches any row sent by the remote key, whatever its direction, and takes the one with the
     * latest receive_ts. SQLite sorts NULL lowest, so rows without a receive_ts come last in DESC
     * order. Returns null when no row matches, and the cursor is closed in every case.
     */
    public String getLastReceivedMessageId(String remotePubk) {
        String lastMsgId = null;
        String selection = "SELECT " + ChatDBHelper.MSG_ID + " FROM " + ChatDBHelper.TABLE_NAME +
                " WHERE " + ChatDBHelper.SENDER_PUBK + " = ?" +
                " ORDER BY " + ChatDBHelper.RECEIVE_TIMESTAMP + " DESC LIMIT 1";

        String[] selectionArgs = new String[] {remotePubk};

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selection, selectionArgs);

            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(ChatDBHelper.MSG_ID);
                lastMsgId = cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lastMsgId;
    }

    /**
     * Returns rows from the sender to the local key whose insert_ts is strictly later than that of
     * msgId. If msgId does not exist, the subquery yields NULL, the comparison is never true, and
     * the cursor is empty. This cursor is not moved, so the caller must call moveToNext first.
     */
    public Cursor getMessagesAfterMsgId(String msgId, String senderPubkStr, String selfPubKeyStr) {
        String selection = "SELECT * FROM " + ChatDBHelper.TABLE_NAME +
                " WHERE " + ChatDBHelper.SENDER_PUBK + "=?" +
                " AND " + ChatDBHelper.RECEIVER_PUBK + "=? " +
                " AND " + ChatDBHelper.INSERT_TIMESTAMP + " > (SELECT " + ChatDBHelper.INSERT_TIMESTAMP + " FROM " + ChatDBHelper.TABLE_NAME + " WHERE "
                + ChatDBHelper.MSG_ID + "=? )"
                + "  ORDER BY " + ChatDBHelper.INSERT_TIMESTAMP
                + " ASC";

        String[] selectionArgs = new String[]{senderPubkStr, selfPubKeyStr, msgId};
        Cursor cursor = database.rawQuery(selection, selectionArgs);
        return cursor;
    }

    /**
     * Counts, per sender, the rows whose status is exactly "received", in a column named msgCnt.
     * Queued, sent and seen rows are excluded, and direction is not checked.
     */
    public Cursor fetchUnseenMessageCount() {
        String selection = "SELECT " + ChatDBHelper.SENDER_PUBK + ", "
                + "COUNT(*) AS " + "msgCnt " + "FROM " + ChatDBHelper.TABLE_NAME
                + " WHERE " + ChatDBHelper.STATUS + " = ? "
                + " GROUP BY " + ChatDBHelper.SENDER_PUBK;
        String[] selectionArguments = {ChatDBConst.STATUS_RECEIVED};
        Cursor cursor = database.rawQuery(selection, selectionArguments);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Turns a JSON array of ids into one placeholder per id, e.g. ["a","b"] gives two placeholders
     * bound to a and b. If the JSON does not parse, nReq stays 0 and no placeholders are built.
     */
    public Cursor fetchMessageTs(String requiredMsgsIdsJson) {
        JSONArray jArr = null;
        int nReq = 0;

        try {
            jArr = new JSONArray(requiredMsgsIdsJson);
            nReq = jArr.length();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] selectionArguments = new String[nReq];
        String condStr = "";

        for (int i = 0; i < nReq; i++) {
            if (condStr.length() > 0) {
                condStr += " , ";
            }

            condStr += " ? ";
            try {
                selectionArguments[i] = jArr.getString(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, CFSC.TRAIL1, "fetchMessageTs reqIDS: size:" + nReq + ": " + requiredMsgsIdsJson);

        String rawQuery = "SELECT " + ChatDBHelper.MSG_ID + " , "
                + ChatDBHelper.RECEIVE_TIMESTAMP + " , "
                + ChatDBHelper.SEEN_TIMESTAMP + ", "
                + ChatDBHelper.STATUS + " FROM " +
                ChatDBHelper.TABLE_NAME + " WHERE "
                + ChatDBHelper.MSG_ID + " IN ( " + condStr + " )" ;

        Log.d(TAG, CFSC.TRAIL1, "requiredMsgsIdsJson:rawQuery:" + rawQuery);
        Cursor cursor = database.rawQuery(rawQuery, selectionArguments);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * The senderPubK argument is matched against the receiver column. A row already seen keeps its
     * status: asking to set "received" on a seen row returns 0. The result is the number of rows
     * changed.
     */
    public int updateMessageStatus (String msgId, String senderPubK, String status) {
        int ret = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put(ChatDBHelper.STATUS, status);

        String whereClause = ChatDBHelper.MSG_ID + " = ? AND " + ChatDBHelper.RECEIVER_PUBK + " = ? AND " + ChatDBHelper.STATUS + " != ?";
        String[] whereArgs = {msgId, senderPubK, ChatDBConst.STATUS_SEEN};

        ret = database.update(ChatDBHelper.TABLE_NAME, contentValues, whereClause, whereArgs);
        return ret;
    }

    /**
     * Overwrites both timestamps and the status with no status guard, so this can move a seen row
     * back. A null argument writes NULL.
     */
    public int updateMessageTS (String msgId, String receiverTs, String seenTs, String status) {
        int ret = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put(ChatDBHelper.RECEIVE_TIMESTAMP, receiverTs);
        contentValues.put(ChatDBHelper.SEEN_TIMESTAMP, seenTs);
        contentValues.put(ChatDBHelper.STATUS, status);

        String whereClause = ChatDBHelper.MSG_ID + " = ? " ;
        String[] whereArgs = {msgId};

        ret = database.update(ChatDBHelper.TABLE_NAME, contentValues, whereClause, whereArgs);
        return ret;
    }


    /**
     * Returns "" when no row has this id; status is NOT NULL, so a row that exists always yields a
     * value.
     */
    public String getMessageStatus(String msgId) {
        String[] columns = new String[]{ChatDBHelper.STATUS};

        String selection = ChatDBHelper.MSG_ID + " = ?";
        String[] selectionArgs = {msgId};

        Cursor cursor = database.query(ChatDBHelper.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        String status = "";
        if (cursor.moveToFirst()) {
            status = cursor.getString(cursor.getColumnIndex(ChatDBHelper.STATUS));
        }

        cursor.close();

        return status;
    }

    /**
     * Outgoing rows to the remote key that are still queued. There is no ORDER BY, so rows come
     * back in whatever order SQLite returns them.
     */
    public Cursor fetchSingleUserQueuedChat(String remotePubk) {
        String[] columns = new String[]{ChatDBHelper.MSG_ID, ChatDBHelper.MSG_TYPE, ChatDBHelper.PRE_MSG_ID, ChatDBHelper.POST_MSG_ID, ChatDBHelper.SENDER_PUBK,
                ChatDBHelper.RECEIVER_PUBK, ChatDBHelper.MSG_JSON, ChatDBHelper.SEND_TIMESTAMP,
                ChatDBHelper.DIRECTION, ChatDBHelper.STATUS};

        String selection = "(" + ChatDBHelper.DIRECTION + " = ? AND " + ChatDBHelper.RECEIVER_PUBK + " = ? AND " + ChatDBHelper.STATUS + " = ? )";
        String[] selectionArgs = new String[]{ ChatDBConst.MESSAGE_DIRECTION_OUTGOING, remotePubk,  ChatDBConst.STATUS_QUEUED} ;

        Cursor cursor = database.query(ChatDBHelper.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Adds msgId to the queued filter; since msg_id is the primary key, the cursor holds at most
     * one row.
     */
    public Cursor fetchSingleUserQueuedSingleChat(String remotePubk, String msgId) {
        String[] columns = new String[]{ChatDBHelper.MSG_ID, ChatDBHelper.MSG_TYPE, ChatDBHelper.PRE_MSG_ID, ChatDBHelper.POST_MSG_ID, ChatDBHelper.SENDER_PUBK,
                ChatDBHelper.RECEIVER_PUBK, ChatDBHelper.MSG_JSON, ChatDBHelper.SEND_TIMESTAMP,
                ChatDBHelper.DIRECTION, ChatDBHelper.STATUS};

        String selection = "(" + ChatDBHelper.MSG_ID + " = ? AND " + ChatDBHelper.DIRECTION + " = ? AND " + ChatDBHelper.RECEIVER_PUBK + " = ? AND " + ChatDBHelper.STATUS + " = ? )";
        String[] selectionArgs = new String[]{msgId,  ChatDBConst.MESSAGE_DIRECTION_OUTGOING, remotePubk, ChatDBConst.STATUS_QUEUED} ;

        Cursor cursor = database.query(ChatDBHelper.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * dirStatus is matched against the direction column; the cursor returns only the ids of
     * matching rows not yet seen.
     */
    public Cursor fetchSingleUserUnseenChats(String remotePubk, String selfPubK, String dirStatus) {
        String[] columns = new String[]{ChatDBHelper.MSG_ID};

        String selection = "(" + ChatDBHelper.SENDER_PUBK + " = ? AND " + ChatDBHelper.RECEIVER_PUBK + " = ? AND " + ChatDBHelper.DIRECTION + " = ? AND " + ChatDBHelper.STATUS + " != ? )";
        String[] selectionArgs = new String[]{remotePubk, selfPubK, dirStatus, ChatDBConst.STATUS_SEEN} ;

        Cursor cursor = database.query(ChatDBHelper.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Stamps the current time as seen_ts on incoming rows from the sender to the local key. Rows
     * already seen are excluded by the filter, so they keep their first seen_ts. Returns the
     * number of rows changed.
     */
    public int updateMarkAllIncomingMessageStatusToSeen (String senderPubK, String selfPubK) {
        int ret = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put(ChatDBHelper.SEEN_TIMESTAMP, TimeUtil.getTimeStampMillisString());
        contentValues.put(ChatDBHelper.STATUS, ChatDBConst.STATUS_SEEN);

        String whereClause = ChatDBHelper.SENDER_PUBK + " = ? AND " + ChatDBHelper.RECEIVER_PUBK + " = ? AND " + ChatDBHelper.DIRECTION + " = ? AND " + ChatDBHelper.STATUS + " != ? ";
        String[] whereArgs = {senderPubK, selfPubK, ChatDBConst.MESSAGE_DIRECTION_INCOMING, ChatDBConst.STATUS_SEEN};

        ret = database.update(ChatDBHelper.TABLE_NAME, contentValues, whereClause, whereArgs);
        return ret;
    }

    /**
     * The receiveTime argument is stored in the send_ts column; returns 0 when no row has this id.
     */
    public int update(String id, String msgJson, String receiveTime) {
        int ret = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put(ChatDBHelper.MSG_JSON, msgJson);
        contentValues.put(ChatDBHelper.SEND_TIMESTAMP, receiveTime);

        ret = database.update(ChatDBHelper.TABLE_NAME, contentValues, ChatDBHelper.MSG_ID + " = ?", new String[]{id});
        return ret;
    }

    /**
     * Removes the row outright without changing any status value; an unknown id removes nothing.
     */
    public void delete(String id) {
        database.delete(ChatDBHelper.TABLE_NAME, ChatDBHelper.MSG_ID + "=?", new String[]{id});
    }

    /**
     * Delegates to the helper, which swallows any error, so a table that already exists is not
     * reported.
     */
    public void createTable () {
        chatDBHelper.createNewTable();
    }

}
