/*
 * Runs an outgoing connection to one peer on its own thread. It announces this device with its
 * public key, waits for a CONN_CLI: list of that peer's other peers, and dials each LAN address in
 * the list the same way, so connections spread across the local network. createNewSocketClient is
 * the entry point for starting a client and consults ConnCliDBShim, so an address is only dialled
 * when the store allows it. When the connection fails or closes, run records the disconnect so the
 * address can be dialled again.
 */
package com.telnotia.byteChat.socketComm;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.db.connCliDB.ConnCliDBShim;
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
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketClient implements Runnable {

    static String TAG = "SockCli";

    Context context;
    InternalFileHandler ifh;
    File internalStorageDir;
    NotificationHelper notificationHelper;
    Profile profile;

    private final String serverAddress;
    private final int serverPort;
    /**
     * Connection type under which these clients are recorded in ConnCliDBShim, passed to every
     * status call.
     */
    private static final String CLI_TYPE = "SocketClient";

    private final String pubK;
    BufferedWriter writer;

    ConnCliDBShim connCliDBShim;



    public SocketClient(String address, int port, Context context) {
        Log.d(TAG,"New Socket client created!"+address +" :"+port);

        this.serverAddress = address;
        this.serverPort = port;
        this.context=context;


        ifh = new InternalFileHandler(context);
        internalStorageDir = ifh.getInternalDir();

        notificationHelper = new NotificationHelper(context);

        profile = new Profile(context);


        // The key is read once, here, and is sent in this client's CONN_CLI_REQ line.
        pubK = profile.getPubKfromStorageB64x();

        connCliDBShim = new ConnCliDBShim(context);



    }

    @Override
    public void run() {
        Socket socket = null;

        try {
            // Connecting blocks. A refused connection throws IOException and leaves socket null,
            // which the check after the try block also treats as disconnected.
            socket = new Socket(serverAddress, serverPort);
            Log.d(TAG,"Connected to server: " + serverAddress + ":" + serverPort);



            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            writer = new BufferedWriter(new OutputStreamWriter(outputStream));

            socket.setReceiveBufferSize(1024*1024);
            socket.setSendBufferSize(1024*1024);


            sendText(writer,"TEXT: init_comm_4m_cli");
            // The server's ClientHandler stores this key for the connection and answers with
            // CONN_CLI: followed by its peer list; the TEXT line before it is only logged there.
            sendText(writer,"CONN_CLI_REQ:" + pubK);

            String serverInput;
            while ((serverInput = reader.readLine()) != null) {
                // Handle communication with the server (receive data from the server)
                Log.d(TAG,"Received from server: " + serverInput);

                if(serverInput.startsWith("TEXT:")){
                    String text = serverInput.substring(5);
                    Log.d(TAG,"Text received! "+ text);
                }
                else if(serverInput.startsWith("CONN_CLI:")){
                    String peers = serverInput.substring(9);
                    Log.d(TAG,"CONN_CLI received!"+peers);

                    // connect to each received peer and exchange msg

                    handleConnCLI(peers);
                }
                else{
                    Log.d(TAG,"invalid format!");
                }

            }



            // End code // socket disconnection

            socket.close();

        } catch (IOException e) {
            e.printStackTrace();
            if (socket != null) try { socket.close(); } catch (IOException ignored) { }
        }

        // a refused or broken connection ends here too, so the peer is dialled again later
        if(socket==null || socket.isClosed()){
            Log.d(TAG,"socketcli being removed from cli_created delayed! "+serverAddress);
            connCliDBShim.onClientDisconnected(serverAddress,"",CLI_TYPE);
        }

    }

    private void delyed_socket_removal_from_hashmap(String ip) {

    }



    /**
     * Sends INDEX_REQ: first, then dials every listed address that is site-local (LAN) and not
     * loopback. Names that fail to resolve are logged and skipped. An empty list splits into one
     * empty string, and InetAddress.getByName("") gives the loopback address, so nothing is
     * dialled.
     */
    public void handleConnCLI(String peers){
        sendText(writer,"INDEX_REQ:");

        String[] arr = peers.split(",");

        for(String ip:arr){

            InetAddress address = null;
            try {
                address = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            if (address != null) {

                if( !address.isLoopbackAddress() ){

                    if(address.isSiteLocalAddress()){
                        // Address is a valid site-local address (LAN)
                        Log.d(TAG,"creating new socket client ip:"+ip);
                        createNewSocketClient(ip,context);
                    }
                }
            }

        }
    }

    /**
     * isToConnectNow decides whether to dial. When it allows it, the client thread is started and
     * the address is then recorded as connected under CLI_TYPE, which is the state later calls
     * read.
     */
    public static void createNewSocketClient(String cli_ip,Context context){
        ConnCliDBShim connCliDBShim = new ConnCliDBShim(context);

        String cli_status = connCliDBShim.getStatus(cli_ip,CLI_TYPE);

        boolean flag = connCliDBShim.isToConnectNow(cli_ip,CLI_TYPE);


        Log.d(TAG,"Client status:"+cli_status+" addr:"+cli_ip+" "+flag);

        if(flag){
            SocketClient client = new SocketClient(cli_ip, OLConstants.PORT_NUMBER ,context);
            // Run the client on a separate thread
            Thread clientThread = new Thread(client);
            clientThread.start();

            connCliDBShim.onClientConnected(cli_ip,"",CLI_TYPE);
        }
        else{
            Log.d(TAG,"already a socket client running!");
        }

    }



    // end_conn code

    public void processEndOfConn(){
        // Valid only after run has connected, because writer is assigned there. The server's
        // ClientHandler answers END_CONN: by marking itself FREE and closing, which ends this
        // client's read loop and leads run to record the disconnect.
        sendText(writer,"END_CONN:");
        Log.d(TAG,"END_CONN");
    }



    /**
     * Unlike ClientHandler.sendText, write errors here are dropped without being logged.
     */
    private void sendText(BufferedWriter writer, String text){
        if (!text.isEmpty()) {
            try {
                writer.write(text + "\n"); // Send text
                writer.flush();
            } catch (IOException ignored) {

            }
        }
    }



}
