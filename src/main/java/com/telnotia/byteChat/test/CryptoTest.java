/*
 * Tests the ECK1 elliptic-curve arithmetic and Crypto key helpers by checking algebraic identities
 * on random private keys. Each run_*_test method draws fresh keys nParam1 times, computes the same
 * point two ways, counts rounds where both coordinates agree and logs the count under the caller's
 * component tag. run_test only stores the view and logs a header; it runs no test, so it is called
 * first and the tests are called separately, since several of them write to the stored view.
 */
package com.telnotia.byteChat.test;

import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.ECK1;
import com.telnotia.byteChat.crypto.ECK1Constant;
import com.telnotia.byteChat.crypto.ECPoint;

import java.math.BigInteger;
import java.util.Arrays;

public class CryptoTest {

    String TAG = "CryptoTest";
    /**
     * Round count shared by every loop in this class.
     */
    int nParam1 = 10;
    /**
     * Null until run_test sets it; tests that log to the view use whatever is stored here.
     */
    LinearLayout view = null;
    public void run_test(LinearLayout view) {
        this.view = view;
        Log.d(view, TAG, "TEST SUITE "+ TAG);
    }

    /** simple test to verify (k*(Pv*G) + M) - Pv*(k*G) == M
     * meaning test funcs: ECmult + ECmultp + ECxToy + ECadd + ECsubtract
     */
    public void run_enc_point_2_test(String TAG_COMP) {
        Crypto crypto = new Crypto();
        ECK1 eck1 = new ECK1();
        int passed =0;
        int count =0;
        for(int i=0;i<this.nParam1;i++){
            // Two random scalars; multiplying each one's point by the other gives (k*Pv)*G both
            // times.
            byte[] pv = crypto.generateNewPrivateKey();
            byte[] k = crypto.generateNewPrivateKey();
            BigInteger nK1 = new BigInteger(1,pv);
            BigInteger mK1  = new BigInteger(1,k);
            ECPoint ecPoint1 = eck1.ECmult(nK1);
            ECPoint ecPoint2 = eck1.ECmult(mK1);
            ECPoint ecP1 = eck1.ECmultp(ecPoint1,mK1);
            ECPoint ecP2 = eck1.ECmultp(ecPoint2,nK1);
            byte [] privk = crypto.generateNewPrivateKey();
            // The message point M takes its x from createValidMsg on a third key and its y from
            // the first root that ECxToy returns.
            BigInteger msg = new BigInteger(1,crypto.createValidMsg(privk));
            BigInteger msgy = eck1.ECxToy(msg)[0];
            ECPoint ecpMsg = new ECPoint(msg,msgy);
            ecP1 = eck1.ECadd(ecP1,ecpMsg);
            // The sum is not stored, so ecP2 stays Pv*(k*G) and ecP1 - ecP2 should leave exactly
            // M.
            eck1.ECadd(ecP2,ecpMsg);

            ECPoint ecPy2y1 = eck1.ECsubtract(ecP1,ecP2);

            BigInteger msg_xD = ecPy2y1.x;
            BigInteger msg_yD = ecPy2y1.y;
            count ++;
            // Both coordinates must match, so a wrong sign of y after the subtraction also fails
            // the round.
            boolean is_test_pass = msg.equals(msg_xD) && msgy.equals(msg_yD);
            if(is_test_pass) {
                passed++;
                Log.d(view, TAG, TAG_COMP, "PASSED " + i+"/"+nParam1);
            }
            else {
                Log.d(view, TAG, TAG_COMP, "FAILED ######");
                Log.d(view, TAG, TAG_COMP, "msg:" + msg);
                Log.d(view, TAG, TAG_COMP, "r_x:" + msg_xD);
                Log.d(view, TAG, TAG_COMP, "msY:" + msgy);
                Log.d(view, TAG, TAG_COMP, "r_Y:" + msg_yD);
            }
        }
        Log.d(TAG, TAG_COMP, "\tpassed:" + passed+"/"+ count);
    }

    /** simple test to verify k*(Pv*G) == Pv*(k*G)
     * meaning test funcs: ECmult + ECmultp
     */
    public void run_enc_point_test(String TAG_COMP) {
        Crypto crypto = new Crypto();
        ECK1 eck1 = new ECK1();
        int passed =0;
        int count =0;
        for(int i=0;i<this.nParam1;i++){
            byte[] pv = crypto.generateNewPrivateKey();
            byte[] k = crypto.generateNewPrivateKey();
            BigInteger nK1 = new BigInteger(1,pv);
            BigInteger mK1  = new BigInteger(1,k);
            ECPoint ecPoint1 = eck1.ECmult(nK1);
            ECPoint ecPoint2 = eck1.ECmult(mK1);
            ECPoint ecP1 = eck1.ECmultp(ecPoint1,mK1);
            ECPoint ecP2 = eck1.ECmultp(ecPoint2,nK1);
            count ++;
            boolean is_test_pass = ecP1.x.equals(ecP2.x) && ecP1.y.equals(ecP2.y);
            if(is_test_pass) {
                passed++;
                Log.d(TAG, TAG_COMP, "PASSED " + i+"/"+nParam1);
            }
            else {
                // The failing scalars are logged so the round can be replayed.
                Log.d(TAG, TAG_COMP, "FAILED ###### k:" + mK1 + " Pv:" + nK1);

            }
        }
        Log.d(TAG, TAG_COMP, "\tpassed:" + passed+"/"+ count);
    }

    /** simple test to verify (n+m)*G - m*G == n*G and (n+m)*G - n*G == m*G
     */
    public void run_subtraction_test(String TAG_COMP) {
        Crypto crypto = new Crypto();
        ECK1 eck1 = new ECK1();
        int passed =0;
        int count =0;
        for(int i=0;i<this.nParam1;i++){
            byte[] rv1 = crypto.generateNewPrivateKey();
            byte[] rv2 = crypto.generateNewPrivateKey();
            BigInteger n = new BigInteger(1,rv1);
            BigInteger m  = new BigInteger(1,rv2);
            // n + m is not reduced, so ECmult here receives a scalar larger than either key.
            BigInteger mn =  n.add(m);
            ECPoint nG = eck1.ECmult(n);
            ECPoint mG = eck1.ECmult(m);
            ECPoint mnG = eck1.ECmult(mn);
            ECPoint mnG_mG = eck1.ECsubtract(mnG,mG); // subtracting mG
            ECPoint mnG_nG = eck1.ECsubtract(mnG,nG); // subtracting nG
            count ++;
            // Both subtractions are checked in the same round; a mismatch in any of the four
            // coordinates fails it.
            boolean is_test_pass = mnG_mG.x.equals(nG.x) && mnG_mG.y.equals(nG.y) && mnG_nG.x.equals(mG.x) && mnG_nG.y.equals(mG.y);
            if(is_test_pass) {
                passed++;
                Log.d(TAG, TAG_COMP, "PASSED " + i+"/"+nParam1);
            }
            else {
                Log.d(TAG, TAG_COMP, "FAILED i:" + i);
                Log.d(TAG, TAG_COMP, "mnG_mG.x:" + mnG_mG.x);
                Log.d(TAG, TAG_COMP, "....nG.x:" + nG.x);
                Log.d(TAG, TAG_COMP, "mnG_mG.y:" + mnG_mG.y);
                Log.d(TAG, TAG_COMP, "....nG.y:" + nG.y);
                Log.d(TAG, TAG_COMP, "mnG_nG.x:" + mnG_nG.x);
                Log.d(TAG, TAG_COMP, "....mG.x:" + mG.x);
                Log.d(TAG, TAG_COMP, "mnG_nG.y:" + mnG_nG.y);
                Log.d(TAG, TAG_COMP, "....mG.y:" + mG.y);

            }
        }
        Log.d(TAG, TAG_COMP, "\tpassed:" + passed+"/"+ count);
    }

    /** simple test to  verify m*(n*G) == (m*n)*G
     */
    public void run_scaler_mult_point_test(String TAG_COMP) {
        Crypto crypto = new Crypto();
        ECK1 eck1 = new ECK1();
        int passed =0;
        int count =0;
        for(int i=0;i<this.nParam1;i++){
            byte[] rv1 = crypto.generateNewPrivateKey();
            byte[] rv2 = crypto.generateNewPrivateKey();
            BigInteger n = new BigInteger(1,rv1);
            BigInteger m  = new BigInteger(1,rv2);
            ECPoint ecp1 = eck1.ECmult(n);
            ECPoint ecp2 =  eck1.ECmultp(ecp1,m);
            // The product is not reduced either, so this also checks that ECmult accepts a scalar
            // about twice the bit length of a key and still lands on the same point as two
            // separate multiplications.
            BigInteger mn =  n.multiply(m);
            ECPoint ecp3 =  eck1.ECmult(mn);
            count ++;
            boolean is_test_pass = ecp3.x.equals(ecp2.x) && ecp3.y.equals(ecp2.y);
            if(is_test_pass) {
                passed++;
                Log.d(TAG, TAG_COMP, "PASSED n:" + n + " m:" + m);
            }
            else {
                Log.d(TAG, TAG_COMP, "FAILED ###### n:" + n + " m:" + m);

            }
        }
        Log.d(TAG, TAG_COMP, "\tpassed:" + passed+"/"+ count);
    }

    /** rebuilds the public point from its compressed form (sign byte + x) and compares it with rv*G
     */
    public void run_reverse_point_test(String TAG_COMP) {

        Crypto crypto = new Crypto();
        ECK1 eck1 = new ECK1();
        int passed =0;
        int count =0;
        for(int i=0;i<this.nParam1;i++){
            byte[] rv = crypto.generateNewPrivateKey();
            byte[] pubk = crypto.privateToPublic(rv);
            Log.d(TAG, TAG_COMP, "pubk:"+pubk.length+":" + CryptoUtils.byteArrayToBase64x(pubk));
            ECPoint ecP = new ECPoint();
            // pubk is the compressed key: byte 0 carries the parity of y in its lowest bit and
            // bytes 1 to 32 hold x.
            byte [] y_sign = Arrays.copyOfRange(pubk,0,1);
            BigInteger f1 = new BigInteger(1,y_sign);
            boolean y_sign_bit = f1.testBit(0);
            ecP.x = new BigInteger(1,Arrays.copyOfRange(pubk,1,33));
            // ECxToy returns both square roots; if the lowest bit of yy[0] differs from the stored
            // parity, yy[1] is used instead. For example, a stored bit of 1 with an even yy[0]
            // selects yy[1].
            BigInteger [] yy = eck1.ECxToy(ecP.x);
            ecP.y = yy[0];
            boolean ecPy_sign = ecP.y.testBit(0);
            if(y_sign_bit != ecPy_sign) {
                ecP.y = yy[1];
            }

            BigInteger rvBig = new BigInteger(1, rv);
            ECPoint ecPy = eck1.ECmult(rvBig);

            count ++;
            boolean is_test_pass = ecP.x.equals(ecPy.x) && ecP.y.equals(ecPy.y);
            // No per-round log here, only the final count.
            if(is_test_pass)passed++;
        }
        Log.d(TAG, TAG_COMP, "\tpassed:" + passed+"/"+ count);
    }


    public void run_ECK1ConstTime_test(String TAG_COMP) {
        TimerForTest timerForTest = new TimerForTest();
        timerForTest.startTimer();
        // Only the setup of ECK1Constant is timed; getTotalTime is divided by 1E06 to print
        // milliseconds, which reads it as nanoseconds.
        ECK1Constant.initialize8Bytes();
        timerForTest.endTimer();
        Log.d(view, TAG, TAG_COMP, "\tTime req to initialize :" + timerForTest.getTotalTime()/1E06 + "ms");
    }

    /**
     * Template loop whose condition is a constant, so it always reports nParam1 passes.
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
