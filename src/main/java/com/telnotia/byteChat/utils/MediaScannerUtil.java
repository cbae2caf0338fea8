/*
 * Makes a newly written file known to the device's media index in two ways. It asks
 * MediaScannerConnection to scan the path, which logs the path when the scan completes, and it
 * also broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI for the same path.
 * notifyNewMediaFile triggers both, scan first.
 */
package com.telnotia.byteChat.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.telnotia.byteChat.Log.Log;

import java.io.File;

public class MediaScannerUtil {
    private static final String TAG = "MediaScannerUtil";

    private static void scanFile(Context context, String filePath) {
        // Passing null for the MIME types lets the scanner work out the type from the file itself.
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, (path, uri) -> Log.d(TAG, "Scanned " + path + ":"));
    }

    private static void notifyMediaStore(Context context, String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filePath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static void notifyNewMediaFile(Context context, String filePath) {
        scanFile(context, filePath);
        notifyMediaStore(context, filePath);
    }
}
