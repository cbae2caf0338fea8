/*
 * Round-trips randomly generated text files through the file encryption and decryption of Crypto
 * and checks each result by digest. run_test stores the view and context that run_FileEncDec_test
 * then needs for its file handler, profile and log output, so it must be called first. Each of the
 * nParam1 rounds writes a plaintext file to the chat temp directory, encrypts it with the stored
 * public key, decrypts it with the stored private key, compares SHA-256 checksums, and moves all
 * three files to a TESTS folder under the pictures directory.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.ECK1;
import com.telnotia.byteChat.crypto.RandomNumberGenerator;
import com.telnotia.byteChat.file.ExternalFileHandler;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;

import java.io.File;

public class EncFileTest {
    String TAG = "EncFileTest";
    int nParam1 = 100;
    LinearLayout view =null;
    Context context;
    public void run_test(LinearLayout view1, Context context) {
        view = view1;
        this.context =context;
        Log.d(view, TAG, "TEST SUITE "+TAG);
        run_FileEncDec_test("EncDecF");
    }
    public void run_FileEncDec_test(String funcName) {
        int nCount =0, passed=0;
        Crypto cryptoAPI = new Crypto();
        ECK1 ecK1 =new ECK1();
        InternalFileHandler ifh = new InternalFileHandler(context);
        Profile profile = new Profile(context);

        for (int i = 0; i < nParam1; i++) {
            nCount++;
            // The remainder by 1000 lies between -999 and 999, so after flipping the sign rangeNo
            // is 0 to 999 and sets how many random numbers are joined into the text.
            int rangeNo = RandomNumberGenerator.generateSecureRandomInt()%1000;
            if(rangeNo<0)
                rangeNo=-rangeNo;
            String input ="";
            // Each step appends one random int with its minus sign removed, so the text holds
            // digits only; with rangeNo 0 it stays empty.
            for (int j = 0; j < rangeNo; j++) {
                String tmpstr = String.valueOf(RandomNumberGenerator.generateSecureRandomInt());
                if(tmpstr.startsWith("-"))
                     tmpstr = tmpstr.substring(1);
                input = input + tmpstr;
            }
            // The first ten characters name the file, so text starting 4812930571 gives
            // 4812930571.txt and empty text gives just .txt.
            String fileName = input.substring(0, Math.min(input.length(), 10))+".txt";
            ifh.writeToFile(ifh.DIR_CHAT_TEMP, fileName, input);
            // Encryption writes the .enc file that decryption reads next, so the two calls must
            // stay in this order.
            cryptoAPI.encryptFile3_1(ifh.getPath(ifh.internalStorageDir) + "/" + ifh.DIR_CHAT_TEMP + "/" + fileName,
                    ifh.getPath(ifh.internalStorageDir) + "/" + ifh.DIR_CHAT_TEMP + "/" + fileName + ".enc",
                    profile.getPublicFromStorage());
            cryptoAPI.decryptFile3_1(ifh.getPath(ifh.internalStorageDir) + "/" + ifh.DIR_CHAT_TEMP + "/" + fileName + ".enc",
                    ifh.getPath(ifh.internalStorageDir) + "/" + ifh.DIR_CHAT_TEMP + "/" + fileName + ".dec",
                    profile.getPrivateFromStorage());
            File file1 = new File(ifh.getPath(ifh.internalStorageDir) + "/" + ifh.DIR_CHAT_TEMP + "/" + fileName);
            File file2 = new File(ifh.getPath(ifh.internalStorageDir) + "/" + ifh.DIR_CHAT_TEMP + "/" + fileName + ".dec");
            try {
                // Plaintext and decrypted copy are compared by Base64 SHA-256 checksum strings;
                // equal strings pass the round, and any exception while hashing is logged as a
                // failure.
                String cs = ChecksumCalculator.calculateChecksumFileBase64x(file1, "SHA-256");
                String cs2 = ChecksumCalculator.calculateChecksumFileBase64x(file2, "SHA-256");
                Log.d(TAG, "File enc/dec :" + cs.equals(cs2));
                if (cs.equals(cs2)) {
                    passed++;
                    Log.d(view, TAG, funcName, "PASSED " + i + "/" + nParam1);
                } else {
                    Log.d(view, TAG, funcName, "FAILED " + "i:" + i);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(view, TAG, funcName, "FAILED " + "i:" + i + " " + ex.getMessage());
            }
            // Moving the decrypted, plain and encrypted files to TESTS under the pictures
            // directory empties the temp directory before the next round.
            ifh.moveFile(ifh.getPath(ifh.internalStorageDir) + "/" + ifh.DIR_CHAT_TEMP,
                    ExternalFileHandler.getPictureDirectory().getAbsolutePath() + "/TESTS", fileName + ".dec");
            ifh.moveFile(ifh.getPath(ifh.internalStorageDir) + "/" + ifh.DIR_CHAT_TEMP,
                    ExternalFileHandler.getPictureDirectory().getAbsolutePath() + "/TESTS", fileName);
            ifh.moveFile(ifh.getPath(ifh.internalStorageDir) + "/" + ifh.DIR_CHAT_TEMP,
                    ExternalFileHandler.getPictureDirectory().getAbsolutePath() + "/TESTS", fileName + ".enc");
        }
            Log.d(view,TAG, funcName, "\tpassed:" + passed + "/" + nCount);
    }
    /**
     * Counts every one of the nParam1 rounds as passed and logs without a view; it creates no
     * files.
     */
    public void run_SAMPLE_test(String funcName) {
        int nCount = 0, passed = 0;
        Crypto cryptoAPI = new Crypto();
        ECK1 ecK1 = new ECK1();
        for (int i = 0; i < nParam1; i++) {
            nCount++;
            boolean pass = true;
            if (pass) {
                passed++;
                Log.d(TAG, funcName, "PASSED " + i + "/" + nParam1);
            }
        }
        Log.d(TAG, funcName, "\tpassed:" + passed + "/" + nCount);
    }
}
