/*
 * Compares weightedRandomNumber with its weights: nym random weights, nym times 4002 draws, then
 * for each index the observed share, the weight share and their absolute difference in percent.
 */
package com.telnotia.byteChat.test;

import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.RandomNumberUtil;

import java.util.Locale;

public class RandomWeightedTEST {
    private static final String TAG = "RandomWeightedTEST";
    public static void test_wighted_random(int nym, LinearLayout linearLayout){
        int aymNo = nym;
        long[] weights = new long[aymNo];
        long wtT = 0;
        for (int i = 0; i < aymNo; i++){
            weights[i] = (long) RandomNumberUtil.randomNumberBetween(1, 42);
            wtT += weights[i];
        }

        long[] nRan = new long[aymNo];
        for (int i = 0; i < aymNo * 4002; i++){
            int index = RandomNumberUtil.weightedRandomNumber(weights,aymNo);
            // A negative index is skipped and lowers nTotalRanRuns; if every draw were skipped,
            // the shares below would be NaN.
            if(index > -1)
                nRan[index ] += 1;
        }

        long nTotalRanRuns = 0;
        for (int i = 0; i < aymNo; i++) {
            nTotalRanRuns += nRan[i];
        }

        for(int i =0 ; i< aymNo; i++){
            // For weights 10 and 30, wtT is 40 and the weight shares are 25% and 75%; 2010 hits
            // out of 8004 gives 25.11%, a diff of 0.1124%.
            double runPercent = ((nRan[i] *1.0) / nTotalRanRuns)*100.0;
            double weightPercent = ((weights[i] *1.0) / (wtT))*100.0;
            double diffPer = Math.abs(weightPercent-runPercent);
            Log.d(linearLayout,TAG,i+":" + String.format(Locale.ENGLISH, "%.2f", runPercent) +"/"+ String.format(Locale.ENGLISH, "%.2f", weightPercent)+" % diff:"+String.format(Locale.ENGLISH, "%.4f", diffPer)+"%");
        }
    }
}
