/*
 * Wraps Android's Environment lookup for the shared Pictures folder; the returned File may not
 * exist yet.
 */
package com.telnotia.byteChat.file;

import android.os.Environment;

import java.io.File;

public class ExternalFileHandler {

    /** The shared Pictures folder, where bundles and test files are copied for the user to see. */
    public static File getPictureDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
}
