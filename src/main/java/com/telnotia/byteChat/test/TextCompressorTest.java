/*
 * Checks that TextCompressor round-trips random hex text: runTests repeats one
 * compress-then-decompress trial 90 times and logs how many trials gave back the exact input. Each
 * trial also logs the compressed length as a percentage of the original.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.utils.RandomNumberUtil;
import com.telnotia.byteChat.utils.TextCompressor;

import java.io.IOException;
import java.util.Locale;

public class TextCompressorTest {
    private static final String TAG = "TextCompressorTest";

    /**
     * Each trial draws fresh random input, so the logged count can be anything from 0 to 90.
     */
    public static void runTests(Context context, LinearLayout logLayout) {
        int success=0;
        int testTimes=90;
        for (int i=0;i<testTimes;i++) {
            boolean res = sampleTest1(context,logLayout);
            if(res){
                success++;
            }
        }

        Log.d(logLayout, TAG, "success:"+success+"/"+testTimes);
    }

    private static boolean sampleTest1(Context context, LinearLayout logLayout) {
        // Stays false if compression or decompression throws IOException, so that trial counts as
        // a failure.
        boolean id = false;
        String sampleText = RandomStringGenerator.generateRandomHexString(RandomNumberUtil.randomNumberBetween(2000,5000));
        Log.d(logLayout, TAG, "sample data: "+sampleText+" ");
        try {
            String compressedText = TextCompressor.compress(sampleText);
            Log.d(TAG, "Compressed Text: " + compressedText);
            String decompressedText = TextCompressor.decompress(compressedText);
            Log.d(TAG, "Decompressed Text: " + decompressedText);
            id = sampleText.equals(decompressedText);
            long org=sampleText.length();
            long comp=compressedText.length();
            // For example, 1500 compressed characters from 3000 original logs 50.00; values above
            // 100 mean the output grew.
            Log.d(logLayout,TAG,"space used:"+String.format(Locale.ENGLISH,"%.2f",(comp*100D/org))+" of original "+comp+"/"+org);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return id;
    }

}
