/*
 * Builds and writes the messages of the same exchange, each as one line made of a message tag, a
 * colon and a JSON object. Handshake messages carry this side's public key from Profile; INIT and
 * AUTH_REQ add a fresh 31-byte random challenge, while AUTH_REQ and AUTH also embed a signature
 * and channel info passed in as JSON text. sender_CHAT3P_FS_SYNC builds the encrypted chat bundle,
 * registers it in the file semaphore table and announces its name, size and hash.
 */
package com.telnotia.byteChat.chat.chat3;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.chatDB.ChatDBShim;
import com.telnotia.byteChat.chat.chatFs.Chat3Fs;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.RandomNumberGenerator;
import com.telnotia.byteChat.db.fileSemaphoreDB.FileSemaphoreDBShim;
import com.telnotia.byteChat.file.ExternalFileHandler;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class Chat3PullerSenders {
    private static final String TAG = "Chat3PullerSenders";
    Context context;
    InternalFileHandler ifh;
    FileSemaphoreDBShim fileSemaphoreDBShim;

    public Chat3PullerSenders(Context context) {
        this.context = context;
        this.ifh = new InternalFileHandler(context);
        this.fileSemaphoreDBShim = new FileSemaphoreDBShim(context);
    }

    public void sender_CHAT3P_INIT(BufferedWriter writer) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();
        String pubk = profile.getPubKfromStorageB64x();
        // 31 secure random bytes, base64x-encoded, form the challenge the peer must sign.
        String authMsg = CryptoUtils.byteArrayToBase64x(RandomNumberGenerator.generateSecureRandomBytes(31));

        try {
            message.put("pubk", pubk);
            message.put("authMsg", authMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "sending...:" + message);
        sendChat3PText(writer, "CHAT3P_INIT:" + message);
    }

    /**
     * sign and channelInfo must be JSON text; if one fails to parse, the JSONException is only
     * logged and the line goes out without the keys not yet added.
     */
    public void sender_CHAT3P_AUTH_REQ(BufferedWriter writer, String pubk, String sign, String channelInfo) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();
        String myPubk = profile.getPubKfromStorageB64x();
        // A new challenge for the peer, separate from the one this message answers.
        String myAuthMsg = CryptoUtils.byteArrayToBase64x(RandomNumberGenerator.generateSecureRandomBytes(31));
        try {
            message.put("pubk", myPubk);
            message.put("authMsg", myAuthMsg);
            message.put("sign", new JSONObject(sign));
            message.put("channelInfo", new JSONObject(channelInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "sending...:" + message);
        sendChat3PText(writer, "CHAT3P_AUTH_REQ:" + message);
    }

    public void sender_CHAT3P_AUTH(BufferedWriter writer, String pubk, String sign, String channelInfo) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();
        String myPubk = profile.getPubKfromStorageB64x();
        try {
            message.put("pubk", myPubk);
            message.put("sign", new JSONObject(sign));
            message.put("channelInfo", new JSONObject(channelInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "sending...:" + message);
        sendChat3PText(writer, "CHAT3P_AUTH:" + message);
    }

    public void sender_CHAT3P_AUTH_RES(BufferedWriter writer, String pubk, String authRes) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();
        String myPubk = profile.getPubKfromStorageB64x();
        try {
            message.put("pubk", myPubk);
            message.put("authRes", new JSONObject(authRes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "sending...:" + message);
        sendChat3PText(writer, "CHAT3P_AUTH_RES:" + message);
    }

    /**
     * Reports the id of the last message stored from pubk, so the peer can bundle only what came
     * after it.
     */
    public void sender_CHAT3P_LAST_SYNC(BufferedWriter writer, String pubk) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();
        String myPubk = profile.getPubKfromStorageB64x();

        ChatDBShim chatDBShim = new ChatDBShim(context);
        String lastSyncId = chatDBShim.getLastReceivedMessageId(pubk);

        try {
            message.put("pubk", myPubk);
            // A null id becomes an empty string so the key is always present, as the receiving
            // handler requires it.
            message.put("last_sync_message_id", lastSyncId == null ? "" : lastSyncId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "sending...:" + message);
        sendChat3PText(writer, "CHAT3P_LAST_SYNC:" + message);
    }

    /**
     * Sends nothing when createChat3FsFile returns an empty name or "<name>.zip.enc" is missing
     * from chat temp, so the peer gets no reply.
     */
    public void sender_CHAT3P_FS_SYNC(BufferedWriter writer, String pubk, String lastSyncMessageId) {
        Chat3Fs chat3Fs = new Chat3Fs(context);
        String chatFsEncFile = chat3Fs.createChat3FsFile(pubk, lastSyncMessageId);

        JSONObject message = new JSONObject();

        Log.d(TAG, "chatFsEncFile:" + chatFsEncFile);
        if (!chatFsEncFile.equals("") && ifh.isExists(ifh.DIR_CHAT_TEMP, chatFsEncFile + ".zip.enc")) {
            // The encrypted bundle is also copied to the public chats folder before it is
            // announced.
            ifh.copyFile(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + chatFsEncFile + ".zip.enc", ExternalFileHandler.getPictureDirectory() + "/chats/" + chatFsEncFile + ".zip.enc");

            Long filesize = ifh.getFileSize(ifh.DIR_CHAT_TEMP, chatFsEncFile + ".zip.enc");
            String filename = chatFsEncFile + ".zip.enc";
            String filehash = "";
            // If hashing throws, the catch skips both the semaphore entry and the message.
            try {
                File file = new File(ifh.getInternalDirPath() + "/" + ifh.DIR_CHAT_TEMP + "/" + chatFsEncFile + ".zip.enc");
                filehash = ChecksumCalculator.calculateChecksumFileBase64x(file, "SHA-256");

                message.put("filename", chatFsEncFile + ".zip.enc");
                message.put("filesize", filesize);
                message.put("filehash", filehash);
                // one use: SendFile lowers it once the bundle is sent, then the clean-up may remove it
                fileSemaphoreDBShim.addNewFile(filename, ifh.DIR_CHAT_TEMP, "1", TimeUtil.getTimeStampMillisString(), "0", "chat");

                Log.d(TAG, "sending...:" + message);
                sendChat3PText(writer, "CHAT3P_FS_SYNC:" + message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Echoes the received FS_SYNC metadata unchanged, so the peer checks its file against the
     * filesize it announced itself.
     */
    public void sender_CHAT3P_FS_SYNC_SEND(BufferedWriter writer, String meta) {
        Log.d(TAG, "sending...:" + meta);
        sendChat3PText(writer, "CHAT3P_FS_SYNC_SEND:" + meta);

    }

    public void sender_CHAT3P_FS_FILE_RECEIVED(BufferedWriter writer, String filename) {
        JSONObject message = new JSONObject();
        try {
            message.put("filename", filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "sending...:" + message);
        sendChat3PText(writer, "CHAT3P_FS_FILE_RECEIVED:" + message);
    }

    public void sender_CHAT3P_FS_STOP(BufferedWriter writer, String pubk, String reason) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();
        String myPubk = profile.getPubKfromStorageB64x();

        try {
            message.put("pubk", myPubk);
            message.put("reason", reason);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "sending...:" + message);
        sendChat3PText(writer, "CHAT3P_FS_STOP:" + message);
    }

    /**
     * The newline makes each message one line and the flush lets the peer read it at once; empty
     * text is skipped and a write IOException is only logged.
     */
    private void sendChat3PText(BufferedWriter writer, String textToSend) {
        if (!textToSend.isEmpty()) {
            try {
                writer.write(textToSend + "\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
