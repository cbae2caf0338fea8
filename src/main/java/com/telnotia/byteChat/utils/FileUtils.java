/*
 * Copies a Uri's content into a folder under the app's internal files directory by passing the
 * absolute folder path to IFH.saveFileFromUriToStorage and returning its result.
 */
package com.telnotia.byteChat.utils;

import android.content.Context;
import android.net.Uri;

import com.telnotia.byteChat.file.IFH;

import java.io.File;

public class FileUtils {

    /** Copies the Uri's content to dirName/fileName in internal storage. */
    public static boolean saveFileFromUriToInternalStorage(Context context, Uri uri, String dirName, String fileName) {
        return IFH.saveFileFromUriToStorage(context, uri, new File(context.getFilesDir(), dirName).getAbsolutePath(), fileName);
    }
}
