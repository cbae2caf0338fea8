/*
 * Each handler parses one incoming CHAT3N payload, does its checks and storage, and writes the
 * next message through Chat3NotifierSenders. Chained, the messages run INIT, AUTH_REQ, AUTH,
 * AUTH_RES, NOTIFY, STOP, STOP_ACK, with each side signing the other's random challenge and
 * validating the signature before the peer's channel info is saved. The only state shared between
 * handlers is otherEndpubk, set when a signature validates and read by AUTH_RES and NOTIFY, so one
 * instance must serve one whole connection. Every handler catches and prints its exceptions, so a
 * malformed payload produces no reply.
 */
package com.telnotia.byteChat.chat.chat3;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfo;
import com.telnotia.byteChat.chat.channelInfoDB.ChannelInfoDBShim;
import com.telnotia.byteChat.chat.chatDB.ChatDBShim;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.db.fileSemaphoreDB.FileSemaphoreDBShim;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.TimeUtil;

import java.io.BufferedWriter;

import org.json.JSONObject;

public class Chat3NotifierHandlers {

    private static final String TAG = "Chat3NotifierHandlers";
    Context context;

    Chat3NotifierSenders chat3NotifierSenders;

    InternalFileHandler ifh;

    FileSemaphoreDBShim fileSemaphoreDBShim;

    /**
     * Key of the peer whose signature this instance validated; empty until handle_CHAT3N_AUTH_REQ
     * or handle_CHAT3N_AUTH succeeds.
     */
    private String otherEndpubk;

    public Chat3NotifierHandlers(Context context) {

        this.context = context;

        this.chat3NotifierSenders = new Chat3NotifierSenders(context);

        this.ifh = new InternalFileHandler(context);

        this.fileSemaphoreDBShim = new FileSemaphoreDBShim(context);

        this.otherEndpubk = "";

    }
    /**
     * Answers INIT by decoding the peer's authMsg challenge from base64x, signing those bytes with
     * this profile's key, and sending AUTH_REQ with that signature and this channel's key, name,
     * description and logo; the sender adds a new challenge of its own.
     */
    public void handle_CHAT3N_INIT(BufferedWriter writer, String receivedText) {
        Log.d(TAG,"handle_CHAT3N_INIT response:"+receivedText);

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);

            String pubk = receivedTextJSONObject.getString("pubk");
            String authMsg = receivedTextJSONObject.getString("authMsg");
            Profile profile = new Profile(context);
            String replySignJson = profile.signMessage(CryptoUtils.base64xToByteArray(authMsg)).getJSONString();

            JSONObject myChannelInfo = new JSONObject();
            // A failure reading a profile field is printed and the channel info goes out with the
            // fields gathered so far.
            try{
                myChannelInfo.put("pubk",profile.getPubKfromStorageB64x());
                myChannelInfo.put("name",profile.getChannelName());
                myChannelInfo.put("description",profile.getChannelDescription());
                myChannelInfo.put("logo",profile.getChannelLogoFileName());
            }catch(Exception e){
                e.printStackTrace();
            }

            chat3NotifierSenders.sender_CHAT3N_AUTH_REQ(writer,pubk,replySignJson,myChannelInfo.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Validates the peer's signature with the key the peer sent; only on success does it remember
     * the key, save the peer's channel info and sign the peer's challenge in an AUTH reply. An
     * invalid signature sends nothing.
     */
    public void handle_CHAT3N_AUTH_REQ(BufferedWriter writer, String receivedText,String serverAddress) {
        Log.d(TAG,"handle_CHAT3N_AUTH_REQ response:"+receivedText);

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);

            String userPubkB64x = receivedTextJSONObject.getString("pubk");
            String authMsg = receivedTextJSONObject.getString("authMsg");

            String sign = receivedTextJSONObject.getString("sign");
            String channelInfo = receivedTextJSONObject.getString("channelInfo");

            Profile profile = new Profile(context);
            Boolean authResult = profile.validateMessage(sign,userPubkB64x);
            Log.d(TAG,"authentication of server res:"+authResult);

            if(authResult){
                otherEndpubk=userPubkB64x;
                ChannelInfoDBShim channelInfoDBShim = new ChannelInfoDBShim(context);
                // The stored record keeps the peer key, the address of this connection, the raw
                // signature, the channel info text and the current time in milliseconds.
                ChannelInfo ci = new ChannelInfo(userPubkB64x,serverAddress,sign,channelInfo, TimeUtil.getTimeStampMillisString());
                channelInfoDBShim.saveChannelInfo(ci);

                String replySignJson = profile.signMessage(CryptoUtils.base64xToByteArray(authMsg)).getJSONString();

                JSONObject myChannelInfo = new JSONObject();
                try{
                    myChannelInfo.put("pubk",profile.getPubKfromStorageB64x());
                    myChannelInfo.put("name",profile.getChannelName());
                    myChannelInfo.put("description",profile.getChannelDescription());
                    myChannelInfo.put("logo",profile.getChannelLogoFileName());
                }catch(Exception e){
                    e.printStackTrace();
                }

                chat3NotifierSenders.sender_CHAT3N_AUTH(writer,userPubkB64x,replySignJson,myChannelInfo.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same signature check as AUTH_REQ but with no challenge left to answer; success saves the
     * channel info and grants validity "valid" with role "normal", while failure ends the exchange
     * with STOP.
     */
    public void handle_CHAT3N_AUTH(BufferedWriter writer, String receivedText,String serverAddress) {
        Log.d(TAG,"handle_CHAT3N_AUTH response:"+receivedText);

        try {
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);

            String userPubkB64x = receivedTextJSONObject.getString("pubk");
            String sign = receivedTextJSONObject.getString("sign");
            String channelInfo = receivedTextJSONObject.getString("channelInfo");

            Profile profile = new Profile(context);
            Boolean authResult = profile.validateMessage(sign,userPubkB64x);
            Log.d(TAG,"authentication of server res:"+authResult);

            if(authResult){
                otherEndpubk=userPubkB64x;

                ChannelInfoDBShim channelInfoDBShim = new ChannelInfoDBShim(context);
                ChannelInfo ci = new ChannelInfo(userPubkB64x,serverAddress,sign,channelInfo,TimeUtil.getTimeStampMillisString());
                channelInfoDBShim.saveChannelInfo(ci);

                JSONObject authRes = new JSONObject();
                authRes.put("validity","valid");
                authRes.put("role","normal");

                chat3NotifierSenders.sender_CHAT3N_AUTH_RES(writer,userPubkB64x,authRes.toString());
            }else{
                chat3NotifierSenders.sender_CHAT3N_STOP(writer,userPubkB64x);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Accepts the grant only when it says "valid" and names the key whose signature this instance
     * checked; then it sends NOTIFY listing the message ids queued for that key.
     */
    public void handle_CHAT3N_AUTH_RES(BufferedWriter writer, String receivedText){
        Log.d(TAG,"handle_CHAT3N_AUTH_RES response:"+receivedText);
        try{
            JSONObject receivedTextJSONObject = new JSONObject(receivedText);
            Profile profile = new Profile(context);
            String userPubkB64x = receivedTextJSONObject.getString("pubk");
            JSONObject authRes = receivedTextJSONObject.getJSONObject("authRes");
            String validity = authRes.getString("validity");
            String role = authRes.getString("role");
            // only the key whose signature this connection checked is trusted
            if(validity.equals("valid") && userPubkB64x.equals(this.otherEndpubk)){
                ChatDBShim chatDBShim = new ChatDBShim(context);
                // ids is JSON array text; the sender parses it back into a JSONArray under "data".
                String ids = chatDBShim.getQueuedAllMsgIdsJsonArr(userPubkB64x);
                chat3NotifierSenders.sender_CHAT3N_NOTIFY(writer,userPubkB64x,ids);
                this.otherEndpubk = userPubkB64x;
            }else{
                Log.e(TAG,"auth denied!");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Ignores the payload: starts a puller connection to otherEndpubk at the same address, then
     * asks the peer to stop this connection. If no signature was validated on this instance, the
     * puller gets an empty key.
     */
    public void handle_CHAT3N_NOTIFY(BufferedWriter writer, String receivedText,String serverAddress) {
        Log.d(TAG,"handle_CHAT3N_NOTIFY response:"+receivedText);

        // start new puller client then disconnect this connection
        createPullerClient(this.otherEndpubk,serverAddress);
        chat3NotifierSenders.sender_CHAT3N_STOP(writer,this.otherEndpubk);
    }

    /**
     * Echoes the received payload back in STOP_ACK; Chat3NotifierClient ends its loop after this
     * reply.
     */
    public void handle_CHAT3N_STOP(BufferedWriter writer, String receivedText) {
        Log.d(TAG,"handle_CHAT3N_STOP response:"+receivedText);
        chat3NotifierSenders.sender_CHAT3N_STOP_ACK(writer,receivedText);
    }

    public void handle_CHAT3N_STOP_ACK(BufferedWriter writer, String receivedText) {
        Log.d(TAG,"handle_CHAT3N_STOP_ACK response:"+receivedText);
    }



    private void createPullerClient(String pubk,String serverAddr) {

        // The puller runs on its own thread, so this handler returns at once and the STOP reply
        // follows without waiting for the pull.
        Chat3PullerClient chatFsClient = new Chat3PullerClient(context,pubk,serverAddr,"","");

        // Start the client in a new thread
        Thread clientThread = new Thread(chatFsClient);
        clientThread.start();

    }
}
