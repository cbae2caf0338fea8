/*
 * Takes a validated chat file of type ts_tsreq_msgreq, stores the sender's channel info and logo,
 * and passes its chat_ts_ts array as a string to the chat database to update message status. parse
 * validates first; processChannelInfo returns the sender key, which the status step uses only for
 * the new_message broadcast. The chat_ts_tsreq and chat_ts_msgreq keys are not read here.
 */
package com.telnotia.byteChat.chat.chatFs.parsers;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfo;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.chat.chatDB.ChatDBShim;
import com.telnotia.byteChat.chat.chatFs.data.CFSC;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.LocalBroadcast;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import org.json.JSONObject;

public class Chat2FsTsTsReqMsgReqParser {
    private static final String TAG = "Chat2FsTsTsReqMsgReqParser";

    public static void parse(JSONObject chatFileJson, Profile profile, String folderName, Context context) {
        if (validate(chatFileJson, profile)) {
            // The returned key is empty if description, name or logo is missing, since sender_pubk
            // is read after them; the broadcast then names no chat.
            String senderPubk = processChannelInfo(chatFileJson,folderName,context);
            processChatTss(senderPubk,chatFileJson, context);
        }

    }

    private static void processChatTss(String senderPubk, JSONObject chatFileJson, Context context) {
        try {
            // The whole array is handed over as one JSON string; its entries are not checked here.
            JSONArray s_c_ts = chatFileJson.getJSONArray(CFSC.CHAT_TS_TS);
            ChatDBShim chatDB = new ChatDBShim(context);
            chatDB.setMsgTSStatus(s_c_ts.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"Done Parsing! Notifying user chat view: "+senderPubk);
        // The broadcast goes out even when the array is missing.
        LocalBroadcast.sendLocalBroadcast(context, "new_message","pubk",senderPubk);
    }

    /**
     * Returns sender_pubk once read, even if the channel save after it fails; nothing is saved
     * when any of the four fields is missing.
     */
    private static String processChannelInfo(JSONObject chatFileJson, String folderName, Context context) {
        String senderPubk="";
        try {
            String description = chatFileJson.getString(CFSC.SENDER_DESCRIPTION);
            String sender_name = chatFileJson.getString(CFSC.SENDER_NAME);
            String logo = chatFileJson.getString(CFSC.SENDER_LOGO);
            senderPubk = chatFileJson.getString(CFSC.SENDER_PUBK);
            InternalFileHandler ifh = new InternalFileHandler(context);
            // A non-empty logo is copied only if it stays inside both directories, exists in the
            // zip and is not already in DIR_CHANNEL.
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
            ch.setUserPubk(senderPubk);
            JSONObject s_c_info = new JSONObject();
            try {


                s_c_info.put("pubk", senderPubk);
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

        return senderPubk;
    }

    /**
     * The id must equal the SHA-256 checksum of the object without id and sign, and the sign must
     * name sender_pubk in extra, carry the id in msg and pass profile.validateMessage.
     */
    public static boolean validate(JSONObject chatFileJson, Profile profile) {
        if (chatFileJson != null) {


            JSONObject clone = new JSONObject();
            // the id is the checksum of the object without its id and sign
            try {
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
     * True only when the canonical target lies strictly below the canonical base; an IOException
     * yields false.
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
