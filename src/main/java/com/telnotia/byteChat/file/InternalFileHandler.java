/*
 * Resolves names against the files directory from the Context and does plain java.io and java.nio
 * work there. Call createRequiredSubDirectory before writing into the DIR_ folders, although the
 * write, copy and move methods also make missing parents. Failures are logged through Log and
 * returned as false or "" rather than thrown.
 */
package com.telnotia.byteChat.file;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Files in the app's internal storage, in one sub directory per purpose (the DIR_ names).
 * Methods taking (dir, name) work below internalStorageDir; the others take full paths.
 */
public class InternalFileHandler {
    private static final String TAG = "InternalFileHandler";

    public static final String DIR_PROFILE = "profile";
    public static final String DIR_CHANNEL = "channel";
    public static final String DIR_CHAT_TEMP = "chatTemp";
    public static final String DIR_SEND_TEMP = "sendTemp";
    public static final String DIR_DOWNLOAD_TEMP = "downloadTemp";
    public static final String DIR_OTHERS = "others";
    public static final String DIR_THUMBNAIL = "thumbnail";
    private static final String[] REQUIRED_DIRS = {DIR_PROFILE, DIR_CHANNEL, DIR_CHAT_TEMP,
            DIR_SEND_TEMP, DIR_DOWNLOAD_TEMP, DIR_OTHERS, DIR_THUMBNAIL};

    public File internalStorageDir;

    public InternalFileHandler(Context context) {
        internalStorageDir = context.getFilesDir();
    }

    public File getInternalDir() {
        return internalStorageDir;
    }

    public String getInternalDirPath() {
        return internalStorageDir.getAbsolutePath();
    }

    public String getPath(File file) {
        return file.getAbsolutePath();
    }

    public String getFullPath(String dir, String name) {
        return new File(new File(internalStorageDir, dir), name).getAbsolutePath();
    }

    public void createRequiredSubDirectory() {
        // Passing "" as the parent places each folder directly in the files directory.
        for (String dir : REQUIRED_DIRS) createSubdirectoryInInternalStorage("", dir);
    }

    public boolean createSubdirectoryInInternalStorage(String parent, String name) {
        File dir = new File(new File(internalStorageDir, parent), name);
        // The result is true when the folder already exists or was made, and false when a plain
        // file has that name or mkdirs fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    public boolean isExists(String dir, String name) {
        // Also true when a folder has that name.
        return new File(getFullPath(dir, name)).exists();
    }

    public long getFileSize(String dir, String name) {
        // File.length gives 0 for a missing file, so 0 cannot tell an empty file from an absent
        // one.
        return new File(getFullPath(dir, name)).length();
    }

    public boolean writeToFile(String dir, String name, String content) {
        File file = new File(getFullPath(dir, name));
        file.getParentFile().mkdirs();
        // FileOutputStream truncates, so existing content is replaced rather than appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write failed " + file + ": " + e.getMessage());
            return false;
        }
    }

    /** The whole file as text, or "" when it cannot be read. */
    public String readFromTextFile(String dir, String name) {
        try {
            return new String(Files.readAllBytes(new File(getFullPath(dir, name)).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read failed " + dir + "/" + name + ": " + e.getMessage());
            // Returning "" on error makes an unreadable file look the same as an empty one.
            return "";
        }
    }

    public boolean copyFile(String srcPath, String destPath) {
        File dest = new File(destPath);
        // Both paths are taken as given, so either end may lie outside internal storage.
        dest.getParentFile().mkdirs();
        try {
            Files.copy(new File(srcPath).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy failed " + srcPath + " -> " + destPath + ": " + e.getMessage());
            return false;
        }
    }

    /** Moves srcDir/name to destDir/name; a rename where it can, else a copy and delete. */
    public boolean moveFile(String srcDir, String destDir, String name) {
        File src = new File(srcDir, name);
        File dest = new File(destDir, name);
        dest.getParentFile().mkdirs();
        // renameTo fails across mount points, and then the file is copied and the source deleted;
        // if the copy works but the delete does not, the result is false and the file exists in
        // both places.
        if (src.renameTo(dest)) return true;
        return copyFile(src.getAbsolutePath(), dest.getAbsolutePath()) && src.delete();
    }

    public boolean moveFolder(String srcPath, String destPath) {
        // This is only a rename with no copy fallback, so a move across mount points returns
        // false.
        return new File(srcPath).renameTo(new File(destPath));
    }

    public boolean deleteFile(String fullPath) {
        return new File(fullPath).delete();
    }

    public boolean deleteFile(String dir, String name) {
        return new File(getFullPath(dir, name)).delete();
    }

    /** Deletes the folder with everything in it. */
    public boolean deleteFolder(String path) {
        // For a plain file, listFiles gives null and only the file itself is deleted.
        File folder = new File(path);
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete refuses a non-empty folder; their results
                // are ignored, and the final delete returns false if anything stayed behind.
                if (child.isDirectory()) deleteFolder(child.getAbsolutePath());
                else child.delete();
            }
        }
        return folder.delete();
    }

    /** Names (or, with fullPath, absolute paths) of the entries directly in dir. */
    public ArrayList<String> getAllFiles(String dir, boolean fullPath) {
        ArrayList<String> list = new ArrayList<>();
        // dir is relative to the files directory, only direct entries are listed in the order
        // listFiles gives, and a missing folder gives an empty list.
        File[] files = new File(internalStorageDir, dir).listFiles();
        if (files != null) {
            for (File f : files) list.add(fullPath ? f.getAbsolutePath() : f.getName());
        }
        return list;
    }

    public void printInternalDirectoryTree() {
        printTree(internalStorageDir, "");
    }

    private void printTree(File dir, String indent) {
        // Each level indents two more spaces; folders end in "/", and files show their size in
        // bytes.
        Log.d(TAG, indent + dir.getName() + (dir.isDirectory() ? "/" : " (" + dir.length() + ")"));
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) printTree(child, indent + "  ");
    }
}
