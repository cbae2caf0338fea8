/*
 * Static helpers for picked content: names go through FileTypeUtil, and Uris are read through the
 * app's ContentResolver.
 */
package com.telnotia.byteChat.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.telnotia.byteChat.Log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers for picked content (Uris) and file names. */
public class IFH {
    private static final String TAG = "IFH";

    public static String getFileExtension(String fileName) {
        return FileTypeUtil.filenameToExt(fileName);
    }

    public static String filenameToFileType(String fileName) {
        return FileTypeUtil.extensionToType(FileTypeUtil.filenameToExt(fileName));
    }

    /** The display name the provider gives, else the Uri's last path part. */
    public static String getFileNameFromUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The cursor may be null or empty, or the name column null; each case falls through to
            // the Uri's path.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception e) {
            Log.d(TAG, "no display name for " + uri);
        }
        // getLastPathSegment can itself return null when the Uri has no path.
        return uri.getLastPathSegment();
    }

    /** Copies the content behind the Uri to dirPath/fileName. */
    public static boolean saveFileFromUriToStorage(Context context, Uri uri, String dirPath, String fileName) {
        File dest = new File(dirPath, fileName);
        // Missing parent folders are made first so the copy has somewhere to land.
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // REPLACE_EXISTING overwrites a file already at the destination.
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "could not save " + uri + ": " + e.getMessage());
            return false;
        }
    }
}
