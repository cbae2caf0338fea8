/*
 * Zips a folder tree into one archive and extracts an archive into a folder, using java.util.zip
 * streams. zipFiles walks the tree through the recursive addToZip and names each entry by its path
 * below the folder's parent. unzip writes each entry under the target folder. Both log failures
 * and return false instead of throwing.
 */
package com.telnotia.byteChat.utils;

import com.telnotia.byteChat.Log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    private static final String TAG = "ZipUtil";

    /** Zips the folder with its name as the first path part: unzipping gives back <folder>/... */
    public static boolean zipFiles(String folderPath, String zipPath) {
        File folder = new File(folderPath);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            addToZip(zip, folder, folder.getName());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "zip failed: " + e.getMessage());
            return false;
        }
    }

    private static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be read, and that folder is then left
            // out without an error; empty folders get no entry at all.
            if (children == null) return;
            // A folder logs holding a.txt and sub/b.txt yields the entries logs/a.txt and
            // logs/sub/b.txt.
            for (File child : children) addToZip(zip, child, entryName + "/" + child.getName());
            return;
        }
        zip.putNextEntry(new ZipEntry(entryName));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }

    public static boolean unzip(String zipPath, String destDir) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here because zipFiles writes no folder entries.
                out.getParentFile().mkdirs();
                // An existing file at the same path is overwritten.
                Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip failed: " + e.getMessage());
            return false;
        }
    }
}
