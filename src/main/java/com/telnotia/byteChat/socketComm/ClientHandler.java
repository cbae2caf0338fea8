/*
 * Serves one inbound peer connection on its own thread. The constructor records the peer's address
 * as connected and asks SocketClient to dial back; run then reads newline-terminated commands
 * until the peer closes or ends the session. Each line is dispatched by its prefix: connection
 * setup is answered here with a peer list, while CHAT3N and CHAT3P lines go to notifier and puller
 * handler objects that are created on first use and reply through the shared writer. The socket is
 * closed when the loop ends, and close releases broadcast receivers when any were set up.
 */
package com.telnotia.byteChat.socketComm;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.chat3.Chat3NotifierClient;
import com.telnotia.byteChat.chat.chat3.Chat3NotifierHandlers;
import com.telnotia.byteChat.chat.chat3.Chat3PullerHandlers;
import com.telnotia.byteChat.db.connCliDB.ConnCliDBShim;
import com.telnotia.byteChat.db.fileSemaphoreDB.FileSemaphoreDBShim;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.LocalBroadcast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ClientHandler implements Runnable, AutoCloseable {
    String TAG = "ClientHandler";

    private final Socket clientSocket;


    InputStream inputStream ;
    OutputStream outputStream;
    BufferedWriter writer;


    String cli_ip = "";
    String cli_pubk = "";

    /**
     * Starts as "BUSY" and is set to "FREE" only when the peer sends END_CONN:.
     */
    String STATE = "BUSY";


    Context context;
    InternalFileHandler ifh;
    Profile profile;

    Chat3NotifierHandlers chat3NotifierHandlers = null;
    Chat3PullerHandlers chat3PullerHandlers = null;


    LocalBroadcast localBroadcast;
    BroadcastReceiver broadcastReceiverMsg;
    BroadcastReceiver broadcastReceiverIsOnline;

    private final FileSemaphoreDBShim fileSemaphoreDBShim;
    ConnCliDBShim connCliDBShim;

    /**
     * The peer is added to connected_clients before any line is read. Dialling back to the same
     * address also starts here, on its own thread, so both directions are set up while the
     * constructor runs.
     */
    public ClientHandler(Socket clientSocket, Context context) {
        this.clientSocket = clientSocket;
        this.cli_ip = getIPFromSocket(clientSocket);
        Log.d(TAG, "cli_ip:"+cli_ip);

        SocketServerService.connected_clients.insert(cli_ip);

        SocketClient.createNewSocketClient(cli_ip,context);
        //createNewSocketClient itself will check if the current socketClient has created yet !!

        this.context = context;

        ifh = new InternalFileHandler(context);

        profile = new Profile(context);

        fileSemaphoreDBShim = new FileSemaphoreDBShim(context);

        connCliDBShim = new ConnCliDBShim(context);
    }

    @Override
    public void close() throws Exception {
        // the receivers are only made through localBroadcast: without it there is nothing to release
        if (localBroadcast == null) return;
        localBroadcast.unregisterLocalBroadcast(broadcastReceiverMsg);
        localBroadcast.unregisterLocalBroadcast(broadcastReceiverIsOnline);
    }

    @Override
    public void run() {
        try   {

            inputStream = clientSocket.getInputStream();
            outputStream = clientSocket.getOutputStream();

            // The reader and writer use the platform default charset. writer is kept in a field
            // because the router methods pass it on to the handlers.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            writer = new BufferedWriter(new OutputStreamWriter(outputStream));

            clientSocket.setReceiveBufferSize(1024*1024);
            clientSocket.setSendBufferSize(1024*1024);

            String clientInput;
            Log.d(TAG,"cli_handler created");

            boolean flag = false;

            // readLine returns null once the peer closes its side, and that ends the loop
            // normally. Each command is one line, and its payload is everything after the prefix.
            while ((clientInput = reader.readLine()) != null ) { //blocking

                if(flag){
                    break; // condition for disconnection
                }

                Log.d(TAG,"Received from client: " + clientInput);

                if (clientInput.startsWith("TEXT:")) {

                    String text =  clientInput.substring(5);
                    Log.d(TAG,"received text "+text);

                }
                else if(clientInput.startsWith("CONN_CLI_REQ:")){
                    Log.d(TAG,"CONN_CLI_REQ received");
                    // 13 is the length of "CONN_CLI_REQ:", so the rest of the line is the peer's
                    // public key. It is stored against the peer's IP and also kept in cli_pubk.
                    String userID = clientInput.substring(13);
                    cli_pubk = userID;
                    connCliDBShim.updatePubk(cli_ip,userID);

                    // SocketClient.handleConnCLI splits this reply on commas and dials each LAN
                    // address in it.
                    String peers = SocketServerService.connected_clients.getAllConnectedPeers(cli_ip);
                    sendText(writer, "CONN_CLI:"+peers);

                    Log.d(TAG,"CONN_CLI_REQ served");

                    // This comparison only logs whether the peer uses this device's own key; both
                    // paths continue the same way.
                    if(userID.equals(profile.getPubKfromStorageB64x())){
                        Log.d(TAG,"same userID as this device");
                    }
                    else{
                        Log.d(TAG,"different userID than this device");
                    }

                }else if(clientInput.startsWith("END_CONN:")){
                    Log.d(TAG,"END_CONN received");
                    STATE = "FREE";
                    break; //disconnect forever
                }

                else if(clientInput.startsWith("CHAT3N")){
                    // A STOP or STOP_ACK makes chat3NRouter return -1 and ends the session; other
                    // CHAT3N lines keep it open.
                    int res = chat3NRouter(clientInput);
                    // res same as flag
                    if(res==-1){
                        flag = true;
                        break; // a stop is answered at once; no further line is awaited
                    }
                }
                else if(clientInput.startsWith("CHAT3P")){
                    // Puller commands never end the loop from here, not even the FS stop commands.
                    chat3PRouter(clientInput);
                }

                else{
                    Log.d(TAG,"received invalid data");
                }

            }


            // final code
            clientSocket.close();
            Log.d(TAG, "Client disconnected: " + cli_ip+"   "+clientSocket.getInetAddress().getHostAddress());


        } catch (IOException e) {
            e.printStackTrace();
            // On a read or write error the socket is still closed, and a second failure while
            // closing is ignored.
            try { clientSocket.close(); } catch (IOException ignored) { }
        }

    }

    // returns -1 when the peer asked to stop, 0 otherwise
    private int chat3NRouter(String clientInput){
        // The notifier handlers are created on the first CHAT3N line and reused for the rest of
        // this connection.
        if(chat3NotifierHandlers==null){
            chat3NotifierHandlers = new Chat3NotifierHandlers(context);
        }


        Log.d(TAG,"in Chat3NRouter: "+clientInput);

        // Each substring offset equals the length of the matched prefix including its colon; for
        // example, "CHAT3N_AUTH_REQ:" is 16 characters. Prefixes that share a start, such as
        // CHAT3N_AUTH: and CHAT3N_AUTH_REQ:, differ at the colon, so the order of these tests does
        // not matter.
        if(clientInput.startsWith("CHAT3N_INIT:")){

            chat3NotifierHandlers.handle_CHAT3N_INIT(writer,clientInput.substring(12));


        }
        else if(clientInput.startsWith("CHAT3N_AUTH_REQ:")){
            chat3NotifierHandlers.handle_CHAT3N_AUTH_REQ(writer,clientInput.substring(16),cli_ip);

        }
        else if(clientInput.startsWith("CHAT3N_AUTH:")){
            chat3NotifierHandlers.handle_CHAT3N_AUTH(writer,clientInput.substring(12),cli_ip);

        }
        else if(clientInput.startsWith("CHAT3N_AUTH_RES:")){
            chat3NotifierHandlers.handle_CHAT3N_AUTH_RES(writer,clientInput.substring(16));

        }
        else if(clientInput.startsWith("CHAT3N_NOTIFY:")){
            chat3NotifierHandlers.handle_CHAT3N_NOTIFY(writer,clientInput.substring(14),cli_ip);

        }
        else if(clientInput.startsWith("CHAT3N_STOP:")){
            // The handler runs before -1 is returned, so anything it writes goes out before run
            // closes the socket.
            chat3NotifierHandlers.handle_CHAT3N_STOP(writer,clientInput.substring(12));
            return -1;
        }
        else if(clientInput.startsWith("CHAT3N_STOP_ACK:")){
            chat3NotifierHandlers.handle_CHAT3N_STOP_ACK(writer,clientInput.substring(16));
            return -1;
        }
        else {
            Log.e(TAG,"chat handler day dreaming");
        }

        return 0;

    }

    /**
     * Uses the same lazy creation and prefix-length slicing as chat3NRouter. The FS_SYNC and
     * FS_SYNC_SEND handlers receive the raw socket input or output stream rather than the line
     * reader or the buffered writer.
     */
    private void chat3PRouter(String clientInput){
        if(chat3PullerHandlers==null){
            chat3PullerHandlers = new Chat3PullerHandlers(context);
        }

        Log.d(TAG,"in ChatFsRouter: "+clientInput);


        if(clientInput.startsWith("CHAT3P_INIT:")){

            chat3PullerHandlers.handle_CHAT3P_INIT(writer,clientInput.substring(12));


        }
        else if(clientInput.startsWith("CHAT3P_AUTH_REQ:")){
            chat3PullerHandlers.handle_CHAT3P_AUTH_REQ(writer,clientInput.substring(16),cli_ip);

        }
        else if(clientInput.startsWith("CHAT3P_AUTH:")){
            chat3PullerHandlers.handle_CHAT3P_AUTH(writer,clientInput.substring(12),cli_ip);

        }
        else if(clientInput.startsWith("CHAT3P_AUTH_RES:")){
            chat3PullerHandlers.handle_CHAT3P_AUTH_RES(writer,clientInput.substring(16));

        }

        else if(clientInput.startsWith("CHAT3P_LAST_SYNC:")){
            chat3PullerHandlers.handle_CHAT3P_LAST_SYNC(writer,clientInput.substring(17));

        }
        else if(clientInput.startsWith("CHAT3P_FS_SYNC:")){
            chat3PullerHandlers.handle_CHAT3P_FS_SYNC(writer,inputStream,clientInput.substring(15));

        }
        else if(clientInput.startsWith("CHAT3P_FS_SYNC_SEND:")){
            chat3PullerHandlers.handle_CHAT3P_FS_SYNC_SEND(outputStream,clientInput.substring(20));

        }
        else if(clientInput.startsWith("CHAT3P_FS_FILE_RECEIVED:")){
            // FILE_RECEIVED and the two FS stop commands are given no writer or stream, so their
            // handlers cannot reply on this connection.
            chat3PullerHandlers.handle_CHAT3P_FS_FILE_RECEIVED(clientInput.substring(24));

        }
        else if(clientInput.startsWith("CHAT3P_FS_STOP:")){
            chat3PullerHandlers.handle_CHAT3P_FS_STOP(clientInput.substring(15));

        }
        else if(clientInput.startsWith("CHAT3P_FS_STOP_ACK:")){
            chat3PullerHandlers.handle_CHAT3P_FS_STOP_ACK(clientInput.substring(19));

        }
        else {
            Log.e(TAG,"chat handler day dreaming");
        }

    }

    /**
     * Starts a Chat3NotifierClient toward the given address on a new single-thread executor,
     * passing empty strings for its other three text arguments. Any exception from submitting the
     * task is only logged.
     */
    private void initiateChatClient(String cli_ip){
        try {

            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                //Background work
                Chat3NotifierClient client = new Chat3NotifierClient(context,"",cli_ip,"","");

                client.run();
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each message is sent as one line ending in \n and is flushed at once. Empty text is skipped,
     * and a write error is only logged, so callers cannot tell that it failed.
     */
    private void sendText(BufferedWriter writer, String text){
        if (!text.isEmpty()) {
            try {
                writer.write(text + "\n"); // Send text
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns the remote peer's address as text; this is the key used for it in connected_clients
     * and in ConnCliDBShim.
     */
    private String getIPFromSocket(Socket socket){
        String client_ip = socket.getInetAddress().getHostAddress();
        Log.d(TAG,"client socket"+client_ip);
        return client_ip;
    }


}
