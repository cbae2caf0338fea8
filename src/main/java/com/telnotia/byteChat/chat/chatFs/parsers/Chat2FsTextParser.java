/*
 * Takes one chat file of type text, checks its id and the sender's signature, stores the sender's
 * channel info and logo, and saves each message into the chat database. parse runs validate first;
 * on failure nothing is written. Text messages carry no attachment, so only the logo is copied out
 * of the unzipped files folder. After all messages a new_message broadcast names the last sender
 * saved.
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

import java.io.File;
import java.io.IOException;
import org.json.JSONObject;

public class Chat2FsTextParser {
    private static final String TAG = "Chat2FsTextParser";

    /**
     * Channel info is written before the messages, both from the same validated file.
     */
    public static void parse(JSONObject chatFileJson, Profile profile, String folderName, Context context) {
        if (validate(chatFileJson, profile)) {

            processChannelInfo(chatFileJson, folderName, context);
            processChatTexts(chatFileJson, context);

        }

    }

    private static void processChatTexts(JSONObject chatFileJson, Context context) {
        String senderPubk="";
        try {
            // If chat_texts is missing, the catch skips the loop but the broadcast still goes out,
            // with an empty pubk.
            JSONArray s_c_texts = chatFileJson.getJSONArray(CFSC.CHAT_TEXTS);
            ChatDBShim chatDB = new ChatDBShim(context);
            for (int i = 0; i < s_c_texts.length(); i++) {
                // only messages of the sender who signed the file are taken
                if (!s_c_texts.getJSONObject(i).optString(CFSC.CHAT_TEXT_SENDER_PUBK).equals(chatFileJson.getString(CFSC.SENDER_PUBK))) continue;
                String savedSender = processChatText(s_c_texts.getJSONObject(i), chatDB);
                // With the sender filter above, every saved entry carries the file's sender_pubk,
                // so this ends as that key or stays empty when nothing was saved.
                if (!savedSender.equals("")) senderPubk = savedSender;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"Done Parsing! Notifying user chat view: "+senderPubk);
        LocalBroadcast.sendLocalBroadcast(context, "new_message","pubk",senderPubk);
    }

    /**
     * Returns the saved sender key, or an empty string when any required key is missing, in which
     * case nothing is saved or recorded.
     */
    private static String processChatText(JSONObject s_o_text, ChatDBShim chatDB) {
        try {
            JSONObject chat_text_msg_json = s_o_text.getJSONObject(CFSC.CHAT_TEXT_MSG_JSON);
            String chat_id = s_o_text.getString(CFSC.CHAT_TEXT_ID);
            String chat_pre_id = s_o_text.getString(CFSC.CHAT_TEXT_PRE_ID);
            String chat_post_id = s_o_text.getString(CFSC.CHAT_TEXT_POST_ID);
            String chat_sender_pubk = s_o_text.getString(CFSC.CHAT_TEXT_SENDER_PUBK);
            String chat_receiver_pubk = chat_text_msg_json.getString("receiver");
            String chat_ts = chat_text_msg_json.getString("timestamp");
            // The receive timestamp comes from this device's clock at parse time.
            String chat_recieve_ts = TimeUtil.getTimeStampMillisString();
            String chat_msg_json = chat_text_msg_json.toString();
            String chat_type = chat_text_msg_json.getString("type");
            // The inner message JSON is stored whole, with its own type field as the chat type.
            chatDB.saveNewChat(chat_id, chat_pre_id, chat_post_id, chat_sender_pubk, chat_receiver_pubk, chat_ts, chat_recieve_ts, chat_msg_json, chat_type, false, "received");
            // Recorded only after the save call returns.
            Chat2FSReplyStore.getInstance().addTSReply(chat_sender_pubk,chat_id);
            return chat_sender_pubk;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads description, name, logo and sender_pubk; if any is missing, nothing is saved for the
     * channel.
     */
    private static void processChannelInfo(JSONObject chatFileJson, String folderName, Context context) {
        try {
            String description = chatFileJson.getString(CFSC.SENDER_DESCRIPTION);
            String sender_name = chatFileJson.getString(CFSC.SENDER_NAME);
            String logo = chatFileJson.getString(CFSC.SENDER_LOGO);
            String sender_pubk = chatFileJson.getString(CFSC.SENDER_PUBK);
            InternalFileHandler ifh = new InternalFileHandler(context);
            // A non-empty logo is copied only if it stays inside both the files subfolder and
            // DIR_CHANNEL, exists in the zip and is not already in DIR_CHANNEL, so a logo already
            // stored under that name is kept.
            if(!logo.equals(""))
            if (isInsideDir(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + folderName + "/files", logo) &&
                    isInsideDir(ifh.getInternalDirPath() + "/" + ifh.DIR_CHANNEL, logo) &&
                    ifh.isExists(ifh.DIR_CHAT_TEMP + "/" + folderName + "/files", logo) &&
                    !ifh.isExists(ifh.DIR_CHANNEL, logo)) {
                ifh.copyFile(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + folderName + "/files/" +
                        logo, ifh.getInternalDirPath() + "/" + ifh.DIR_CHANNEL + "/" + logo);
            }
            ChannelInfoDBShim cb = new ChannelInfoDBShim(context);
            ChannelInfo ch = new ChannelInfo();
            ch.setUserPubk(sender_pubk);
            // Built as a JSON string of pubk, name, description and logo file name.
            JSONObject s_c_info = new JSONObject();
            try {


                s_c_info.put("pubk", sender_pubk);
                s_c_info.put("name", sender_name);
                s_c_info.put("description", description);
                s_c_info.put("logo", logo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ch.setChannelinfo(s_c_info.toString());
            cb.saveChannelInfo(ch);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The id must equal the SHA-256 checksum of the object without id and sign; the sign's extra
     * must equal sender_pubk, its msg must equal the id, and profile.validateMessage must accept
     * it for that key.
     */
    public static boolean validate(JSONObject chatFileJson, Profile profile) {
        if (chatFileJson != null) {


            JSONObject clone = new JSONObject();
            // the id is the checksum of the object without its id and sign
            try {
                // A reparsed copy keeps chatFileJson whole for the reads that follow.
                clone = new JSONObject(chatFileJson.toString());

                clone.remove(CFSC.ID);
                clone.remove(CFSC.SIGN);

                String meta_id_check = ChecksumCalculator.calculateChecksumStringBase64x(clone.toString(), "SHA-256");
                try {
                    String item1 = chatFileJson.getString(CFSC.ID);
                    if (!meta_id_check.equals(item1)) {
                        Log.d(TAG, "Invalid meta ID");
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false; // no id: nothing to check the content against
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            Boolean valid = false;
            try {

                String signText = chatFileJson.getString(CFSC.SIGN);
                JSONObject signJson = new JSONObject(signText);
                String signerPubk = signJson.getString("extra");
                // the sign must be the sender's own, over this file's id
                valid = signerPubk.equals(chatFileJson.getString(CFSC.SENDER_PUBK))
                        && signJson.getString("msg").equals(chatFileJson.getString(CFSC.ID))
                        && profile.validateMessage(signJson.toString(), signerPubk);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (valid) {
                Log.d(TAG, "valid sign");
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the canonical target lies strictly below the canonical base; ".." escapes,
     * the base itself and IOExceptions all yield false.
     */
    private static boolean isInsideDir(String baseDir, String name) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
