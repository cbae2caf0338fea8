/*
 * Sends one HTTP POST with a UTF-8 JSON body on a background thread and hands the reply text back
 * on the main thread. execute must get the URL first and the JSON text second. doInBackground
 * turns them into a request and returns the body, or null on any non-200 code or exception.
 * onPostExecute forwards only a non-null result to the JsonCallback given at construction.
 */
package com.telnotia.byteChat.online;

import android.os.AsyncTask;

import com.telnotia.byteChat.Log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body to a URL off the main thread: execute(url, json). The reply body reaches the
 * callback on the main thread; nothing does when the request fails.
 */
public class JsonTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "JsonTask";
    private final JsonCallback callback;

    public interface JsonCallback {
        void onJsonResponse(String response);
    }

    public JsonTask(JsonCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            // Waits at most 10 s to connect and 20 s for each read; a timeout ends in the catch
            // below, and so no callback is made.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is encoded as UTF-8 to match the charset named in the Content-Type
                // header.
                out.write(params[1].getBytes(StandardCharsets.UTF_8));
            }
            // Reading the code sends the request; only 200 counts, so even 201 or 204 returns
            // null.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + code + " from " + params[0]);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "request to " + params[0] + " failed: " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the early returns, so each task frees its connection.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (response != null) callback.onJsonResponse(response);
    }
}
