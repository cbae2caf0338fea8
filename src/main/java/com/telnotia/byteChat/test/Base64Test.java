/*
 * Checks that CryptoUtils base64x encoding round-trips: a random string is turned into bytes,
 * encoded, decoded and rebuilt, and rounds where it matches the original are counted, with totals
 * logged to the view. runTests runs only sampleTest2.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.utils.RandomNumberUtil;

public class Base64Test {

    private static final String TAG = "Base64Test";

    public static void runTests(Context context, LinearLayout view) {
        sampleTest2(context,view);

    }

    /**
     * Uses strings of 9 to 30 characters and logs each input to the view, plus the decoded text on
     * failure.
     */
    private static boolean sampleTest1(Context context, LinearLayout view) {

        long nParam1 = 250;
        int nParamMinLength = 9;
        int nParamMaxLength =30;
        long passed=0;

        for (int i = 0; i < nParam1; i++) {
            String orig_str = RandomStringGenerator.generateRandomString(RandomNumberUtil.randomNumberBetween(
                    nParamMinLength,
                    nParamMaxLength));
            Log.d(view, TAG, "str:" + orig_str);
            // getBytes and new String both use the platform default charset, so the comparison
            // tests the encoding and not a charset change.
            String b64str = CryptoUtils.byteArrayToBase64x(orig_str.getBytes());
            byte [] dec_b64str = CryptoUtils.base64xToByteArray(b64str);
            String dec_str = new String(dec_b64str);
            if(orig_str.equals(dec_str)) {
                passed = passed + 1;
            } else{
                Log.d(TAG,"FAILED:" + dec_str);
                Log.d(view, TAG, "decstr:" + dec_str);
            }
        }
        // The fail count is derived as total minus passed, so every round counts as exactly one of
        // the two.
        Log.d(view, TAG, "total:" + nParam1 + " sucess:" + passed + " fail:" + (nParam1-passed));
        return true;


    }
    /**
     * Same round trip limited to 32 to 34 characters, also logging each encoded string to logcat.
     */
    private static boolean sampleTest2(Context context, LinearLayout view) {

        long nParam1 = 250;
        int nParamMinLength = 32;
        int nParamMaxLength =34;
        long passed=0;

        for (int i = 0; i < nParam1; i++) {
            String orig_str = RandomStringGenerator.generateRandomString(RandomNumberUtil.randomNumberBetween(
                    nParamMinLength,
                    nParamMaxLength));
            Log.d(view, TAG, "str:" + orig_str);
            String b64str = CryptoUtils.byteArrayToBase64x(orig_str.getBytes());
            Log.d(TAG,"base64:"+b64str);
            byte [] dec_b64str = CryptoUtils.base64xToByteArray(b64str);
            String dec_str = new String(dec_b64str);
            if(orig_str.equals(dec_str)) {
                passed = passed + 1;
            } else{
                Log.d(TAG,"FAILED:" + dec_str);
                Log.d(view, TAG, "decstr:" + dec_str);
            }
        }
        Log.d(view, TAG, "total:" + nParam1 + " sucess:" + passed + " fail:" + (nParam1-passed));
        return true;


    }

}
