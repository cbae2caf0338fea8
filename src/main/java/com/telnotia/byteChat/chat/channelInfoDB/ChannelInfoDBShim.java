/*
 * Gives one-call access to channel-info records: each method opens a ChannelInfoDBManager, does
 * one operation and closes it. Reads turn a row into a ChannelInfo, or into its JSON string, and
 * fall back to empty values when no row matches. saveChannelInfo inserts a new row, or updates an
 * existing key while keeping the stored value for any field passed in empty.
 */
package com.telnotia.byteChat.chat.channelInfoDB;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class ChannelInfoDBShim {

    Context context;

    public ChannelInfoDBShim(Context context) {
        this.context = context;

    }

    public void createTable() {
        ChannelInfoDBManager cIDbMgr = new ChannelInfoDBManager(context);
        cIDbMgr.open();
        cIDbMgr.createTable();
        cIDbMgr.close();

    }

    public String getChannelInfoJsonStr(String userPubk) {
        ChannelInfoDBManager cIDbMgr = new ChannelInfoDBManager(context);
        cIDbMgr.open();

        // The ChannelInfo constructor turns empty auth and channel info into "{}". A missing row
        // therefore gives a record with an empty key and two empty nested objects.
        String userPubkKey = "";
        String ipAddress = "";
        String authInfo = "";
        String channelInfo = "";
        String userLastSeenStatus = "";

        Cursor cursor = cIDbMgr.fetchAChannelInfo(userPubk);
        if (cursor != null) {

            if(cursor.moveToFirst()) {
                userPubkKey         =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.USER_PUBK));
                ipAddress           =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.IP_ADDRESS));
                authInfo            =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.AUTH_INFO));
                channelInfo         =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.CHANNEL_INFO));
                userLastSeenStatus  =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.LAST_ONLINE_TS));

            }
        }
        cursor.close();
        cIDbMgr.close();

        ChannelInfo channelInfoObj = new ChannelInfo(userPubkKey, ipAddress, authInfo, channelInfo, userLastSeenStatus);
        return channelInfoObj.toString();
    }



    public ChannelInfo getChannelInfo(String userPubk) {

        ChannelInfoDBManager cIDbMgr = new ChannelInfoDBManager(context);
        cIDbMgr.open();


        String userPubkKey = "";
        String ipAddress = "";
        String authInfo = "{}";
        String channelInfo = "{}";
        String userLastSeenStatus = "";

        Cursor cursor = cIDbMgr.fetchAChannelInfo(userPubk);
        if (cursor != null) {

            if(cursor.moveToFirst()) {
                userPubkKey  =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.USER_PUBK));
                ipAddress   =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.IP_ADDRESS));
                authInfo    =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.AUTH_INFO));
                channelInfo =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.CHANNEL_INFO));
                userLastSeenStatus  =  cursor.getString(cursor.getColumnIndex(ChannelInfoDBHelper.LAST_ONLINE_TS));

            }
        }
        cursor.close();
        cIDbMgr.close();

        ChannelInfo channelInfoObj = new ChannelInfo(userPubkKey, ipAddress, authInfo, channelInfo, userLastSeenStatus);
        return channelInfoObj;
    }

    public void saveChannelInfo(ChannelInfo channelInfo) {
        if(channelInfo != null) {

            String userPubk         = channelInfo.getUserPubk();
            String ipAddress        = channelInfo.getIp();
            // Auth info is null when its JSON failed to parse. It is mapped to an empty string,
            // which the merge below treats as unset.
            String authInfo         = channelInfo.getAuthInfo() == null ? "" : channelInfo.getAuthInfo().toString();
            String channelInfoStr   = channelInfo.getChannelInfo().toString();
            String userOnline       = channelInfo.getLastOnlineTs();

            ChannelInfoDBManager cDBMgr = new ChannelInfoDBManager(context);
            cDBMgr.open();

            // Existence is checked first because the primary key makes an insert for a stored key
            // fail.
            if(cDBMgr.isTheChannelExists(userPubk)){

                // Empty fields keep the values already stored
                ChannelInfo tmpChannelInfo = getChannelInfo(userPubk);
                if(ipAddress.equals(""))
                    ipAddress = tmpChannelInfo.getIp();

                if(authInfo.equals(""))
                    authInfo = tmpChannelInfo.getAuthInfo().toString();

                if(channelInfoStr.equals(""))
                    channelInfoStr = tmpChannelInfo.getChannelInfo().toString();

                if(userOnline.equals(""))
                    userOnline = tmpChannelInfo.getLastOnlineTs();



                cDBMgr.updateChannelInfo(userPubk,ipAddress, authInfo, channelInfoStr, userOnline);

            }else {
                cDBMgr.insertChannelInfo(userPubk, ipAddress, authInfo, channelInfoStr, userOnline);
            }
            cDBMgr.close();
        }
    }

    /**
     * The manager's query closes the database itself, and cIDbMgr.close then closes the helper.
     */
    public ArrayList<String> getUserIdsSortedByLastSeen(boolean descending) {
        ChannelInfoDBManager cIDbMgr = new ChannelInfoDBManager(context);
        cIDbMgr.open();
        ArrayList<String> userIds = cIDbMgr.getUserIdsSortedByLastSeen(descending);

        cIDbMgr.close();
        return userIds;
    }
}
