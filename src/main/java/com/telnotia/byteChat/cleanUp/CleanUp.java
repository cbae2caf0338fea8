/*
 * Deletes leftover entries from three temporary directories, touching storage only after the file
 * database agrees to let each name go. Every method lists one directory, calls
 * deleteFileIfDeletable for each name, and removes the file or folder on disk only when that call
 * returns true, then logs both outcomes. A new FileSemaphoreDBShim is made on each call, while the
 * InternalFileHandler built in the constructor is shared by all three methods.
 */
package com.telnotia.byteChat.cleanUp;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.db.fileSemaphoreDB.FileSemaphoreDBShim;
import com.telnotia.byteChat.file.InternalFileHandler;

import java.util.ArrayList;

//methods to delete old temp files based on signal from the filedb

public class CleanUp {
    private static final String TAG = "CleanUp";
    Context context;
    InternalFileHandler ifh;

    public CleanUp(Context context) {
        this.context = context;
        ifh = new InternalFileHandler(context);
    }

    public void cleanUpSendTemp(){
        FileSemaphoreDBShim fileDB = new FileSemaphoreDBShim(context);
        ArrayList<String> fileList = ifh.getAllFiles(ifh.DIR_SEND_TEMP, false);
        for(String filename: fileList){
            // The database step comes first, so a name it refuses stays on disk for a later run
            // and is never removed behind its back.
            boolean dbDeleted = fileDB.deleteFileIfDeletable(filename);
            boolean fsDeleted = false;
            if(dbDeleted) fsDeleted = ifh.deleteFile(ifh.DIR_SEND_TEMP, filename);
            // isFileDeletable is asked after the delete, so the logged value is the state
            // afterwards, not the one that decided the outcome.
            Log.d(TAG, "cleanupSendTempFile:"+filename+" isDeletable:"+fileDB.isFileDeletable(filename)+" deleted?DB:"+dbDeleted+" FS:"+fsDeleted);
        }
    }

    public void cleanUpChatTemp(){
        FileSemaphoreDBShim fileDB = new FileSemaphoreDBShim(context);
        ArrayList<String> fileList = ifh.getAllFiles(ifh.DIR_CHAT_TEMP, false);
        for(String filename: fileList){
            boolean dbDeleted = fileDB.deleteFileIfDeletable(filename);
            boolean fsDeleted = false;
            if(dbDeleted) fsDeleted = ifh.deleteFile(ifh.DIR_CHAT_TEMP, filename);
            Log.d(TAG, "cleanUpChatTempFile:"+filename+" isDeletable:"+fileDB.isFileDeletable(filename)+" deleted?DB:"+dbDeleted+" FS:"+fsDeleted);
        }
    }

    public void cleanUpDownloadTemp(){
        FileSemaphoreDBShim fileDB = new FileSemaphoreDBShim(context);
        // Same DB-first rule as above; an entry may be a folder, which goes with all it holds.
        ArrayList<String> folderList = ifh.getAllFiles(ifh.DIR_DOWNLOAD_TEMP, false);
        for(String filename: folderList){
            boolean dbDeleted = fileDB.deleteFileIfDeletable(filename);
            boolean fsDeleted = false;
            // Unlike the other two methods, this one passes a full path: the absolute internal
            // storage directory, then the download temp directory, then the entry name.
            if(dbDeleted) fsDeleted = ifh.deleteFolder(ifh.internalStorageDir.getAbsolutePath()+"/"+ifh.DIR_DOWNLOAD_TEMP+"/"+filename);
            Log.d(TAG, "cleanUpDownloadTempFile:"+filename+" isDeletable:"+fileDB.isFileDeletable(filename)+" deleted?DB:"+dbDeleted+" FS:"+fsDeleted);
        }
    }
}
