/*
 * Checks in the background whether something accepts TCP connections at a given host and port. It
 * reports the result to a listener through onPostExecute, which AsyncTask runs on the UI thread.
 */
package com.telnotia.byteChat.clients;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PingLocalTask extends AsyncTask<String, Void, Boolean> {
    private final int port;
    private final OnCheckServerListener listener;

    public PingLocalTask(int port, OnCheckServerListener listener) {
        this.port = port;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The host must be the first execute argument; calling execute with no arguments makes
        // params[0] throw.
        String ip = params[0];
        return isServerRunning(ip, port);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onServerChecked(result);
    }

    private boolean isServerRunning(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 1000); // Set timeout to 1000 milliseconds (1 second)
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public interface OnCheckServerListener {
        void onServerChecked(boolean isRunning);
    }
}
