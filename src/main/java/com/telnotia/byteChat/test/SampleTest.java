/*
 * Logs only the fixed sample text to the given view and reports success without checking anything.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;

public class SampleTest {
    private static final String TAG = "SampleTest";

    public static void runTests(Context context, LinearLayout linearLayout) {
        sampleTest1(context, linearLayout, "sample data");
    }

    private static boolean sampleTest1(Context context, LinearLayout linearLayout, String testData) {
        Log.d(linearLayout,TAG, "sample data: " +testData+" " );
        return true;
    }
}
