/*
 * Unpacks a received zip of chat files in the chat temp directory, checks the signed meta.json
 * inside it, and hands each listed chat file to the parser chosen by its chat_type. run is the
 * entry point: it needs a non-empty filename that exists in DIR_CHAT_TEMP, then
 * processReceivedChatFile derives folderName, unzips, validates the meta and loops over its chat
 * ids, and last the zip itself is deleted. folderName is set during processing and read by
 * processOneChatsFile and every parser, so it must be set before any chat file is read. Each chat
 * id is recorded in Chat2FSReplyStore for the sender before its file is parsed.
 */
package com.telnotia.byteChat.chat.chatFs;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.Chat2FSReplyStore;
import com.telnotia.byteChat.chat.chatFs.data.CFSC;
import com.telnotia.byteChat.chat.chatFs.data.MessageType;
import com.telnotia.byteChat.chat.chatFs.parsers.Chat2FsFileMsgsParser;
import com.telnotia.byteChat.chat.chatFs.parsers.Chat2FsTextParser;
import com.telnotia.byteChat.chat.chatFs.parsers.Chat2FsTsTsReqMsgReqParser;
import com.telnotia.byteChat.chat.chatFs.parsers.Chat2FsVoiceParser;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.ZipUtil;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import org.json.JSONObject;

/**
 * Each instance handles the one zip named at construction; folderName is filled in while it runs.
 */
public class ChatFsPostTransferProcessor implements Runnable {
    static String TAG = "ChatFsPostTransferProcessor";
    private String filename = "";
    /**
     * Name of the unzipped folder, the zip name without its last four characters; empty until
     * processReceivedChatFile runs.
     */
    private String folderName = "";

    /**
     * Public key of the peer the zip came from, used here as the key for reply-store entries.
     */
    private String senderPubk = "";
    Context context;
    InternalFileHandler ifh;
    Profile profile;

    /**
     * Builds its own file handler and profile from the context; nothing is read from disk until
     * run.
     */
    public ChatFsPostTransferProcessor(Context context, String filename, String sender_pubk) {
        Log.d(TAG, "New ChatFSProcessor client created!" + filename);
        this.filename = filename;
        this.senderPubk = sender_pubk;
        this.context = context;
        this.ifh = new InternalFileHandler(context);
        this.profile = new Profile(context);
    }

    @Override
    public void run() {

        if (filename.equals("")) {
            Log.d(TAG, "filename invalid!");
            return;
        }
        // A missing zip is skipped and nothing is deleted.
        if (!ifh.isExists(ifh.DIR_CHAT_TEMP, filename)) {
            Log.d(TAG, "file not found!");
            return;
        }
        processReceivedChatFile();
        // Deletion follows processing whatever its outcome, since processReceivedChatFile catches
        // its own exceptions; only the zip name is passed, not the folder unzipped beside it.
        deleteProcessedFile();
    }

    private void deleteProcessedFile() {
        ifh.deleteFile(ifh.DIR_CHAT_TEMP, filename);
    }

    private void processReceivedChatFile() {
        // Strips a four-character extension, e.g. "abc.zip" gives "abc"; the zip is read as
        // unpacking into a folder of that name next to it.
        folderName = filename.substring(0, filename.length() - 4);
        try {
            // Unzips into DIR_CHAT_TEMP itself; a failure is only printed and processing goes on
            // to the meta read.
            ZipUtil.unzip(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + filename, ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String metaText = ifh.readFromTextFile(ifh.DIR_CHAT_TEMP + "/" + folderName, "meta.json");
        JSONObject metaJson = null;
        try {
            // If meta.json is missing or not JSON, metaJson stays null and validateMainSign
            // returns false, so no chat file is touched.
            metaJson = new JSONObject(metaText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (validateMainSign(metaJson)) {
            try {
                JSONArray chats_ids = metaJson.getJSONArray(CFSC.CHATS_META_CHAT_IDS_KEY);
                // An exception on any entry ends the whole loop; files handled before it stay
                // processed.
                for (int i = 0; i < chats_ids.length(); i++) {

                    String chatFileName=chats_ids.getString(i);
                    // The id is recorded before its file is parsed, so it is recorded even when
                    // that file is later rejected.
                    Chat2FSReplyStore.getInstance().addTSReply(senderPubk,chatFileName);
                    processOneChatsFile(chatFileName);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void processOneChatsFile(String chat_fileName) {
        // Chat ids come from the peer, so each must resolve to a path strictly inside the unzipped
        // folder; a name such as "../x" is refused.
        if (!isInsideDir(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + folderName, chat_fileName)) {
            Log.d(TAG, "invalid chat file name");
            return;
        }

        String fileContent = ifh.readFromTextFile(ifh.DIR_CHAT_TEMP + "/" + folderName, chat_fileName);
        try {
            JSONObject chatMainJson = new JSONObject(fileContent);
            // The chat_type picks the parser; an unknown type, including MessageType.USER_FILE,
            // matches no case and the file is ignored. Each parser runs its own id and signature
            // check on this JSON.
            switch (chatMainJson.getString(CFSC.CHAT_TYPE)) {
                case MessageType.TEXT:

                    Chat2FsTextParser.parse(chatMainJson, profile, folderName, context);
                    return;

                case MessageType.FILE:
                    Chat2FsFileMsgsParser.parse(chatMainJson, profile, folderName, context);
                    return;
                case MessageType.VOICE:
                    Chat2FsVoiceParser.parse(chatMainJson, profile, folderName, context);
                    return;
                case MessageType.CHAT_TYPE_TS_TSREQ_MSGREQ:
                    Chat2FsTsTsReqMsgReqParser.parse(chatMainJson, profile,folderName, context);
                    return;

            }
        }catch (Exception e)
        {e.printStackTrace();
        }
    }

    /**
     * Accepts the meta only if its id equals the SHA-256 checksum of the meta minus id and sign,
     * and its sign is a JSON string whose msg is that id and which profile.validateMessage accepts
     * for the key in its extra field. A missing id or a mismatch returns false at once.
     */
    private boolean validateMainSign(JSONObject metaJson) {
        if (metaJson != null) {
            JSONObject clone = new JSONObject();
            // the id is the checksum of the meta object without its id and sign
            try {
                // Copied through toString so removing id and sign leaves metaJson whole; the
                // checksum is over this copy's serialized text, so the sender has to hash the same
                // text.
                clone = new JSONObject(metaJson.toString());

                clone.remove(CFSC.ID);
                clone.remove(CFSC.SIGN);

                String meta_id_check = ChecksumCalculator.calculateChecksumStringBase64x(clone.toString(), "SHA-256");
                try {
                    String metaId = metaJson.getString(CFSC.ID);
                    if (!meta_id_check.equals(metaId)) {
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

                String signText = metaJson.getString(CFSC.SIGN);
                JSONObject signJson = new JSONObject(signText);
                // The signer key is read from the sign object itself.
                String signerPubk = signJson.getString("extra");
                // the sign must be over this meta's id
                valid = signJson.getString("msg").equals(metaJson.getString(CFSC.ID))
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
     * True only when name, after canonicalizing (which resolves "..") lands below baseDir: with
     * base /t/f, "a.json" passes, "../a.json" becomes /t/a.json and fails, and "" gives the base
     * itself, which lacks the trailing separator and fails. An IOException also yields false.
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
