/*
 * Logs 100 random longs next to their readable forms from NumberUtil.longToHumanReadableNumber in
 * both the M and L modes, without checking the results.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.NumberUtil;
import com.telnotia.byteChat.utils.RandomNumberUtil;

public class NumUtilTest {
    private static final String TAG = "NumUtilTest";

    public static void runTests(Context context, LinearLayout linearLayout) {
        int nDigits;
        for(int i=0; i< 100;i++) {
            // The digit count comes from randomNumberBetween(1, 15), and even 15 digits fit well
            // within a long, which holds up to 19.
            nDigits = RandomNumberUtil.randomNumberBetween(1, 15);
            long testData = RandomNumberUtil.randomNumberNdigit(nDigits);
            sampleTest1(context, linearLayout, testData, "M");
            sampleTest1(context, linearLayout, testData, "L");

        }
    }

    private static boolean sampleTest1(Context context, LinearLayout linearLayout, long testData,String dataType  ) {
        Log.d(linearLayout,TAG, testData +" = "+NumberUtil.longToHumanReadableNumber(testData,dataType) +" " );
        return true;
    }
}
