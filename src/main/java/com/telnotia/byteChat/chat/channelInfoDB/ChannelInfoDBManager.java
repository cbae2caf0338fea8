/*
 * Runs the SQL for the channel-info table through one writable database handle. open must be
 * called first: it builds the helper and opens the database that the other methods use, and close
 * releases it through the helper. Rows are inserted, updated by public key, tested for existence,
 * read one at a time, or listed ordered by the last-online column.
 */
package com.telnotia.byteChat.chat.channelInfoDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telnotia.byteChat.Log.Log;

import java.util.ArrayList;

public class ChannelInfoDBManager {

    String TAG = "ChannelInfoDBManager";
    private SQLiteDatabase database;
    private final Context context;
    private ChannelInfoDBHelper channelInfoDBHelper;

    public ChannelInfoDBManager(Context c)
    {
        context = c;
    }

    /**
     * Returns this so that construction and opening can be chained.
     */
    public ChannelInfoDBManager open() throws SQLException {

        channelInfoDBHelper = new ChannelInfoDBHelper(context);
        database = channelInfoDBHelper.getWritableDatabase();
        return  this;
    }

    public void close()
    {
        channelInfoDBHelper.close();
    }

    public void createTable() {

        channelInfoDBHelper.createNewTable();

    }

    public void insertChannelInfo(String userPubk, String ipAddress, String authInfo, String channelInfo, String lastOnlineTs) {

        ContentValues cv = new ContentValues();

        cv.put(ChannelInfoDBHelper.USER_PUBK,       userPubk);
        cv.put(ChannelInfoDBHelper.IP_ADDRESS,      ipAddress);
        cv.put(ChannelInfoDBHelper.AUTH_INFO,       authInfo);
        cv.put(ChannelInfoDBHelper.CHANNEL_INFO,    channelInfo);
        cv.put(ChannelInfoDBHelper.LAST_ONLINE_TS,  lastOnlineTs);


        // SQLiteDatabase.insert returns -1 instead of throwing when the key already exists, and
        // that result is not checked. saveChannelInfo therefore tests existence first.
        database.insert(ChannelInfoDBHelper.TABLE_NAME, null, cv);

        Log.d(TAG,"data inserted!");
    }

    public int  updateChannelInfo(String userPubk, String ipAddress, String authInfo, String channelInfo, String lastOnlineTs) {

        ContentValues cv = new ContentValues();

        cv.put(ChannelInfoDBHelper.USER_PUBK,       userPubk);
        cv.put(ChannelInfoDBHelper.IP_ADDRESS,      ipAddress);
        cv.put(ChannelInfoDBHelper.AUTH_INFO,       authInfo);
        cv.put(ChannelInfoDBHelper.CHANNEL_INFO,    channelInfo);
        cv.put(ChannelInfoDBHelper.LAST_ONLINE_TS,  lastOnlineTs);


        // The key is bound as an argument. The returned count is 0 when no row has that key, and
        // at most 1 because the key is the primary key.
        String strFilter = ChannelInfoDBHelper.USER_PUBK + " = ?";
        String[] selectArgs = {userPubk};

        int count = database.update(ChannelInfoDBHelper.TABLE_NAME, cv, strFilter, selectArgs);

        return  count;

    }

    public boolean isTheChannelExists(String userPubk) {
        Cursor cursor = null;
        boolean isExists = false;

        String[] selectArgs = {userPubk};

        cursor = database.rawQuery("SELECT " + ChannelInfoDBHelper.USER_PUBK + " FROM " + ChannelInfoDBHelper.TABLE_NAME + " WHERE " +
                ChannelInfoDBHelper.USER_PUBK + " = ? ",selectArgs);



        if (cursor != null) {
            // moveToFirst is true only when at least one row matched, and that result is the
            // existence answer.
            isExists = cursor.moveToFirst();
            cursor.close();
        }

        return isExists;
    }

    /**
     * The caller owns the returned cursor and must close it. It is already placed on the first row
     * when one exists.
     */
    public Cursor fetchAChannelInfo(String userPubk) {
        Cursor cursor = null;

        String[] selectArgs = {userPubk};

        cursor = database.rawQuery("SELECT * FROM " + ChannelInfoDBHelper.TABLE_NAME + " WHERE " +
                ChannelInfoDBHelper.USER_PUBK + " = ? ",selectArgs);



        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    public ArrayList<String> getUserIdsSortedByLastSeen(boolean descending) {
        ArrayList<String> uidList = new ArrayList<>();

        // The timestamp column is TEXT, so rows sort as strings, not numbers: in ascending order
        // "10" comes before "9".
        String query = "SELECT " + ChannelInfoDBHelper.USER_PUBK + " FROM " + ChannelInfoDBHelper.TABLE_NAME + " ORDER BY " + ChannelInfoDBHelper.LAST_ONLINE_TS + " ";
        query = query + (descending ? "DESC" : "ASC");
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String uid = cursor.getString(cursor.getColumnIndexOrThrow(ChannelInfoDBHelper.USER_PUBK));
                    uidList.add(uid);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // This also closes the database, so the manager must be opened again before any
            // further query.
            database.close();
        }

        return uidList;
    }
}
