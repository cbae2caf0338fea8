/*
 * Round-trips random text files through FilesCryptoAesGcmEcc using the key pair stored in Profile.
 * Each round writes a digits-only file to the internal chat temp directory, encrypts it with the
 * stored public key to a .enc file, decrypts that with the stored private key to a .dec file,
 * times both steps and compares SHA-256 checksums of the plain and .dec files. All three files are
 * then moved to a TESTS folder under the external pictures directory. run_test must set view and
 * context before the test runs, since the file handler and profile are built from the context.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.ECK1;
import com.telnotia.byteChat.crypto.FilesCryptoAesGcmEcc;
import com.telnotia.byteChat.crypto.RandomNumberGenerator;
import com.telnotia.byteChat.file.ExternalFileHandler;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.TimeUtil;

import java.io.File;

public class EncAESFileTest {
    String TAG = "EncFileTest";
    int nParam1 = 10;
    LinearLayout view = null;
    Context context;
    public void run_test(LinearLayout view, Context context) {
        this.view = view;
        this.context = context;
        Log.d(view, TAG, "TEST SUITE "+ TAG);
        run_FileEncDec_test("EncDecF");
    }

    /** simple test to verify that a file encrypted and then decrypted matches the original, nParam1 times.
     * meaning test funcs: FilesCryptoAesGcmEcc.encryptFile + FilesCryptoAesGcmEcc.decryptFile
     */
    public void run_FileEncDec_test(String TAG_COMP) {
        FilesCryptoAesGcmEcc encDecAESFile = new FilesCryptoAesGcmEcc();
        InternalFileHandler internalFileHandler = new InternalFileHandler(context);
        Profile profile = new Profile(context);
        File plainTxtFile,dec_file;
        int passed =0;
        int count =0;
        for(int i=0;i<this.nParam1;i++) {
            count++;
            // Number of appends, not characters: the remainder lies between -9999 and 9999, so
            // Math.abs gives 0 to 9999, and 0 leaves the content empty.
            int lineMaxSize = Math.abs(RandomNumberGenerator.generateSecureRandomInt() % 10000);
            String lineNumber = "";
            int interval = 30;
            String content = "";

            // A new random number is drawn every 30 appends and repeated until the next draw; with
            // lineMaxSize 65, the first and second numbers are appended 30 times each and the
            // third 5 times.
            for (int j = 0; j < lineMaxSize; j++) {
                if (j % interval == 0) {
                    lineNumber = String.valueOf(RandomNumberGenerator.generateSecureRandomInt());
                    // Dropping the minus sign keeps the content, and so the file name, made of
                    // digits only.
                    if (lineNumber.startsWith("-")) {
                        lineNumber = lineNumber.substring(1);
                    }
                }
                content = content + lineNumber;

            }
            // The name is the first up to 10 characters of the content, which all come from the
            // first drawn number; empty content yields just ".txt".
            String filename = content.substring(0, Math.min(content.length(), 10)) + ".txt";
            internalFileHandler.writeToFile(internalFileHandler.DIR_CHAT_TEMP, filename, content);
            // Millisecond timestamps: encTime covers only encryptFile, and decTime runs from tend
            // until decryptFile returns.
            long tstart = TimeUtil.getTimeStampMillis();
            encDecAESFile.encryptFile(
                    internalFileHandler.getPath(internalFileHandler.internalStorageDir) + "/" + internalFileHandler.DIR_CHAT_TEMP + "/" + filename,
                    internalFileHandler.getPath(internalFileHandler.internalStorageDir) + "/" + internalFileHandler.DIR_CHAT_TEMP + "/" + filename + ".enc",
                    profile.getPublicFromStorage());
            long tend = TimeUtil.getTimeStampMillis();
            encDecAESFile.decryptFile(
                    internalFileHandler.getPath(internalFileHandler.internalStorageDir) + "/" + internalFileHandler.DIR_CHAT_TEMP + "/" + filename + ".enc",
                    internalFileHandler.getPath(internalFileHandler.internalStorageDir) + "/" + internalFileHandler.DIR_CHAT_TEMP + "/" + filename + ".dec",
                    profile.getPrivateFromStorage()
            );
            long encTime = tend-tstart; // enc_time
            long decTime = TimeUtil.getTimeStampMillis()-tend;
            Log.d(view,TAG,"time com: enc: "+ encTime + " dec:" + decTime);
            // now compare these two files:
            plainTxtFile = new File(
                    internalFileHandler.getPath(internalFileHandler.internalStorageDir) + "/" + internalFileHandler.DIR_CHAT_TEMP + "/" + filename);
            dec_file = new File(
                    internalFileHandler.getPath(internalFileHandler.internalStorageDir) + "/" + internalFileHandler.DIR_CHAT_TEMP + "/" + filename + ".dec");
            boolean is_test_pass ;
            try {
                // Files are compared by SHA-256 checksum rather than byte by byte; if a checksum
                // throws, the round still counts toward count but logs neither pass nor fail.
                String checkSum1 = ChecksumCalculator.calculateChecksumFileBase64x(plainTxtFile, "SHA-256");
                String checkSum2 = ChecksumCalculator.calculateChecksumFileBase64x(dec_file, "SHA-256");
                is_test_pass = checkSum1.equals(checkSum2);
                Log.d(TAG,"File enc/dec :"+is_test_pass);
                if (is_test_pass) {
                    passed++;
                    Log.d(view, TAG, TAG_COMP, "PASSED " + i+"/"+nParam1);
                }
                else {
                    Log.d(view, TAG, TAG_COMP, "FAILED i:" + i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The moves run even when the comparison threw, so each round's .dec, plain and .enc
            // files are moved out of the temp directory.
            internalFileHandler.moveFile(internalFileHandler.getPath(internalFileHandler.internalStorageDir) + "/" + internalFileHandler.DIR_CHAT_TEMP,
                    ExternalFileHandler.getPictureDirectory().getAbsolutePath()+"/TESTS", filename+".dec");
            internalFileHandler.moveFile(internalFileHandler.getPath(internalFileHandler.internalStorageDir) + "/" + internalFileHandler.DIR_CHAT_TEMP,
                    ExternalFileHandler.getPictureDirectory().getAbsolutePath()+"/TESTS", filename);
            internalFileHandler.moveFile(internalFileHandler.getPath(internalFileHandler.internalStorageDir) + "/" + internalFileHandler.DIR_CHAT_TEMP,
                    ExternalFileHandler.getPictureDirectory().getAbsolutePath()+"/TESTS", filename+".enc");

        }
        Log.d(view, TAG, TAG_COMP, "\tpassed:" + passed+"/"+ count);
    }

    /**
     * Template loop with a constant condition, so it always reports nParam1 passes; run_test does
     * not call it.
     */
    public void run_SAMPLE_test(String TAG_COMP) {
        Crypto crypto = new Crypto();
        ECK1 eck1 = new ECK1();
        int passed =0;
        int count =0;
        for(int i=0;i<this.nParam1;i++) {
            int msg_in = 1000;
            count ++;
            boolean is_test_pass = msg_in == 1000;
            if(is_test_pass) {
                passed++;
                Log.d(TAG, TAG_COMP, "PASSED " + i+"/"+nParam1);
            }
            else {
                Log.d(TAG, TAG_COMP, "FAILED ######");

            }
        }
        Log.d(TAG, TAG_COMP, "\tpassed:" + passed+"/"+ count);
    }

}
