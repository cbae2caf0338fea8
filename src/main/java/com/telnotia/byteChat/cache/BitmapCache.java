/*
 * Keeps decoded bitmaps in a static map keyed by file path so a repeated request skips decoding,
 * reached through a lazily created singleton.
 */
package com.telnotia.byteChat.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

public class BitmapCache {

    private static HashMap<String,Bitmap> cache;
    private static final int cache_size=9;
    private static BitmapCache instance;

    public static BitmapCache getInstance() {
        if(instance==null)
            instance=new BitmapCache();
        return instance;
    }

    private BitmapCache(){
        if(cache==null)
            cache=new HashMap<String, Bitmap>();
    }

    public Bitmap getBitmap(String path){
        if(cache.containsKey(path))
            return cache.get(path);
        else {
            // The whole map is emptied once it holds ten or more entries, so it never grows past
            // ten. A null from a failed decode is stored too, and that path then keeps returning
            // null.
            if(cache.size()>cache_size){
                cache.clear();
            }

            Bitmap b=BitmapFactory.decodeFile(path);
            cache.put(path,b);
            return b;
        }
    }


}
