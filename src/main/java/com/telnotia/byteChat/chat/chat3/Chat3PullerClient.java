/*
 * Same connection pattern as Chat3NotifierClient but for CHAT3P messages: it connects to the peer,
 * sends CHAT3P_INIT through Chat3PullerSenders, and routes each CHAT3P_ line by prefix to one
 * lazily created Chat3PullerHandlers instance. There is no stop signal here: the loop runs until
 * the server closes the stream or an IOException is thrown, so STOP and STOP_ACK are only passed
 * to their handlers. The raw socket streams are kept in fields beside the line reader and writer,
 * and the two file-sync handlers get those raw streams. Chat3NotifierHandlers starts instances on
 * a new thread after a notify exchange.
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

public class Chat3PullerClient implements Runnable {
    static String TAG = "Chat3PullerClient";

    private final int serverPort = OLConstants.PORT_NUMBER;
    private final String receiverPubk;
    private final String myPubK;

    private String serverAddress = "";
    private String fileToSend = "";
    private String fileDir ="";
    private long fileSize = 0;

    Context context;
    /**
     * Created on the first routed line and reused, so any state the handlers keep lasts for the
     * whole connection.
     */
    Chat3PullerHandlers chat3PullerHandlers = null;

    /**
     * Set in run; the line reader and writer wrap these same streams, and chat3PRouter hands them
     * to the file-sync handlers.
     */
    InputStream inputStream;
    OutputStream outputStream;

    BufferedWriter writer;

    File internalStorageDir;
    Profile profile;
    InternalFileHandler ifh;
    NotificationHelper notificationHelper;
    Chat3PullerSenders chat3PullerSenders;

    String currChannelName = "";
    String currChannelID = "";
    String currChannelDesc = "";
    String currPostDesc = "";


    public Chat3PullerClient(Context context, String receiverPubK, String serverAddr, String fileToSend, String fileDir) {
        Log.d(TAG, "New Chat3 puller client created!"+ receiverPubK);
        this.serverAddress = serverAddr;
        this.receiverPubk = receiverPubK;
        this.fileToSend = fileToSend;
        this.fileDir =fileDir;
        this.context = context;
        this.ifh = new InternalFileHandler(context);
        this.internalStorageDir = this.ifh.getInternalDir();
        this.notificationHelper = new NotificationHelper(context);
        this.profile = new Profile(context);
        this.chat3PullerSenders = new Chat3PullerSenders(context);

        this.myPubK = CryptoUtils.byteArrayToBase64x(profile.getPublicFromStorage());
        // Size of fileToSend in the chat temp directory, used only in the log line below.
        fileSize= this.ifh.getFileSize(ifh.DIR_CHAT_TEMP,fileToSend);
        Log.d(TAG,"serverAdd:"+serverAddress+":"+serverPort+" "+fileToSend+":"+fileSize+"B");
    }
    @Override
    public void run() {
        // Without an address no socket is opened and the thread ends at once.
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

            chat3PullerSenders.sender_CHAT3P_INIT(writer);
            String chatFsText = null;
            // Ends only when readLine returns null, meaning the server closed its side, or when a
            // read throws.
            while ((chatFsText = reader.readLine()) != null) {
                Log.d(TAG, "Received from server: " + chatFsText);
                // Lines without the CHAT3P_ prefix are logged and dropped.
                if(chatFsText.startsWith("CHAT3P_")){
                    Log.d(TAG,"res:"+chatFsText);
                    chat3PRouter(chatFsText);
                }
            }
            // Close the socket
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed connect leaves socket null so nothing is closed; a failure after connecting
            // closes the open socket quietly.
            if (socket != null) try { socket.close(); } catch (IOException ignored) { }
        }
        // isClosed is true after either close path, so this logs whenever a connection was made.
        if (socket != null && socket.isClosed()) {
            Log.d(TAG, "socketcli being removed from cli_created! " + socket.getInetAddress().getHostAddress());
        }
    }


    // chat3PRouter handles all messages received from the server
    private void chat3PRouter(String msg){
        if(chat3PullerHandlers==null) {
            chat3PullerHandlers = new Chat3PullerHandlers(context);
        }
        Log.d(TAG,"in ChatFsRouter: "+msg);
        // The colon after each name keeps prefixes apart, e.g. "CHAT3P_FS_STOP_ACK:" does not
        // start with "CHAT3P_FS_STOP:", so branch order does not change which handler runs.
        if(msg.startsWith("CHAT3P_INIT:")){
            //initiate authentication
            chat3PullerHandlers.handle_CHAT3P_INIT(writer,msg.substring("CHAT3P_INIT:".length()));
        }else if(msg.startsWith("CHAT3P_AUTH_REQ:")){
            chat3PullerHandlers.handle_CHAT3P_AUTH_REQ(writer,msg.substring("CHAT3P_AUTH_REQ:".length()),serverAddress);
        }else if(msg.startsWith("CHAT3P_AUTH:")){
            chat3PullerHandlers.handle_CHAT3P_AUTH(writer,msg.substring("CHAT3P_AUTH:".length()),serverAddress);
        }else if(msg.startsWith("CHAT3P_AUTH_RES:")){
            chat3PullerHandlers.handle_CHAT3P_AUTH_RES(writer,msg.substring("CHAT3P_AUTH_RES:".length()));
        }else if (msg.startsWith("CHAT3P_LAST_SYNC:")) {
            chat3PullerHandlers.handle_CHAT3P_LAST_SYNC(writer, msg.substring("CHAT3P_LAST_SYNC:".length()));
        } else if (msg.startsWith("CHAT3P_FS_SYNC:")) {
            // FS_SYNC gets the raw input stream as well as the writer, and FS_SYNC_SEND gets the
            // raw output stream instead of the writer; both are the streams the line reader and
            // writer wrap.
            chat3PullerHandlers.handle_CHAT3P_FS_SYNC(writer, inputStream, msg.substring("CHAT3P_FS_SYNC:".length()));
        } else if (msg.startsWith("CHAT3P_FS_SYNC_SEND:")) {
            chat3PullerHandlers.handle_CHAT3P_FS_SYNC_SEND(outputStream, msg.substring("CHAT3P_FS_SYNC_SEND:".length()));
        } else if (msg.startsWith("CHAT3P_FS_FILE_RECEIVED:")) {
            chat3PullerHandlers.handle_CHAT3P_FS_FILE_RECEIVED(msg.substring("CHAT3P_FS_FILE_RECEIVED:".length()));
        } else if (msg.startsWith("CHAT3P_FS_STOP:")) {
            chat3PullerHandlers.handle_CHAT3P_FS_STOP(msg.substring("CHAT3P_FS_STOP:".length()));
        } else if (msg.startsWith("CHAT3P_FS_STOP_ACK:")) {
            chat3PullerHandlers.handle_CHAT3P_FS_STOP_ACK(msg.substring("CHAT3P_FS_STOP_ACK:".length()));
        } else{
            // Unknown CHAT3P_ lines are only logged; the connection stays open.
            Log.e(TAG,"chat handler day dreaming");
        }
    }

}
