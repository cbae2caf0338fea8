/*
 * Keeps a usage count per file hash in the file-semaphore table. addNewFile creates a row or
 * increments an existing count, decreaseFileSemaphore decrements it, and isFileDeletable and the
 * two delete methods decide when a row may go. Each method opens its own FileSemaphoreDBManager,
 * does its reads and writes, then closes it. Counts travel as strings and are parsed here:
 * increment and decrement use Long.parseLong, the deletable check uses Integer.parseInt, and
 * refreshed timestamps come from TimeUtil.getTimeStampMillisString().
 */
package com.telnotia.byteChat.db.fileSemaphoreDB;

import android.content.Context;
import android.database.Cursor;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.TimeUtil;

public class FileSemaphoreDBShim {
    Context context;
    static String TAG = "FileSemaphoreDBShim";
    public FileSemaphoreDBShim(Context context){
        this.context=context;
    }

    public void createTable(){
        FileSemaphoreDBManager dbManager = new FileSemaphoreDBManager(context);
        dbManager.open();
        dbManager.createTable();
        dbManager.close();
    }

    /**
     * Returns true only when the stored count parses as an int equal to zero, such as "0" or "00".
     * An unknown hash, a null count or a non-numeric count gives false, and a parse error is
     * printed and ignored. Unlike deleteFileIfDeletable, it ignores the timestamp.
     */
    public boolean isFileDeletable(String filename){
        boolean ret = false;
        // retrieve from database
        FileSemaphoreDBManager dbManager = new FileSemaphoreDBManager(context);
        dbManager.open();
        Cursor cursor = dbManager.fetchFileRecord(filename);
        // The hash is the primary key, so this loop sees at most one row.
        if (cursor.moveToFirst()) {
            do {
                String usage_cnt = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.USAGE_CNT));
                if(usage_cnt!=null){
                    try{
                        if(Integer.parseInt(usage_cnt) == 0){
                            ret = true;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                Log.d(TAG," "+filename+":"+ ret);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbManager.close();
        return ret;
    }

    /**
     * Removes the row without conditions; returns true when a row was deleted and false when the
     * hash was unknown.
     */
    public boolean deleteFileFromDB(String filename){
        boolean ret=false;
        FileSemaphoreDBManager dbManager = new FileSemaphoreDBManager(context);
        dbManager.open();
        int res = dbManager.deleteFileRecord(filename);
        dbManager.close();
        if(res>0){
            ret = true;
        }
        return ret;
    }

    /**
     * Delegates the zero-count-or-stale test to the manager's conditional delete; returns true
     * only if the row existed and passed that test.
     */
    public boolean deleteFileIfDeletable(String filename){
        boolean ret=false;
        FileSemaphoreDBManager dbManager = new FileSemaphoreDBManager(context);
        dbManager.open();
        int res = dbManager.deleteFileRecordIfDeletable(filename);
        dbManager.close();
        if(res>0){
            ret = true;
        }
        return ret;
    }

    /**
     * Returns true when a row existed and was rewritten, and false otherwise.
     */
    public boolean decreaseFileSemaphore(String filename)
    {
        boolean ret = false;
        // retrieve from database
        FileSemaphoreDBManager dbManager = new FileSemaphoreDBManager(context);
        dbManager.open();
        Cursor cursor = dbManager.fetchFileRecord(filename);
        // Empty strings mean no row was found; the loop copies the single row's columns over them.
        String usage_cnt = "";
        String lastTS  = "";
        String subdir = "";
        String isCritical = "";
        String type = "";
        if (cursor.moveToFirst()) {
            do {
                usage_cnt = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.USAGE_CNT));
                lastTS = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.LRU_TS));
                subdir = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.SUB_DIR));
                isCritical = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.IS_CRITICAL));
                type = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.TYPE));
                Log.d(TAG,"decreasing file_semaphore " + usage_cnt + ":" + lastTS + ":" + subdir + ":" + isCritical + ":" + type);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Existence is judged by a non-empty timestamp. That holds for any stored row unless an
        // empty string was saved in lruTs.
        if(!lastTS.equals("")){ // file exist
            // update it
            String current_timestamp = TimeUtil.getTimeStampMillisString();
            if(!usage_cnt.equals("")){
                // Decrements with no lower bound: "3" becomes "2" and "0" becomes "-1". A
                // non-numeric count throws NumberFormatException to the caller.
                usage_cnt = String.valueOf(Long.parseLong(usage_cnt)-1);
            }
            // subdir, isCritical and type are written back as read, so only the count and
            // timestamp change.
            dbManager.updateFileRecord(filename,subdir,usage_cnt,current_timestamp,isCritical,type);
            ret = true;
        }
        // if not exist then nothing is updated
        dbManager.close();
        return ret;
    }

    /**
     * Returns true whenever it completes. For a new hash, the caller's usage_cnt and lruTS are
     * stored as given. For an existing hash, the stored count is incremented (for example "2" to
     * "3"), and the caller's usage_cnt is used only if the stored one is empty. lruTS is replaced
     * by the current time, and subdir, isCritical and type take the caller's values.
     */
    public boolean addNewFile(String filehash, String subdir, String usage_cnt, String lruTS, String isCritical, String type){

        boolean ret = false;

        // Used as given only for an insert; it is reassigned to the current time when the row
        // already exists.
        String current_timestamp = lruTS;
        // retrieve from database
        FileSemaphoreDBManager dbManager = new FileSemaphoreDBManager(context);
        dbManager.open();

        Cursor cursor = dbManager.fetchFileRecord(filehash);

        String temp_usage_cnt = "";
        String temp_lastTS  = "";
        String temp_subdir = "";
        String temp_isCritical = "";
        String temp_type = "";

        if (cursor.moveToFirst()) {
            do {
                temp_usage_cnt = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.USAGE_CNT));
                temp_lastTS = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.LRU_TS));
                temp_subdir = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.SUB_DIR));
                temp_isCritical = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.IS_CRITICAL));
                temp_type = cursor.getString(cursor.getColumnIndex(FileSemaphoreDBHelper.TYPE));
                Log.d(TAG," "+temp_usage_cnt+":"+temp_lastTS+":"+temp_subdir+":"+temp_isCritical+":"+temp_type);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // As in decreaseFileSemaphore, an empty timestamp after the read is taken to mean no row
        // exists.
        if(temp_lastTS.equals("")){ // file not exist
            // add new
            dbManager.insert(filehash,subdir,usage_cnt,current_timestamp,isCritical,type);
            ret = true;
        }else{ // file exist inside db
            // update it with the current time
            current_timestamp = TimeUtil.getTimeStampMillisString();
            if(!temp_usage_cnt.equals("")){
                // Long.parseLong throws NumberFormatException on a non-numeric stored count, which
                // ends the method before the update.
                usage_cnt = String.valueOf(Long.parseLong(temp_usage_cnt)+1);
            }
            dbManager.updateFileRecord(filehash,subdir,usage_cnt,current_timestamp,isCritical,type);
            ret = true;
        }
        dbManager.close();
        return ret;
    }

}
