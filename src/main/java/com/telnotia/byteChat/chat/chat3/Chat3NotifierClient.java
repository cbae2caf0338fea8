/*
 * Opens one TCP connection to a peer's chat server, sends the opening CHAT3N_INIT line, then reads
 * the replies line by line and hands each CHAT3N_ line to chat3NRouter. The router strips the
 * message name and passes the payload, with the shared writer, to one Chat3NotifierHandlers
 * instance, which answers through Chat3NotifierSenders. The writer field is set inside run before
 * any routing, so the router must only be called from the read loop. A STOP or STOP_ACK line makes
 * the router return -1, which ends the loop and closes the socket.
 */
package com.telnotia.byteChat.chat.chat3;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.notification.NotificationHelper;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.OLConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class Chat3NotifierClient implements Runnable {
    static String TAG = "Chat3NotifierClient";

    private final int serverPort = OLConstants.PORT_NUMBER;
    private final String receiverPubk;
    private final String myPubK;

    private String serverAddress = "";
    private String fileToSend = "";
    private String fileDir ="";
    private long fileSize = 0;

    Context context;
    /**
     * Created on the first routed line and kept for the rest of the connection, because the
     * handlers remember the peer key that authentication accepted.
     */
    Chat3NotifierHandlers chat3NotifierHandlers = null;

    InputStream inputStream;
    OutputStream outputStream;

    /**
     * Set in run once the socket is open; every reply written by chat3NRouter's handlers goes
     * through it.
     */
    BufferedWriter writer;

    File internalStorageDir;
    Profile profile;
    InternalFileHandler ifh;
    NotificationHelper notificationHelper;
    Chat3NotifierSenders chat3NotifierSenders;

    String currChannelName = "";
    String currChannelID = "";
    String currChannelDesc = "";
    String currPostDesc = "";


    public Chat3NotifierClient(Context context, String receiverPubK, String serverAddr, String fileToSend, String fileDir) {
        Log.d(TAG, "New Chat3Notifier client created!"+ receiverPubK);
        this.serverAddress = serverAddr;
        this.receiverPubk = receiverPubK;
        this.fileToSend = fileToSend;
        this.fileDir =fileDir;
        this.context = context;
        this.ifh = new InternalFileHandler(context);
        this.internalStorageDir = this.ifh.getInternalDir();
        this.notificationHelper = new NotificationHelper(context);
        this.profile = new Profile(context);
        this.chat3NotifierSenders = new Chat3NotifierSenders(context);

        this.myPubK = CryptoUtils.byteArrayToBase64x(profile.getPublicFromStorage());
        // Size of fileToSend in the chat temp directory, computed once here and used only in the
        // log line below.
        fileSize= this.ifh.getFileSize(ifh.DIR_CHAT_TEMP,fileToSend);
        Log.d(TAG,"serverAdd:"+serverAddress+":"+serverPort+" "+fileToSend+":"+fileSize+"B");
    }
    @Override
    public void run() {
        // An empty address means no endpoint is known for the receiver, so the thread ends without
        // opening a socket.
        if(serverAddress.equals("")){
            Log.d(TAG,"serverAdd not found! may be current user not active");
            return;
        }
        Socket socket = null;

        try {
            // Connect to the server
            socket = new Socket(serverAddress, serverPort);
            Log.d(TAG, "Connected to server: " + serverAddress + ":"+serverPort);

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            writer = new BufferedWriter(new OutputStreamWriter(outputStream));

            // Both buffers are requested at 1 MiB (1048576 bytes); the operating system may round
            // or cap these sizes.
            socket.setReceiveBufferSize(1048576);
            socket.setSendBufferSize(1048576);

            // The client speaks first: INIT carries this device's key and a fresh random
            // challenge, and nothing arrives until the server answers it.
            chat3NotifierSenders.sender_CHAT3N_INIT(writer);
            String chat3NText = null;
            int stopSignal = 0;
            // readLine runs before stopSignal is tested, so after a stop message the loop still
            // waits for one more line or the end of the stream before it leaves.
            while (((chat3NText = reader.readLine()) != null && stopSignal==0)) {
                Log.d(TAG, "Received from server: " + chat3NText);
                // Lines without the CHAT3N_ prefix are logged and skipped.
                if(chat3NText.startsWith("CHAT3N_")){
                    Log.d(TAG,"res:"+chat3NText);
                    stopSignal = chat3NRouter(chat3NText);
                }
            }
            // Close the socket
            socket.close();
        } catch (IOException e) {
            // A failed connect leaves socket null so nothing is closed; a failure after connecting
            // closes the open socket quietly.
            e.printStackTrace();
            if (socket != null) try { socket.close(); } catch (IOException ignored) { }
        }
        // isClosed is true after either close path, so this logs whenever a connection was made.
        if (socket != null && socket.isClosed()) {
            Log.d(TAG, "socketcli being removed from cli_created! " + socket.getInetAddress().getHostAddress());
        }
    }


    // chat3NRouter handles all messages received from the server; returns -1 once the connection should stop
    private int chat3NRouter(String msg){
        if(chat3NotifierHandlers==null) {
            chat3NotifierHandlers = new Chat3NotifierHandlers(context);
        }
        Log.d(TAG,"in Chat3NRouter: "+msg);
        // The colon after each name keeps prefixes apart, e.g. "CHAT3N_AUTH_REQ:" does not start
        // with "CHAT3N_AUTH:", so branch order does not change which handler runs.
        if(msg.startsWith("CHAT3N_INIT:")){
            chat3NotifierHandlers.handle_CHAT3N_INIT(writer,msg.substring("CHAT3N_INIT:".length()));
        }else if(msg.startsWith("CHAT3N_AUTH_REQ:")){
            chat3NotifierHandlers.handle_CHAT3N_AUTH_REQ(writer,msg.substring("CHAT3N_AUTH_REQ:".length()),serverAddress);
        }else if(msg.startsWith("CHAT3N_AUTH:")){
            chat3NotifierHandlers.handle_CHAT3N_AUTH(writer,msg.substring("CHAT3N_AUTH:".length()),serverAddress);
        }else if(msg.startsWith("CHAT3N_AUTH_RES:")){
            chat3NotifierHandlers.handle_CHAT3N_AUTH_RES(writer,msg.substring("CHAT3N_AUTH_RES:".length()));
        }else if (msg.startsWith("CHAT3N_NOTIFY:")) {
            chat3NotifierHandlers.handle_CHAT3N_NOTIFY(writer, msg.substring("CHAT3N_NOTIFY:".length()),serverAddress);
        } else if (msg.startsWith("CHAT3N_STOP:")) {
            chat3NotifierHandlers.handle_CHAT3N_STOP(writer, msg.substring("CHAT3N_STOP:".length()));
            // Returning -1 tells run's loop to stop once the STOP_ACK reply has been written.
            return -1;
        }else if (msg.startsWith("CHAT3N_STOP_ACK:")) {
            chat3NotifierHandlers.handle_CHAT3N_STOP_ACK(writer, msg.substring("CHAT3N_STOP_ACK:".length()));
            return -1;
        } else{
            // Unknown CHAT3N_ messages get no reply and leave stopSignal at 0.
            Log.e(TAG,"chat handler day dreaming");
        }
        return 0;
    }
}
