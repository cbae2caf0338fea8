/*
 * Builds and writes each outgoing CHAT3N message as a single line: the message name and colon,
 * then a JSON object (or, for STOP and STOP_ACK, plain key text), then a newline. Every JSON
 * message carries this device's own public key read from Profile, and INIT and AUTH_REQ add a
 * fresh 31-byte random challenge for the peer to sign. All writes go through sendChat3NText, which
 * flushes after each line so the peer's readLine returns promptly.
 */
package com.telnotia.byteChat.chat.chat3;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.RandomNumberGenerator;
import com.telnotia.byteChat.db.fileSemaphoreDB.FileSemaphoreDBShim;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;

import java.io.BufferedWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chat3NotifierSenders {

    private static final String TAG = "Chat3NotifierSenders";
    Context context;

    InternalFileHandler ifh;

    FileSemaphoreDBShim fileSemaphoreDBShim;

    public Chat3NotifierSenders(Context context) {

        this.context = context;

        this.ifh = new InternalFileHandler(context);

        this.fileSemaphoreDBShim = new FileSemaphoreDBShim(context);

    }
    public void sender_CHAT3N_INIT(BufferedWriter writer) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();

        String pubk = profile.getPubKfromStorageB64x();
        // The challenge is 31 bytes from the secure generator, base64x-encoded; the peer signs the
        // decoded bytes and returns the signature for validation.
        String authMsg = CryptoUtils.byteArrayToBase64x(RandomNumberGenerator.generateSecureRandomBytes(31));
        try{
            message.put("pubk",pubk);
            message.put("authMsg",authMsg);
        }catch(Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"sending...:"+message);

        String msgToSend= "CHAT3N_INIT:"+message;

        sendChat3NText(writer,msgToSend);
    }
    public void sender_CHAT3N_AUTH_REQ(BufferedWriter writer, String pubk,String sign, String channelInfo) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();

        String myPubk = profile.getPubKfromStorageB64x();
        String authMsg = CryptoUtils.byteArrayToBase64x(RandomNumberGenerator.generateSecureRandomBytes(31));
        // If a put fails, the exception is printed and the message is still sent with the keys
        // added before the failure.
        try{
            message.put("pubk",myPubk);
            message.put("authMsg",authMsg);
            // sign and channelInfo arrive as JSON text and are parsed back into objects so they
            // are nested in the message rather than quoted as strings.
            message.put("sign",new JSONObject(sign));
            message.put("channelInfo",new JSONObject(channelInfo));

        }catch(Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"sending...:"+message);

        String msgToSend= "CHAT3N_AUTH_REQ:"+message;

        sendChat3NText(writer,msgToSend);
    }


    public void sender_CHAT3N_AUTH(BufferedWriter writer, String pubk,String sign, String channelInfo) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();

        String myPubk = profile.getPubKfromStorageB64x();
        try{
            message.put("pubk",myPubk);
            message.put("sign",new JSONObject(sign));
            message.put("channelInfo",new JSONObject(channelInfo));
        }catch(Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"sending...:"+message);

        String msgToSend= "CHAT3N_AUTH:"+message;

        sendChat3NText(writer,msgToSend);

    }
    public void sender_CHAT3N_AUTH_RES(BufferedWriter writer, String pubk,String authRes) {
        Profile profile = new Profile(context);
        JSONObject message = new JSONObject();

        String myPubk = profile.getPubKfromStorageB64x();
        try{
            message.put("pubk",myPubk);
            message.put("authRes",new JSONObject(authRes));
        }catch(Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"sending...:"+message);

        String msgToSend= "CHAT3N_AUTH_RES:"+message;

        sendChat3NText(writer,msgToSend);

    }

    public void sender_CHAT3N_NOTIFY(BufferedWriter writer, String pubk,String msgIds) {

        Profile profile = new Profile(context);
        JSONObject notify = new JSONObject();

        String myPubk = profile.getPubKfromStorageB64x();
        try{
            notify.put("pubk",myPubk);
            notify.put("notify","newMessage");
            // msgIds must be JSON array text; it is nested as an array under "data".
            notify.put("data",new JSONArray(msgIds));
        }catch(Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"sending...:"+notify);

        String msgToSend= "CHAT3N_NOTIFY:"+notify;

        sendChat3NText(writer,msgToSend);
    }

    public void sender_CHAT3N_STOP(BufferedWriter writer, String pubk) {
        Log.d(TAG,"sender_CHAT3N_STOP ");
        // STOP and STOP_ACK carry the key as plain text after the colon, with no JSON.
        String msg = "CHAT3N_STOP:"+pubk;
        sendChat3NText(writer,msg);
    }

    public void sender_CHAT3N_STOP_ACK(BufferedWriter writer, String pubk) {
        Log.d(TAG,"sender_CHAT3N_STOP_ACK ");
        String msg = "CHAT3N_STOP_ACK:"+pubk;
        sendChat3NText(writer,msg);
    }


    // Method to send a text line to the server
    private void sendChat3NText(BufferedWriter writer, String message) {
        // The appended newline frames each message: the reader splits messages on line ends, and
        // JSONObject.toString writes no raw newlines.
        if(!message.isEmpty()) {
            try {
                // Send a message to the server
                message+="\n";
                writer.write(message);
                writer.flush();
            } catch (IOException e) {
                // Write failures are printed and not rethrown, so the caller carries on and meets
                // a broken socket in its read loop.
                e.printStackTrace();
            }
        }
    }

}
