/*
 * Wraps a JSONObject holding one channel's record: public key, ip address, auth info and channel
 * info as nested objects, and a last-online timestamp. It can be built empty, from the five stored
 * column values, or from a JSON string, and toString returns that JSON for storage. Every getter
 * and setter catches exceptions after printing the stack trace. Getters then fall back to an empty
 * string, or to null for the two nested objects.
 */
package com.telnotia.byteChat.chat.channelInfoDB;

import org.json.JSONObject;

public class ChannelInfo {

    // JSON key for the last-online timestamp (differs from the DB column name)
    private static final String LAST_ONLINE_TS_KEY = "last_online_ts";

    JSONObject channelInfoJson;

    public ChannelInfo(){

        channelInfoJson = new JSONObject();

    }

    public ChannelInfo(String user_pub, String ipAddress, String auth_info, String channel_info, String last_seen_time) {

        // Blank auth and channel info become "{}" so the JSONObject parses below produce empty
        // objects instead of throwing.
        if(auth_info ==  null || auth_info.equals("")) {
            auth_info = "{}";
        }

        if(channel_info ==  null || channel_info.equals(""))
            channel_info = "{}";

        // Null ip and timestamp become empty strings, because org.json treats put with a null
        // value as removing the key, and getString would then throw.
        if(ipAddress == null)
            ipAddress = "";

        if(last_seen_time == null)
            last_seen_time = "";

        channelInfoJson = new JSONObject();

        try {
            // A null key leaves the field absent, so getUserPubk later returns an empty string.
            channelInfoJson.put(ChannelInfoDBHelper.USER_PUBK, user_pub);
        } catch (Exception e) {
            e.printStackTrace();
        }

       try {
            channelInfoJson.put(ChannelInfoDBHelper.IP_ADDRESS, ipAddress);
       } catch (Exception e) {
           e.printStackTrace();
       }

       try {
            // A string that is not a JSON object makes the parse throw and leaves the field out,
            // so getAuthInfo then returns null.
            channelInfoJson.put(ChannelInfoDBHelper.AUTH_INFO, new JSONObject(auth_info));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            channelInfoJson.put(ChannelInfoDBHelper.CHANNEL_INFO, new JSONObject(channel_info));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            channelInfoJson.put(LAST_ONLINE_TS_KEY, last_seen_time);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public ChannelInfo(String channelInfoJsonStr) {
        try {
            // On bad JSON the field stays null. Every getter then returns its fallback, every
            // setter does nothing, and toString gives "{}".
            channelInfoJson = new JSONObject(channelInfoJsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String  getUserPubk() {
        String tmp = "";
        try {
            tmp = channelInfoJson.getString(ChannelInfoDBHelper.USER_PUBK);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmp;

    }

    public void setUserPubk(String userPubk) {

        try {
            channelInfoJson.put(ChannelInfoDBHelper.USER_PUBK, userPubk);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getIp() {
        String tmp = "";
        try {
            tmp = channelInfoJson.getString(ChannelInfoDBHelper.IP_ADDRESS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmp;

    }

    public void setIp(String Ip) {

        try {
            channelInfoJson.put(ChannelInfoDBHelper.IP_ADDRESS, Ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getAuthInfo() {
        JSONObject tmpObj = null;

        try {
            tmpObj = channelInfoJson.getJSONObject(ChannelInfoDBHelper.AUTH_INFO);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmpObj;
    }


    /**
     * The string is parsed into a nested object, and if parsing fails the earlier value stays in
     * place.
     */
    public void setAuthInfo(String authInfo) {

        try {
            channelInfoJson.put(ChannelInfoDBHelper.AUTH_INFO, new JSONObject(authInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public JSONObject getChannelInfo() {

        JSONObject tmpObj = null;

        try {
            tmpObj =  channelInfoJson.getJSONObject(ChannelInfoDBHelper.CHANNEL_INFO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmpObj;

    }


    public void setChannelinfo(String channelInof) {

        try {
            channelInfoJson.put(ChannelInfoDBHelper.CHANNEL_INFO, new JSONObject(channelInof));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getLastOnlineTs() {
        String tmp = "";

        try {
            tmp = channelInfoJson.getString(LAST_ONLINE_TS_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmp;


    }

    public void setLastOnlineTs(String userOnlineStatus) {
        try {
            channelInfoJson.put(LAST_ONLINE_TS_KEY, userOnlineStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {


        if (channelInfoJson != null)
            return channelInfoJson.toString();
        else
            return "{}";
    }
}
