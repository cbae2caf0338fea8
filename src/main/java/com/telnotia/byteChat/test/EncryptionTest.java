/*
 * Checks that asymmetric encryption in Crypto and the Base64 wrapper in EncryptX return the input
 * after decryption. Both runs make a fresh key pair each round, encrypt a random string from
 * RandomWordGenTEST with the public key and decrypt it with the private key; the first also times
 * string generation, encryption and decryption separately. The run_test overload without a view
 * leaves view null, and the summary lines pass that null to Log.d.
 */
package com.telnotia.byteChat.test;

import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.ECK1;
import com.telnotia.byteChat.crypto.EncryptX;

import java.util.Arrays;

public class EncryptionTest {
    String TAG = "EncryptionTest";
    int nParam1 = 10;
    LinearLayout view =null;
    public void run_test() {
        Log.d(TAG, "TEST SUITE "+TAG);
        run_enc_dec_test("\tENC_DEC");
        run_encryptXBase64_test("\tENCX_TEST");
    }
    public void run_test(LinearLayout view1) {
        view = view1;
        Log.d(view,TAG, "TEST SUITE "+TAG);
        run_enc_dec_test("\tENC_DEC");
        run_encryptXBase64_test("\tENCX_TEST");
    }
    private void  run_enc_dec_test(String funcName) {
        // The timers accumulate over all nParam1 rounds; the summary prints their totals and
        // averages, dividing averages by 1e6 to show milliseconds because the labels treat timer
        // values as nanoseconds.
        TimerForTest timerEnc = new TimerForTest();
        TimerForTest timerDec = new TimerForTest();
        TimerForTest timerStr = new TimerForTest();
        int nCount=0, passed =0;
        Crypto cryptoAPI = new Crypto();
        for(int i=0; i <nParam1 ; i++) {
            nCount++;
            byte[] privKey = cryptoAPI.generateNewPrivateKey();
            byte[] pubKey = cryptoAPI.privateToPublic(privKey);
            // Only the calls between start and end are measured, so key generation and logging
            // stay out of the timings.
            timerStr.startTimer();
            String strData = RandomWordGenTEST.generateRandomString(30,8,8);
            timerStr.endTimer();
            Log.d(TAG,funcName,"Str:"+strData);
            // getBytes and new String use the platform default charset; the pass check compares
            // raw bytes, so the charset only changes the logged text.
            byte[] toEncrypt = strData.getBytes();
            timerEnc.startTimer();
            byte[] encypted =  cryptoAPI.encrypt3_1(toEncrypt, pubKey);
            timerEnc.endTimer();
            timerDec.startTimer();
            byte[] decrypted = cryptoAPI.decrypt3_1(encypted, privKey);
            timerDec.endTimer();
            Log.d(TAG,funcName,"dec:"+new String(decrypted));
            if(Arrays.equals(toEncrypt,decrypted)) { passed++;}
        }
        Log.d(view,TAG,funcName,"\tpassed:"+passed+"/"+nCount);
        Log.d(view, TAG, funcName, "\t Approximate Time Analysis ");
        Log.d(view, TAG, funcName, "\t total: "+(timerEnc.getTotalTime() + timerDec.getTotalTime()) +"ns");
        Log.d(view, TAG, funcName, "\t total: enc:"+timerEnc.getTotalTime() +"ns");
        Log.d(view, TAG, funcName, "\t total: dec:"+timerDec.getTotalTime() +"ns");
        Log.d(view, TAG, funcName, "\t avg: enc:"+ timerEnc.get_avg_time() +"ns "+timerEnc.get_avg_time()/1e6+"ms");
        Log.d(view, TAG, funcName, "\t avg: dec:"+ timerDec.get_avg_time() +"ns "+timerDec.get_avg_time()/1e6+"ms");
        Log.d(view, TAG, funcName, "\t avg: gen:"+ timerStr.get_avg_time() +"ns "+timerStr.get_avg_time()/1e6+"ms");
    }

    public void run_encryptXBase64_test(String funcName) {
        int nCount=0, passed =0;
        Crypto cryptoAPI = new Crypto();
        ECK1 ecK1 =new ECK1();
        for(int i=0; i <nParam1 ; i++) {
            nCount++;
            boolean pass =true;
            byte[] privKey = cryptoAPI.generateNewPrivateKey();
            byte[] pubKey = cryptoAPI.privateToPublic(privKey);
            String strData = RandomWordGenTEST.generateRandomString(30,8,8);
            String encrypted = EncryptX.encrypt2base64(strData, pubKey);
            String decrypted = EncryptX.decrypt4mbase64(encrypted, privKey);
            // A round passes only when the decrypted string equals the original exactly; on
            // failure the plaintext, Base64 ciphertext and decrypted text are logged.
            if(!strData.equals(decrypted)) { pass = false;} else { passed++;}
            if (pass) {
                Log.d(view,TAG, funcName, "PASSED " + i + "/" + nParam1);
            } else {
                Log.d(view,TAG, funcName, "FAILED " + "i:" + i);
                Log.d(view,TAG, funcName, "strData:" + strData);
                Log.d(view,TAG, funcName, "encB64:" + encrypted);
                Log.d(view,TAG, funcName, "dec4mB64:" + decrypted);
            }
        }
        Log.d(view,TAG,funcName,"\tpassed:"+passed+"/"+nCount);
    }

}
