/*
 * Wraps one connection to the client-list database: open creates the helper and handle that every
 * other method uses, and close releases them. Lookups return cursors moved to their first row for
 * the caller to close, and updates return the number of rows changed. Deletions remove every
 * matching row, including the time-based purge that ConnCliDBShim runs before its status reads.
 */
package com.telnotia.byteChat.db.connCliDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.TimeUtil;

/*
* this class is a small wrapper for sqlite client list DB
* */
public class ConnCliDBManager {
    private ConnCliDBHelper connCliDBHelper;

    private SQLiteDatabase database;

    private final Context context;
    String TAG = "ConnCliDBManager";

    public ConnCliDBManager(Context c) {
        context = c;
    }

    public ConnCliDBManager open() throws SQLException {
        connCliDBHelper = new ConnCliDBHelper(context);
        database = connCliDBHelper.getWritableDatabase();
        return this;
    }

    public void createTable(){
        connCliDBHelper.createNewTable();
    }

    public void close() {
        connCliDBHelper.close();
    }

    /**
     * Fills every NOT NULL column plus is_verified. A null ip, pubk, status or type breaks a NOT
     * NULL constraint, and insert then returns -1 rather than throwing.
     */
    public void insert(String ip, String pubk, long ftimeStamp,long ltimeStamp, String status, String type, String is_verified) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(ConnCliDBHelper.IP, ip);
        contentValue.put(ConnCliDBHelper.PUBK, pubk);
        contentValue.put(ConnCliDBHelper.FIRST_CONNECT_TS, ftimeStamp);
        contentValue.put(ConnCliDBHelper.LAST_CONNECT_TS, ltimeStamp);
        contentValue.put(ConnCliDBHelper.STATUS, status);
        contentValue.put(ConnCliDBHelper.CLIENT_TYPE, type);
        contentValue.put(ConnCliDBHelper.IS_VERIFIED, is_verified);
        database.insert(ConnCliDBHelper.TABLE_NAME, null, contentValue);
        Log.d(TAG,"data inserted!");
    }

    //fetch client by Ip
    public Cursor fetchCliColByIP(String ip) {
        Cursor cursor = null;
        String args[] = {ip};
        try {
            cursor = database.rawQuery("SELECT * FROM " + ConnCliDBHelper.TABLE_NAME + " WHERE ("+
                            ConnCliDBHelper.IP + "= ? )"
                    , args);
        } catch(Exception e){
            e.printStackTrace();
        }

        if (cursor != null) {    //position on the first row, if any
            cursor.moveToFirst();
        }

        return cursor;
    }

    //fetch client by Ip and type
    public Cursor fetchCliColByIpType(String ip, String type) {
        Cursor cursor = null;
        String args[] = {ip, type};
        try {
            cursor = database.rawQuery("SELECT * FROM " + ConnCliDBHelper.TABLE_NAME + " WHERE (" +
                    ConnCliDBHelper.IP + "= ? AND "+
                    ConnCliDBHelper.CLIENT_TYPE + "= ? )"
                    , args);
        } catch(Exception e){
            e.printStackTrace();
        }

        if (cursor != null) {    //position on the first row, if any
            cursor.moveToFirst();
        }

        return cursor;
    }

    //fetch client by public key
    public Cursor fetchCliColByPubk(String pubk) {
        Cursor cursor = null;
        String args[] = {pubk};
        try {
            cursor = database.rawQuery("SELECT * FROM " + ConnCliDBHelper.TABLE_NAME + " WHERE (" +
                            ConnCliDBHelper.PUBK + "= ? )"
                    , args);
        } catch(Exception e){
            e.printStackTrace();
        }

        if (cursor != null) {    //position on the first row, if any
            cursor.moveToFirst();
        }

        return cursor;
    }
    /**
     * ip and type only select rows and are not rewritten; type is left out of the values. Every
     * matching row gets the same values, and the return value is the count changed.
     */
    public int updateCliByIpType(String ip, String pubk, long ftimeStamp,long ltimeStamp, String status, String type, String  is_verified) {

        ContentValues contentValue = new ContentValues();
        contentValue.put(ConnCliDBHelper.PUBK, pubk);
        contentValue.put(ConnCliDBHelper.FIRST_CONNECT_TS, ftimeStamp);
        contentValue.put(ConnCliDBHelper.LAST_CONNECT_TS, ltimeStamp);
        contentValue.put(ConnCliDBHelper.STATUS, status);
        contentValue.put(ConnCliDBHelper.IS_VERIFIED, is_verified);

        String[] args = {ip, type};
        int i = database.update(ConnCliDBHelper.TABLE_NAME, contentValue,
                                    ConnCliDBHelper.IP+" = ? AND "+
                                    ConnCliDBHelper.CLIENT_TYPE+" = ? ", args);
        Log.d(TAG,"data updated!"+i);
        return i;
    }
    /**
     * Changes the public key on every row with this address, whatever its type.
     */
    public int updateCliPubk(String ip, String pubk) {

        ContentValues contentValue = new ContentValues();
        contentValue.put(ConnCliDBHelper.PUBK, pubk);
        String[] args = {ip};
        int i = database.update(ConnCliDBHelper.TABLE_NAME, contentValue,
                ConnCliDBHelper.IP+" = ? ", args);
        Log.d(TAG,"data updated!"+i);
        return i;
    }

    /**
     * Removes all rows for the address across types, with no count returned.
     */
    public void deleteByIp(String ip) {
        String args[] = {ip};
        database.delete(ConnCliDBHelper.TABLE_NAME, " ( "+
                ConnCliDBHelper.IP + "= ? )"
                , args);
    }

    public void deleteByPubk(String pubk) {
        String args[] = {pubk};
        database.delete(ConnCliDBHelper.TABLE_NAME, " ( "+
                ConnCliDBHelper.PUBK + "= ? )"
                , args);
    }

    /**
     * X is multiplied by 1000*60, so the cutoff is X minutes before now in milliseconds. Example:
     * X = 9 gives now − 540,000, deleting rows whose ls_ts is older than nine minutes.
     */
    public void deleteOlderThanXhours(long X){
        long ts = TimeUtil.getTimeStampMillis();
        String time = String.valueOf(ts-(X*1000*60)); // X mins before
        String args[] = {time};
        database.delete(ConnCliDBHelper.TABLE_NAME," ( "+
                ConnCliDBHelper.LAST_CONNECT_TS + " < ? )"
        , args);
    }
}
