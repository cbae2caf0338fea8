/*
 * Keeps a capped list of unique strings ordered most recent first, dropping the oldest entry when
 * the cap is reached. Every public method is synchronized, first waits in whileBusy and then holds
 * isInUse while it works. The read methods return the entries joined by commas, optionally leaving
 * out one value, or as a copied list.
 */
package com.telnotia.byteChat.utils;

import com.telnotia.byteChat.Log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

public class LRU {
     private static final String TAG = "LRU";
    ConcurrentLinkedDeque<String> linkedList;
    int size;
    boolean isInUse;

    public LRU(int size){
        this.linkedList = new ConcurrentLinkedDeque<>();
        this.size = size;
        this.isInUse = false;
    }

    /**
     * Spins, logging on every pass, until another caller clears isInUse. Every caller holds this
     * object's lock, so one caller at a time checks and sets the flag.
     */
    private void whileBusy(){
        while(this.isInUse){
            Log.d(TAG, "Is in use: concurrent usage detected! ");
        }
    }

    public synchronized void insert(String data){

        whileBusy();
        this.isInUse = true;

        // Removing first keeps each string once and moves a repeated one to the front. With size 3
        // and [c, b, a], insert("b") removes b, leaving two entries, so nothing is evicted and the
        // result is [b, c, a].
        linkedList.remove(data);
        // The cap is checked after the removal. With size 3 and [c, b, a], insert("d") drops a,
        // the least recent entry, and gives [d, c, b].
        if(linkedList.size() >= size)
            linkedList.pollLast();

        linkedList.addFirst(data);
        this.isInUse = false;

    }

    public synchronized int getSize(){

        whileBusy();

        // This is the capacity passed to the constructor, not the number of stored entries.
        int s =this.size;

        this.isInUse = false;

        return s;

    }

    public synchronized String getAllConnectedPeers(String except){
        whileBusy();
        this.isInUse = true;

        String s = "";

        Iterator<String> iterator = linkedList.iterator();

        while(iterator.hasNext()){

            String next = iterator.next();

            // Matching uses equals, so every entry equal to except is skipped.
            if(!next.equals(except)) {
                s = s + next + ",";
            }
        }

        this.isInUse = false;

        // This strips the trailing comma: [a, b, c] with except "b" builds "a,c," and returns
        // "a,c". An empty result stays "".
        if(s.length() != 0) {
            s = s.substring(0, s.length() - 1);
        }

        Log.d(TAG, "all conn peers: "+s);

        return s;
    }

    public synchronized String getAllConnectedPeers(){
        whileBusy();
        this.isInUse = true;
        Iterator<String> iterator = linkedList.iterator();
        String s = "";
        while(iterator.hasNext()){
            s= s.concat(iterator.next()+",");
        }
        if(s.length() != 0) {
            s = s.substring(0, s.length() - 1);
        }
        Log.d(TAG, "all conn peers: "+s);
        this.isInUse = false;
        return s;
    }

    public synchronized ArrayList<String> getAllConnectedPeerList(){
        whileBusy();
        this.isInUse = true;

        // The copy lets callers iterate or change the list without touching the deque.
        ArrayList<String> temp = new ArrayList<>(linkedList);
        this.isInUse = false;

        return temp;
    }

    public synchronized void print(){

        whileBusy();
        this.isInUse = true;

        Iterator<String> itr = linkedList.iterator();

        while (itr.hasNext()) {
            Log.d(TAG,  itr.next());
        }

        this.isInUse = false;

    }
}
