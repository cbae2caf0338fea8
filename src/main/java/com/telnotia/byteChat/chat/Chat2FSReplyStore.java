/*
 * Keeps reply ids in memory for each ts id, behind a synchronized, lazily created singleton.
 * addTSReply appends replies. getAllTSReplyIds reads them and leaves them in place, while
 * cutAllTSReplyIds reads them and removes them in one step. An unknown ts id gives an empty array,
 * not null.
 */
package com.telnotia.byteChat.chat;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.chat.chatFs.data.CFSC;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Chat2FSReplyStore {

    private static final String TAG = "Chat2FSReplyStore";
    private static Chat2FSReplyStore instance;

    Map<String, String[]> tsReplyMap = null;

    public static synchronized Chat2FSReplyStore getInstance() {

        if(instance == null) {
            Log.d(TAG,"chatFSReplyGeneration is null");
            instance = new Chat2FSReplyStore();
        }
        return instance;
    }

    private Chat2FSReplyStore() {
        tsReplyMap = new HashMap<>();
    }


    public boolean addTSReply(String tsId, String replyId ){

        Log.d(TAG, CFSC.TRAIL1,"addTSReply");

        if(tsReplyMap.get(tsId) == null) {
            tsReplyMap.put(tsId,new String[]{replyId});
        } else {
            String[] temp = tsReplyMap.get(tsId);
            // The array grows by one slot on each append, so insertion order is kept and a
            // duplicate reply id is stored again.
            temp = Arrays.copyOf(temp, temp.length+1);
            temp[temp.length-1] = replyId;
            tsReplyMap.put(tsId, temp);
        }

        // Always returns true.
        return true;
    }

    public String[] getAllTSReplyIds(String tsId){
        Log.d(TAG,CFSC.TRAIL1,"getAllTSReplyIds :" + tsId);

        String[] temp = new String[0];
        // Returns the stored array itself, so changes the caller makes to it show up in the store.
        if (tsReplyMap.get(tsId) != null)
            temp = tsReplyMap.get(tsId);

        return temp;
    }

    public String[] cutAllTSReplyIds(String tsId){
        Log.d(TAG,CFSC.TRAIL1,"cutAllTSReplyIds :" + tsId);
        String[] temp = new String[0];
        if(tsReplyMap.get(tsId) != null) {
            temp = tsReplyMap.get(tsId);
            tsReplyMap.remove(tsId);
        }
        return temp;
    }

    public void removeAllTsReplyIds(String tsId) {

        if(tsReplyMap.get(tsId) != null)
            tsReplyMap.remove(tsId);
    }
}
