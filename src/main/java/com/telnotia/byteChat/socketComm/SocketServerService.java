/*
 * Runs a TCP listener on a background thread for as long as the Android service lives. onCreate
 * resets the shared connected_clients LRU, opens the ConnCliDBShim and starts the thread. The
 * thread binds OLConstants.PORT_NUMBER, publishes the bound address in serverAddress, then loops
 * on accept() and hands each non-local peer to its own ClientHandler thread. onDestroy interrupts
 * the thread and closes the socket, and it is the close that releases a thread blocked in
 * accept().
 */
package com.telnotia.byteChat.socketComm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.db.connCliDB.ConnCliDBShim;
import com.telnotia.byteChat.utils.IpChecker;
import com.telnotia.byteChat.utils.LRU;
import com.telnotia.byteChat.utils.OLConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;

public class SocketServerService extends Service {


    private ServerSocket serverSocket;
    private Thread serverThread;
    Context context;
    String TAG="SockServSer";

    /**
     * Static so other classes can reach the peer list; onCreate replaces it with a fresh LRU each
     * time the service is created, dropping earlier entries.
     */
    public static LRU connected_clients;

    /**
     * Empty until the server thread has bound its socket, so a reader right after onCreate may
     * still see the empty value.
     */
    public static String serverAddress = "";

    private ConnCliDBShim connCliDBShim;

    @Override
    public void onCreate() {
        super.onCreate();
        connected_clients = new LRU(42);
        context = getApplicationContext();
        connCliDBShim = new ConnCliDBShim(context);
        startServer(); // after the fields that the server thread reads
        Log.d(TAG,"server started!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopServer();
        Log.d(TAG,"server destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; the listener itself is started
        // from onCreate, not here.
        return START_STICKY;
    }

    private void startServer() {
        serverThread = new Thread(() -> {
            try {
                // Binding happens on the worker thread, so a failure such as a busy port goes to
                // the catch below and ends the thread without a retry.
                serverSocket = new ServerSocket(OLConstants.PORT_NUMBER);
                serverAddress = serverSocket.getInetAddress().getHostAddress();
                Log.d(TAG,"server_address:" + serverSocket.getInetAddress().getHostAddress());
                // The interrupt flag is only read between connections; accept() blocks and does
                // not notice an interrupt.
                while (!Thread.currentThread().isInterrupted()) {
                    Socket clientSocket = serverSocket.accept();
                    Log.d(TAG,"new incoming connection");
                    String remote_ip = getIPFromSocket(clientSocket);
                    // Connections from an address that IpChecker treats as local are closed at
                    // once instead of getting a handler.
                    if(!IpChecker.isLocalIp(remote_ip,context)) {
                        // multiple connections from the same peer are allowed (one handler per connection)
                        // This copy of the peer list is only logged; it does not decide
                        // whether the connection is handled.
                        HashSet<String> peers = new HashSet<>(SocketServerService.connected_clients.getAllConnectedPeerList());
                        Log.d(TAG, peers.toString());
                        ClientHandler clientHandler = new ClientHandler(clientSocket,context);
                        // Handler threads are not tracked here, so stopServer does not stop
                        // connections that are already open.
                        new Thread(clientHandler).start();


                    }else{
                        Log.d(TAG,"ER34 not creating client handler as request from local ip: " + remote_ip);
                        clientSocket.close();
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        serverThread.start();
    }

    private String getIPFromSocket(Socket activeClientSocket) {
        InetAddress clientInetAddress = activeClientSocket.getInetAddress();
        return clientInetAddress.getHostAddress();
    }

    private void stopServer() {
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread = null;
        }
        // Closing the socket makes a blocked accept() throw, which leaves the loop and ends the
        // server thread.
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
