/*
 * Runs 200 rounds checking that JsonSorter gives the same sorted text for a random JSON string and
 * for the same content after a round trip through org.json, counting the rounds where they match.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.JsonSorter;

import org.json.JSONObject;

public class JsonSorterTest {
    private static final String TAG = "JsonSorterTest";

    public static void runTests(Context context, LinearLayout linearLayout) {
        Log.d(TAG,"##### JSON Sorter Test ###### tests iff can sort json");
        int passed=0;
        for(int i=0 ; i < 200;i++){
         if(sampleTest1(context, linearLayout, "sample data")) passed ++;
        }
        Log.d(linearLayout,TAG,"passed:"+passed+"/"+200);
    }

    private static boolean sampleTest1(Context context, LinearLayout linearLayout, String testData) {
        String jsonData = JsonGenerator.generateRandomJson(5, 4);
        String jsonData2 = JsonSorter.sortJsonByKeysRecursively(jsonData);
        boolean isSuccess = false;
        try {
            // Parsing, adding and removing id, and re-serializing keep the content but let
            // org.json choose key order and formatting, so a match shows the sorted output does
            // not depend on input layout. Any exception leaves isSuccess false.
            JSONObject obj = new JSONObject(jsonData);
            obj.put("id", "sdnksjdnk");
            obj.remove("id");
            String sortedJSonData = JsonSorter.sortJsonByKeysRecursively(obj.toString());
            isSuccess = sortedJSonData.equals(jsonData2);
        } catch (Exception e) {
            Log.d(linearLayout,TAG, "error: "+e.getMessage());
        }
        Log.d(linearLayout,TAG, "jsonData:[ "+jsonData +" " );
        Log.d(linearLayout,TAG, "sorted jsonData: ,"+ jsonData2+"] " );
        return isSuccess;
    }
}
