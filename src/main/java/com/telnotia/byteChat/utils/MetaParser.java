/*
 * Reads one post's metadata JSON: its id, signature, channel and post fields, a files array and an
 * sfw object. Each getter looks up a single key and, on failure, prints the stack trace and
 * returns a default: "" for strings, 0 for numbers, and null for arrays and objects. The per-file
 * getters take one element, obtained through jsonArrayToObject(getFilesArray(), i). Video width,
 * height and duration are read only for the types "video" and "videoLQ".
 */
package com.telnotia.byteChat.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaParser {
    private final String jsonString;
    private JSONObject jsonObject;
    String metaHash = "";

    public MetaParser(String refinedJsonString) {
        this.jsonString = refinedJsonString;
        try {
            // On invalid text the error is only printed and jsonObject stays empty, so every
            // getter gives its default.
            this.jsonObject = new JSONObject(refinedJsonString);
        } catch (Exception err) {
            err.printStackTrace();
            this.jsonObject = new JSONObject();
        }
    }

    private String getStringData(JSONObject jsonObject, String key) {
        try {
            // A missing key yields "", so an absent field cannot be told apart from an empty one.
            return jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    private Long getLongData(JSONObject jsonObject, String key) {
        Long defaultValue = 0L;
        try {
            // A missing or non-numeric value yields 0, so a zero date or size may mean the field
            // was absent.
            return jsonObject.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    // getJSONArray
    private JSONArray getJSONArray(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers must check for null here, because jsonArrayToObject calls length() on the
            // array it receives.
            return null;
        }
    }

    // getJSONObject
    private JSONObject getJSONObject(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // metaID
    public String getID() {
        return getStringData(this.jsonObject, "id");
    }

    public String getSignature() {
        return getStringData(this.jsonObject, "signature");
    }

    public String getChannelID() {
        return getStringData(this.jsonObject, "channel_id");
    }

    public String getChannelName() {
        return getStringData(this.jsonObject, "channel_name");
    }

    public String getChannelDescription() {
        return getStringData(this.jsonObject, "channel_description");
    }

    public String getChannelLogo() {
        return getStringData(this.jsonObject, "channel_logo");
    }

    public String getPostTitle() {
        return getStringData(this.jsonObject, "post_title");
    }

    public String getPostDescription() {
        return getStringData(this.jsonObject, "post_description");
    }

    public Long getPostDate() {
        return getLongData(this.jsonObject, "post_date");
    }

    public String getPostType() {
        return getStringData(this.jsonObject, "post_type");
    }

    // filesArray
    public JSONArray getFilesArray() {
        return getJSONArray(this.jsonObject, "files");
    }

    public JSONObject jsonArrayToObject(JSONArray jsonArray, int index) {
        JSONObject jsonObject;
        // An index past the end returns null without an exception: with two files, index 2 gives
        // null. An element that is not an object also ends in null, through the catch below.
        if (jsonArray.length() > index) {
            try {
                jsonObject = jsonArray.getJSONObject(index);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getFileID(JSONObject jsonObject) {
        return getStringData(jsonObject, "id");
    }

    public String getFileType(JSONObject jsonObject) {
        return getStringData(jsonObject, "type");
    }

    public String getFileDescription(JSONObject jsonObject) {
        return getStringData(jsonObject, "description");
    }

    public Long getFilesize(JSONObject jsonObject) {
        return getLongData(jsonObject, "size");
    }

    public Long getFileVideoWidth(JSONObject jsonObject) {
        // For a type such as "image", or an empty type when the key is missing, this returns 0
        // without reading width. The height and duration getters apply the same check.
        if (!getFileType(jsonObject).equals("video") && !getFileType(jsonObject).equals("videoLQ")) {
            return 0L;
        }
        return getLongData(jsonObject, "width");
    }

    public Long getFileVideoHeight(JSONObject jsonObject) {
        if (!getFileType(jsonObject).equals("video") && !getFileType(jsonObject).equals("videoLQ")) {
            return 0L;
        }
        return getLongData(jsonObject, "height");
    }

    public Long getFileVideoDuration(JSONObject jsonObject) {
        if (!getFileType(jsonObject).equals("video") && !getFileType(jsonObject).equals("videoLQ")) {
            return 0L;
        }
        return getLongData(jsonObject, "duration");
    }

    public Long getSFWScore() {
        JSONObject sfwObject = getJSONObject(this.jsonObject, "sfw");
        if (sfwObject == null) {
            // This -1 separates a missing sfw object from one that lacks sfwScore, which gives 0
            // through getLongData.
            return -1L; // if the sfw object is not found
        }
        return getLongData(sfwObject, "sfwScore");
    }
}
