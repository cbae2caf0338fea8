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

    private String otherEndpubk;

    public Chat3NotifierHandlers(Context context) {

        this.context = context;

        this.chat3NotifierSenders = new Chat3NotifierSenders(context);

        this.ifh = new InternalFileHandler(context);

        this.fileSemaphoreDBShim = new FileSemaphoreDBShim(context);

        this.otherEndpubk = "";

    }
    public void handle_CHAT3N_INIT(BufferedWriter wrt, String str) {
        Log.d(TAG,"handle_CHAT3N_INIT response:"+str);

        try {
            JSONObject jo = new JSONObject(str);

            String pubk = jo.getString("pubk");
            String pubkSign = jo.getString("authMsg");
            Profile profile = new Profile(context);
            String replySignJson = profile.signMessage(CryptoUtils.base64xToByteArray(pubkSign)).getJSONString();

            JSONObject channelInfo = new JSONObject();
            try{
                channelInfo.put("pubk",profile.getPubKfromStorageB64x());
                channelInfo.put("name",profile.getChannelName());
                channelInfo.put("description",profile.getChannelDescription());
                channelInfo.put("logo",profile.getChannelLogoFileName());
            }catch(Exception e){
                e.printStackTrace();
            }

            chat3NotifierSenders.sender_CHAT3N_AUTH_REQ(wrt,pubk,replySignJson,channelInfo.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void handle_CHAT3N_AUTH_REQ(BufferedWriter wrt, String str,String serverAddress) {
        Log.d(TAG,"handle_CHAT3N_AUTH_REQ response:"+str);

        try {
            JSONObject jo = new JSONObject(str);

            String userPubkB64x = jo.getString("pubk");
            String pubkSign = jo.getString("authMsg");

            String txID = jo.getString("sign");
            String channelInfo = jo.getString("channelInfo");

            Profile profile = new Profile(context);
            Boolean authResult = profile.validateMessage(txID,userPubkB64x);
            Log.d(TAG,"authentication of server res:"+authResult);

            if(authResult){
                otherEndpubk=userPubkB64x;
                ChannelInfoDBShim channelInfoDBShim = new ChannelInfoDBShim(context);
                ChannelInfo ci = new ChannelInfo(userPubkB64x,serverAddress,txID,channelInfo, TimeUtil.getTimeStampMillisString());
                channelInfoDBShim.saveChannelInfo(ci);

                String replySignJson = profile.signMessage(CryptoUtils.base64xToByteArray(pubkSign)).getJSONString();

                JSONObject channelInfo2 = new JSONObject();
                try{
                    channelInfo2.put("pubk",profile.getPubKfromStorageB64x());
                    channelInfo2.put("name",profile.getChannelName());
                    channelInfo2.put("description",profile.getChannelDescription());
                    channelInfo2.put("logo",profile.getChannelLogoFileName());
                }catch(Exception e){
                    e.printStackTrace();
                }

                chat3NotifierSenders.sender_CHAT3N_AUTH(wrt,userPubkB64x,replySignJson,channelInfo2.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void handle_CHAT3N_AUTH(BufferedWriter wrt, String str,String serverAddress) {
        Log.d(TAG,"handle_CHAT3N_AUTH response:"+str);

        try {
            JSONObject jo = new JSONObject(str);

            String userPubkB64x = jo.getString("pubk");
            String txID = jo.getString("sign");
            String channelInfo = jo.getString("channelInfo");

            Profile profile = new Profile(context);
            Boolean authResult = profile.validateMessage(txID,userPubkB64x);
            Log.d(TAG,"authentication of server res:"+authResult);

            if(authResult){
                otherEndpubk=userPubkB64x;

                ChannelInfoDBShim channelInfoDBShim = new ChannelInfoDBShim(context);
                ChannelInfo ci = new ChannelInfo(userPubkB64x,serverAddress,txID,channelInfo,TimeUtil.getTimeStampMillisString());
                channelInfoDBShim.saveChannelInfo(ci);

                JSONObject authRes = new JSONObject();
                authRes.put("validity","valid");
                authRes.put("role","normal");

                chat3NotifierSenders.sender_CHAT3N_AUTH_RES(wrt,userPubkB64x,authRes.toString());
            }else{
                chat3NotifierSenders.sender_CHAT3N_STOP(wrt,userPubkB64x);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void handle_CHAT3N_AUTH_RES(BufferedWriter wrt, String str){
        Log.d(TAG,"handle_CHAT3N_AUTH_RES response:"+str);
        try{
            JSONObject jo = new JSONObject(str);
            Profile profile = new Profile(context);
            String userPubkB64x = jo.getString("pubk");
            JSONObject authRes = jo.getJSONObject("authRes");
            String validity = authRes.getString("validity");
            String role = authRes.getString("role");
            // only the key whose signature this connection checked is trusted
            if(validity.equals("valid") && userPubkB64x.equals(this.otherEndpubk)){
                ChatDBShim chatDBShim = new ChatDBShim(context);
                String ids = chatDBShim.getQueuedAllMsgIdsJsonArr(userPubkB64x);
                chat3NotifierSenders.sender_CHAT3N_NOTIFY(wrt,userPubkB64x,ids);
                this.otherEndpubk = userPubkB64x;
            }else{
                Log.e(TAG,"auth denied!");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void handle_CHAT3N_NOTIFY(BufferedWriter wrt, String str,String serverAddress) {
        Log.d(TAG,"handle_CHAT3N_NOTIFY response:"+str);

        // start new puller client then disconnect this connection
        createPullerClient(this.otherEndpubk,serverAddress);
        chat3NotifierSenders.sender_CHAT3N_STOP(wrt,this.otherEndpubk);
    }

    public void handle_CHAT3N_STOP(BufferedWriter wrt, String str) {
        Log.d(TAG,"handle_CHAT3N_STOP response:"+str);
        chat3NotifierSenders.sender_CHAT3N_STOP_ACK(wrt,str);
    }

    public void handle_CHAT3N_STOP_ACK(BufferedWriter wrt, String str) {
        Log.d(TAG,"handle_CHAT3N_STOP_ACK response:"+str);
    }



    private void createPullerClient(String pubk,String serverAddr) {

        Chat3PullerClient chatFsClient = new Chat3PullerClient(context,pubk,serverAddr,"","");

        // Start the client in a new thread
        Thread clientThread = new Thread(chatFsClient);
        clientThread.start();

    }
}
