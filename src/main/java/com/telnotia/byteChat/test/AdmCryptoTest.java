/*
 * Runs randomized round-trip checks of the AdmCrypto client signing and key helpers and reports
 * pass counts through the project Log, both to logcat and to the given LinearLayout. runTests runs
 * only sampleTest5. Every test returns true whatever the outcome, so results can only be read from
 * the log.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.adm.AdmCrypto;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.data.SIGNATURE;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.RandomNumberUtil;

public class AdmCryptoTest {

    private static final String TAG="AdmCryptoTest";
    public static void runTests(Context context, LinearLayout view) {

        sampleTest5(context,view);

    }

    /**
     * Signs the SHA-256 base64x hash of a random string of 50 to 200 characters with a fresh
     * 32-byte key and verifies it, 500 times.
     */
    private static boolean sampleTest5(Context context, LinearLayout view) {
        Crypto crypto = new Crypto();

        int nParam1 = 500;
        int nParamMinLength = 50;
        int nParamMaxLength =200;
        int passed=0;

        for (int i = 0; i < nParam1; i++) {
            String msg_in = RandomStringGenerator.generateRandomString(RandomNumberUtil.randomNumberBetween(
                    nParamMinLength,
                    nParamMaxLength));
            String hash_of_msg_in  = ChecksumCalculator.calculateChecksumStringBase64x(msg_in, "SHA-256");
            byte [] secret_key = crypto.generateRandom32Bytes();
            SIGNATURE signature = AdmCrypto.sign_message_cli(secret_key,hash_of_msg_in);
            // Verification is given only the signature, so the SIGNATURE object must carry
            // everything needed to check it.
            boolean is_passed = AdmCrypto.verify_client_sign(signature);
            if(is_passed)passed=passed+1;

            // Logs every nParam1/10 = 50 rounds, at i = 0, 50, ... 450; progress uses integer
            // division, so i = 50 gives 51*100/500 = 10%. nParam1 must stay at least 10, or the
            // modulus divisor becomes zero.
            if(i%(nParam1/10) == 0) {
                int progress =  (i+1) * 100 / nParam1;
                Log.d(TAG,"cliSign&Verify progress:" + progress + "% passed:"+passed + "/" + (i+1) );
            }
        }
        Log.d(view, TAG, "cliSign&Verify TEST passed:" + passed + "/" + nParam1);
        return true;

    }
    private static boolean sampleTest3(Context context, LinearLayout view) {
        Crypto crypto = new Crypto();
        int nParam1 = 5000;
        int passed =0;
        for (int i = 0; i < nParam1; i++) {
            byte [] privk = crypto.generateRandom32Bytes();
            // Derives the public key two ways, by turning the private key from generate_x_cli_prvk
            // into a public key with Crypto and by calling generate_x_pubk_cli directly, and
            // counts rounds where the two base64x strings match.
            String pubk = CryptoUtils.byteArrayToBase64x(crypto.privateToPublic(CryptoUtils.base64xToByteArray(AdmCrypto.generate_x_cli_prvk(privk))));
            String pubk2 = AdmCrypto.generate_x_pubk_cli(privk);
            if(pubk.equals(pubk2)) {
                passed = passed + 1;
            }
        }
        Log.d(view, TAG, " TEST passed:" + passed + "/" + nParam1);
        return true;

    }
    /**
     * Same sign-and-verify loop as sampleTest5 with 900 rounds, but it logs each message, hash,
     * signature JSON and result instead of periodic progress.
     */
    private static boolean sampleTest2(Context context, LinearLayout view) {

        Crypto crypto = new Crypto();

        int nParam1 = 900;
        int nParamMinLength = 50;
        int nParamMaxLength =200;
        int passed=0;

        for (int i = 0; i < nParam1; i++) {
            String msg_in = RandomStringGenerator.generateRandomString(RandomNumberUtil.randomNumberBetween(
                    nParamMinLength,
                    nParamMaxLength));
            String hash_of_msg_in  = ChecksumCalculator.calculateChecksumStringBase64x(msg_in, "SHA-256");
            byte [] secret_key = crypto.generateRandom32Bytes();
            SIGNATURE signature = AdmCrypto.sign_message_cli(secret_key,hash_of_msg_in);
            boolean is_passed = AdmCrypto.verify_client_sign(signature);
            if(is_passed)passed=passed+1;
            Log.d(TAG,"msg:"+hash_of_msg_in+" "+msg_in);
            Log.d(TAG,"sign:"+signature.getJSONString());
            Log.d(TAG,"is_passed:"+is_passed);

        }
        Log.d(view, TAG, " TEST passed:" + passed + "/" + nParam1);
        return true;


    }

    private static boolean sampleTest1(Context context, LinearLayout view) {

        // Only prints the client public keys; passed is never incremented, so the summary always
        // reads 0/500.
        AdmCrypto.print_cli_pubks();

        int nParam1 = 500;
        int passed=0;
        Log.d(view, TAG, " TEST passed:" + passed + "/" + nParam1);
        return true;


    }

}
