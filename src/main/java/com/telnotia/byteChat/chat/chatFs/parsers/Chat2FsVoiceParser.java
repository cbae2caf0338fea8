/*
 * Takes a parsed chat-file JSON and imports it only after two checks pass: its id must be the
 * SHA-256 checksum of the rest of the file, and its sign must belong to the sender and cover that
 * id. Import makes two passes over the same JSON. First it stores the sender's channel info and
 * copies the logo out of the folder's temp files into the channel directory. Then it saves each
 * message written by that sender to the chat database, copying any attached file out of the same
 * temp folder. A local "new_message" broadcast then carries the last saved sender key, and every
 * failure is caught and printed so one bad entry is skipped without stopping the rest.
 */
package com.telnotia.byteChat.chat.chatFs.parsers;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.Chat2FSReplyStore;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfo;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.chat.chatDB.ChatDBShim;
import com.telnotia.byteChat.chat.chatFs.data.CFSC;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.LocalBroadcast;
import com.telnotia.byteChat.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class Chat2FsVoiceParser {
    private static final String TAG = "Chat2FsVoiceParser";
    public Chat2FsVoiceParser(){

    }
    /**
     * An invalid file returns with nothing written; channel info is processed before the messages,
     * and both read from the same folder's temp files.
     */
    public static void parse(JSONObject chatFileJson, Profile profile, String folderName,Context context){
        boolean is_valid = validate(chatFileJson,profile);
        if (is_valid){
            processChannelInfo(chatFileJson,folderName,context);
            processChatVoices(chatFileJson,folderName,context);
        }
        else{
            return;
        }
    }

    /**
     * Saves every CHAT_TEXTS entry whose sender key equals the file's SENDER_PUBK; entries from
     * other keys are skipped, since validate only checked the signature of that one sender.
     * sender_pubk ends as the key of the last entry that saved, or empty if none did, and the
     * broadcast goes out either way. An exception while reading the array ends the loop early, but
     * the broadcast still runs.
     */
    private static void processChatVoices(JSONObject chatFileJson, String folderName, Context context) {
        JSONArray chatTextArray;
        String sender_pubk = "";
        try {
            chatTextArray = chatFileJson.getJSONArray(CFSC.CHAT_TEXTS);
            ChatDBShim chatDBShim = new ChatDBShim(context);
            for (int i = 0; i < chatTextArray.length(); i++) {
                // only messages of the sender who signed the file are taken
                if (!chatTextArray.getJSONObject(i).optString(CFSC.CHAT_TEXT_SENDER_PUBK).equals(chatFileJson.getString(CFSC.SENDER_PUBK))) continue;
                String savedSender = processChatVoice(chatTextArray.getJSONObject(i),chatDBShim,folderName,context);
                // processChatVoice returns an empty string on failure, so a failed entry never
                // replaces the key of an earlier saved one.
                if (!savedSender.equals("")) sender_pubk = savedSender;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Done Parsing! Notifying user chat view: "+sender_pubk);
        LocalBroadcast.sendLocalBroadcast(context,"new_message","pubk",sender_pubk);
    }

    /**
     * Reads the ids, links and sender from the entry and the receiver, timestamp and type from its
     * msg JSON; any missing field throws, and the whole entry is dropped with an empty return. The
     * full msg JSON is stored as the message text, and insertTimestamp records the local receipt
     * time beside the sender's timestamp. The sender key is returned only after the row is saved
     * and the reply is recorded in Chat2FSReplyStore.
     */
    private static String processChatVoice(JSONObject voiceObject, ChatDBShim db, String folderName, Context context) {
        try {
            JSONObject msgJSON = voiceObject.getJSONObject(CFSC.CHAT_TEXT_MSG_JSON);
            String chatId = voiceObject.getString(CFSC.CHAT_TEXT_ID);
            String pre_id = voiceObject.getString(CFSC.CHAT_TEXT_PRE_ID);
            String post_id = voiceObject.getString(CFSC.CHAT_TEXT_POST_ID);
            String senderPubk = voiceObject.getString(CFSC.CHAT_TEXT_SENDER_PUBK);
            String receiver = msgJSON.getString("receiver");
            String timestamp = msgJSON.getString("timestamp");
            String insertTimestamp = TimeUtil.getTimeStampMillisString();
            String message = msgJSON.toString();
            String msgType = msgJSON.getString("type");

            // The attachment copy has its own try, so a message with no files object, or a failed
            // copy, is still saved. Example: file_id "abc" is copied from
            // <internal>/DIR_CHAT_TEMP/<folderName>/files/abc to <internal>/DIR_OTHERS/abc.
            String file_id = "";
            try {
                file_id = msgJSON.getJSONObject("files").getString(CFSC.FILES_ID);
                InternalFileHandler internalFileHandler = new InternalFileHandler(context);
                if (!file_id.equals("") && internalFileHandler.isExists(internalFileHandler.DIR_CHAT_TEMP + "/" + folderName + "/" + "files", file_id)) {
                    String srcDir = internalFileHandler.getInternalDirPath() + "/" + internalFileHandler.DIR_CHAT_TEMP + "/" + folderName + "/" + "files";
                    String destDir = internalFileHandler.getInternalDirPath() + "/" + internalFileHandler.DIR_OTHERS;
                    String src = srcDir + "/" + file_id;
                    String dest = destDir + "/" + file_id;
                    // Both resolved paths must lie inside their directory, so an id whose "../" or
                    // separators lead out of the folder is not copied.
                    if (isInsideDir(srcDir, src) && isInsideDir(destDir, dest)) {
                        internalFileHandler.copyFile(src, dest);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            db.saveNewChat(chatId, pre_id, post_id, senderPubk, receiver, timestamp, insertTimestamp, message, msgType, false, "received");
            Chat2FSReplyStore.getInstance().addTSReply(senderPubk,chatId);
            return senderPubk;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }


    /**
     * Builds the channel record from the file's header fields; a missing field throws before
     * anything is saved. The logo is copied only if it exists in the temp files and is not already
     * in DIR_CHANNEL, so an existing logo with the same name is kept. The stored JSON uses the
     * keys pubk, name, description and logo, which the channel list reads back.
     */
    private static void processChannelInfo(JSONObject chatFileJson, String folderName, Context context) {
        try {
            String channel_description = chatFileJson.getString(CFSC.SENDER_DESCRIPTION);
            String channel_name = chatFileJson.getString(CFSC.SENDER_NAME);
            String channel_logo = chatFileJson.getString(CFSC.SENDER_LOGO);
            String channel_pub_key = chatFileJson.getString(CFSC.SENDER_PUBK);
            InternalFileHandler internalFileHandler = new InternalFileHandler(context);
            if(!channel_logo.equals("") && internalFileHandler.isExists(internalFileHandler.DIR_CHAT_TEMP+"/"+folderName+"/"+"files",channel_logo)){
                if (!internalFileHandler.isExists(internalFileHandler.DIR_CHANNEL,channel_logo)) {
                    String srcDir = internalFileHandler.getInternalDirPath() + "/" + internalFileHandler.DIR_CHAT_TEMP + "/" + folderName + "/" + "files";
                    String destDir = internalFileHandler.getInternalDirPath() + "/" + internalFileHandler.DIR_CHANNEL;
                    String src = srcDir + "/" + channel_logo;
                    String dest = destDir + "/" + channel_logo;
                    if (isInsideDir(srcDir, src) && isInsideDir(destDir, dest)) {
                        internalFileHandler.copyFile(src, dest);
                    }
                }
            }

            ChannelInfoDBShim shim = new ChannelInfoDBShim(context);
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setUserPubk(channel_pub_key);
            JSONObject channelInfoJSON = new JSONObject();
            try{
                channelInfoJSON.put("pubk", channel_pub_key);
                channelInfoJSON.put("name", channel_name);
                channelInfoJSON.put("description", channel_description);
                channelInfoJSON.put("logo", channel_logo);
            }catch(Exception e){
                e.printStackTrace();
            }
            channelInfo.setChannelinfo(channelInfoJSON.toString());
            shim.saveChannelInfo(channelInfo);



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." and follows links, and then requires the
     * target to start with the base plus a separator; the base itself and a sibling such as base2
     * do not count. Example: base /a/files with path /a/files/../x resolves to /a/x, which fails.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * The id must equal the base64x SHA-256 checksum of the file with id and sign removed. The
     * sign must be JSON whose extra equals the sender key, whose msg equals the id, and which the
     * profile verifies against that key. The method returns false on null input, on a missing or
     * mismatched id, and on any failure while reading the sign.
     */
    public static boolean validate(JSONObject chatFileJson,Profile profile){
        if(chatFileJson==null){
            return false;
        }

        try{
            // id and sign are left out of the hashed text because the id is computed over every
            // other field and the sign is made over the id.
            JSONObject meta_json = new JSONObject(chatFileJson.toString()); // Create a copy of the original JSON object
            meta_json.remove("id");
            meta_json.remove("sign");
            String meta_json_string = meta_json.toString();
            String calculated_meta_ID = ChecksumCalculator.calculateChecksumStringBase64x(meta_json_string, "SHA-256");
            try{
                if(!calculated_meta_ID.equals(chatFileJson.getString("id"))){
                    Log.d(TAG, "Invalid meta ID");
                    return false;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                return false; // no id: nothing to check the content against
            }


        }catch(Exception e){
            e.printStackTrace();
        }

        // check signature
        Boolean status = false;
        try{
            String sign_str = chatFileJson.getString("sign");
            JSONObject sign_JSON = new JSONObject(sign_str);
            String signerPubk = sign_JSON.getString("extra");
            // the sign must be the sender's own, over this file's id
            status = signerPubk.equals(chatFileJson.getString(CFSC.SENDER_PUBK))
                    && sign_JSON.getString("msg").equals(chatFileJson.getString("id"))
                    && profile.validateMessage(sign_JSON.toString(),signerPubk);
        }catch(Exception e){
            e.printStackTrace();
        }
        if (status){
            Log.d(TAG, "valid sign");
            return true;
        }

        return false;
    }
}
