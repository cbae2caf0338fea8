/*
 * Wraps one channel-info JSON text: the constructor parses it once, and each getter reads a single
 * field from the parsed object. Lookups that fail are logged and replaced with a default value, so
 * callers get "" instead of an exception. createChannelInfo builds such a text from the local
 * Profile, with an empty signature.
 */
package com.telnotia.byteChat.clients.datas;

import android.content.Context;

import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// info will look like this
//{"id":"A15f6&^#mMp", "timestamp":"UTCMILLIS", "sign":"SIGNATUREOFTHISSTUFF","description":"Per channel limit is 4KB\n 1 channel per- user, admins per channel, messages, 4KB", "name":"ByteChat Framework", "dp":"filename"}

public class ChannelInfo {
    /**
     * The raw text is kept exactly as passed in, so getJSONString returns it even when parsing
     * failed.
     */
    String jsonChannelString ="";
    /**
     * Stays null after the no-arg constructor; the getters then throw NullPointerException, which
     * getStringData does not catch. A parse failure leaves it empty, so the getters give "".
     */
    private JSONObject jsonChannelObject;
    public ChannelInfo(){}
    public ChannelInfo(String s){
        jsonChannelString = s;
        try{
            jsonChannelObject = new JSONObject(jsonChannelString);
        } catch (Exception e) {
            e.printStackTrace();
            jsonChannelObject = new JSONObject();
        }
    }

    /**
     * A missing key throws JSONException, which is caught here, so the caller gets "". A
     * non-string value is returned in its string form.
     */
    private String getStringData(JSONObject jsonObj, String key){
        String result = "";
        try {
            result = jsonObj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Falls back to 0L when the key is missing or its value cannot be read as a number.
     */
    private Long getLongData(JSONObject jsonObj, String key){
        Long result = 0L;
        try {
            result = jsonObj.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Falls back to null rather than an empty value, so callers must check the result.
     */
    private JSONArray getJSONArray(JSONObject jsonObj, String key){
        JSONArray result = null;
        try {
            result =  jsonObj.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private JSONObject getJSONObject(JSONObject jsonObj, String key){
        JSONObject result = null;
        try {
            result =  jsonObj.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getJSONString(){
        return jsonChannelString;
    }

    public String getChannelID(){
        return getStringData(jsonChannelObject, "id");
    }

    /**
     * The timestamp is stored as a string, so it is returned as text, not as a number.
     */
    public String getUpdatedTimestamp(){
        return getStringData(jsonChannelObject, "timestamp");
    }

    public String getSign(){
        return getStringData(jsonChannelObject, "sign");
    }

    public String getDescription(){
        return getStringData(jsonChannelObject, "description");
    }

    public String getName(){
        return getStringData(jsonChannelObject, "name");
    }

    public String getDP(){
        return getStringData(jsonChannelObject, "dp");
    }

    /**
     * The id and the timestamp are inserted without escaping. A name such as My "Chan" is written
     * as "My \"Chan\"", so the text still parses.
     */
    static public String createChannelInfo(Context context){
        Profile profile = new Profile(context);
        // user-entered fields are quoted so quotes or backslashes keep the JSON valid
        String jsonString = "{\"id\":\""+profile.getPubKfromStorageB64x()+"\",\"timestamp\":\""+TimeUtil.getTimeStampMillisString() +"\",\"sign\":\"\",\"description\":"+JSONObject.quote(profile.getChannelDescription())+",\"name\":"+JSONObject.quote(profile.getChannelName())+",\"dp\":"+JSONObject.quote(profile.getChannelLogoFileName())+"}";
        return jsonString;
    }
}
