/*
 * Times named code sections. recordEntryTime stores a start timestamp per key, and recordExitTime
 * pairs it with an end timestamp and appends the difference to that key's list. showReport logs
 * the min, max and average for each key. One shared instance from getInstance holds both maps, so
 * entry and then exit for a key go through it.
 */
package com.telnotia.byteChat.test.tools;

import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PerformanceEvaluator {
    private static final String TAG = "PerformanceEvaluator";
    private static PerformanceEvaluator instance = null;
    HashMap<String, Long> openTimeKeeper = new HashMap<>();
    HashMap<String, ArrayList<Long>> runTimeKeeper = new HashMap<>();

    private PerformanceEvaluator() {

    }

    public static PerformanceEvaluator getInstance() {
        if (instance == null) instance = new PerformanceEvaluator();
        return instance;
    }

    /**
     * Calling this again before the exit replaces the earlier start for this key.
     */
    public void recordEntryTime(String key) {
        long ts = TimeUtil.getTimeStampNanos();

        if (openTimeKeeper == null) openTimeKeeper = new HashMap<>();
        openTimeKeeper.put(key, ts);
    }

    public void recordExitTime(String key) {
        long tE = TimeUtil.getTimeStampNanos();

        if (runTimeKeeper == null) runTimeKeeper = new HashMap<>();
        if (openTimeKeeper == null) {
            Log.e(TAG, "nothing in openTimeKeeper");
            openTimeKeeper = new HashMap<>();
        }
        // An exit with no recorded entry is dropped; removing the entry means each start serves
        // one exit only.
        if (openTimeKeeper.containsKey(key)) {
            long tS = openTimeKeeper.get(key);
            openTimeKeeper.remove(key);
            long tDiff = tE - tS;
            Log.d(TAG, "at exit total run time : " + tDiff + " \t" + key);

            // A list is created only right before an add, so every stored list is non-empty and
            // Collections.min and max cannot throw.
            if (!runTimeKeeper.containsKey(key))
                runTimeKeeper.put(key, new ArrayList<Long>());

            ArrayList<Long> arr = runTimeKeeper.get(key);
            arr.add(tDiff);
            runTimeKeeper.put(key, arr);
        }
    }

    public void showReport(LinearLayout logView) {
        if (runTimeKeeper != null)
            for (String key : runTimeKeeper.keySet()) {
                ArrayList<Long> arr = runTimeKeeper.get(key);
                long minx = Collections.min(arr);
                long maxx = Collections.max(arr);
                // Durations 100 and 301 give avg 200.5, which the long cast logs as 200.
                double avg = arr.stream().mapToLong(a -> a).average().orElse(0.0);
                if (logView == null)
                    Log.d(TAG, "key:" + key + " avg:" + (long) avg + " min to Max:( " + minx + " to " + maxx + ") arr: " + arr);
                else
                    Log.d(logView, TAG, "key:" + key + " avg:" + (long) avg + " min to Max:( " + minx + " to " + maxx + ") arr: " + arr);
            }
    }

}
