/*
 * Gives callers one-call access to channel info, with each method opening its own
 * ChannelInfoDBManager and closing it before returning. Reads turn a stored row into a JSON string
 * or a name and fall back to empty strings when the id is not found. Saves choose update or insert
 * after an existence check.
 */
package com.telnotia.byteChat.db.channelInfoDB;

import android.content.Context;
import android.database.Cursor;

import com.telnotia.byteChat.clients.datas.ChannelInfo;

import org.apache.commons.text.StringEscapeUtils;

public class ChannelInfoDBShim {

    Context context;
    public ChannelInfoDBShim(Context context){
        this.context = context;
    }

    //create table in DB
    public void createTable(){
        ChannelInfoDBManager objDBManager = new ChannelInfoDBManager(this.context);
        objDBManager.open();
        objDBManager.createTable();
        objDBManager.close();
    }

    //return initialized JSON
    public String getChannelInfoJSONFromDB(String id){
        String channel_id = "";
        String timeStamp = "";
        String sig = "";
        String desc = "";
        String name = "";
        String dp = "";
        ChannelInfoDBManager objDBManager = new ChannelInfoDBManager(this.context);
        objDBManager.open();

        Cursor cursor = objDBManager.fetchAChannelInfo(id);
        // fetchAChannelInfo has already moved to the first row; calling moveToFirst again also
        // tells whether any row exists.
        if (cursor!=null && cursor.moveToFirst()) {   //if the channel was found

            int iID_Index = cursor.getColumnIndex(ChannelInfoDBHelper.CHANNEL_ID);
            int iTS_Index = cursor.getColumnIndex(ChannelInfoDBHelper.UPDATED_TIMESTAMP);
            int iDesc_Index = cursor.getColumnIndex(ChannelInfoDBHelper.CHANNEL_DESC);
            int iName_Index = cursor.getColumnIndex(ChannelInfoDBHelper.CHANNEL_NAME);
            int iDP_Index = cursor.getColumnIndex(ChannelInfoDBHelper.DP_PATH);

            channel_id = cursor.getString(iID_Index);
            timeStamp = cursor.getString(iTS_Index);
            desc = cursor.getString(iDesc_Index);
            name = cursor.getString(iName_Index);
            dp = cursor.getString(iDP_Index);
        }
        // The cursor and connection are closed on both the found and not-found paths.
        cursor.close();
        objDBManager.close();
        // the stored texts, which may come from a peer, are escaped into the JSON
        String to_return = "{\"id\":\""+StringEscapeUtils.escapeJson(channel_id)+"\",\"timestamp\":\""+StringEscapeUtils.escapeJson(timeStamp)+"\",\"sign\":\""+sig+"\",\"description\":\""+StringEscapeUtils.escapeJson(desc)+"\",\"name\":\""+StringEscapeUtils.escapeJson(name)+"\",\"dp\":\""+StringEscapeUtils.escapeJson(dp)+"\"}";
        return to_return;
    }

    /**
     * Returns the stored name, or an empty string when the channel is unknown.
     */
    public String getChannelName(String channel_id){
        String name = "";
        String dp = "";
        ChannelInfoDBManager objDBManager = new ChannelInfoDBManager(this.context);
        objDBManager.open();

        Cursor cursor = objDBManager.fetchAChannelInfo(channel_id);
        if (cursor!=null && cursor.moveToFirst()) {   //if the channel was found

            int iName_Index = cursor.getColumnIndex(ChannelInfoDBHelper.CHANNEL_NAME);
            int iDP_Index = cursor.getColumnIndex(ChannelInfoDBHelper.DP_PATH);
            name = cursor.getString(iName_Index);
            dp = cursor.getString(iDP_Index);
        }
        cursor.close();
        objDBManager.close();
        return name;
    }


    //save own channel info to DB
    public void saveMyOwnChannelInfo(){
        // Builds the local channel's info through ChannelInfo and stores it with the same upsert
        // used for any other channel.
        ChannelInfo objChannelInfoLoc = new ChannelInfo(ChannelInfo.createChannelInfo(this.context)); //current channel info
        saveChannelInfoToDB(objChannelInfoLoc);
    }

    /**
     * A null argument is ignored. Example: saving id X twice inserts on the first call and updates
     * that same row on the second.
     */
    public void saveChannelInfoToDB(ChannelInfo objChannelInfo){
        if(objChannelInfo != null){
            String channel_id = objChannelInfo.getChannelID();
            String desc = objChannelInfo.getDescription();
            String channel_name = objChannelInfo.getName();
            String updated_ts = objChannelInfo.getUpdatedTimestamp();
            String dp_path = objChannelInfo.getDP();

            ChannelInfoDBManager objChannelInfoDBManager = new ChannelInfoDBManager(this.context);
            objChannelInfoDBManager.open();
            if(objChannelInfoDBManager.isTheChannelExists(channel_id)){
                objChannelInfoDBManager.updateChannelInfo(channel_id, channel_name, desc, updated_ts, dp_path);
            }else{
                objChannelInfoDBManager.insertChannelInfo(channel_id, channel_name, desc, updated_ts, dp_path);
            }
            objChannelInfoDBManager.close();
        }
    }
}
