/*
 * Derives per-message keys by summing entries of the AdmCryptoKnown key tables, one entry per byte
 * of an "extra" array, then signs and checks messages with them through Crypto. Server checks
 * rebuild the expected signer key from extra and compare it before verifying. Client signing sums
 * private scalars while client verification sums the matching public points, so the two meet only
 * when each cli_pubks entry is the public key of the cli_prvks entry at the same index.
 */
package com.telnotia.byteChat.adm;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.ECK1;
import com.telnotia.byteChat.crypto.ECPoint;
import com.telnotia.byteChat.crypto.data.SIGNATURE;

import java.math.BigInteger;

import org.json.JSONObject;

public class AdmCrypto {
    public final static String TAG="AdmCrypto";
    public static String generate_x_pubk_server(byte[] extra){
        return generate_x_pubk(extra,AdmCryptoKnown.server_pubks);
    }
    /**
     * Returns false without verifying when the key derived from extra differs from signerpubk; the
     * comparison is on strings as pubkECPointToStr renders them.
     */
    public static boolean verify_server_signature(byte[] extra,String signerpubk,byte[] signature,byte[] msg,byte[] rx){
        String calculated_signerpubk=generate_x_pubk_server(extra);
        if(calculated_signerpubk.equals(signerpubk)){
            Crypto crypto=new Crypto();
            return crypto.verifyMessage(signature,msg,rx,CryptoUtils.base64xToByteArray(signerpubk));
        }
        return false;
    }
    /**
     * Expects a JSON object with base64x fields extra, signature, msg and rx; a missing field
     * stays empty and makes the result false, and any parse or decode exception is printed and
     * also gives false.
     */
    public static boolean verify_server_signature_json(String jsonstr){


        try{
            JSONObject sjson=new JSONObject(jsonstr);
            String cextra="";
            if(sjson.has("extra")) cextra=sjson.getString("extra");
            String cfrom="";
            if(sjson.has("signature")) cfrom=sjson.getString("signature");
            String cmsg="";
            if(sjson.has("msg")) cmsg=sjson.getString("msg");
            String crx="";
            if(sjson.has("rx")) crx=sjson.getString("rx");
            // The signer key is never read from the JSON; it is always derived from extra.
            String from=AdmCrypto.generate_x_pubk_server(CryptoUtils.base64xToByteArray(cextra));
            if(cextra.equals("")||cfrom.equals("")||cmsg.equals("")||crx.equals("")||from.equals("")){
                return false;
            }
            return AdmCrypto.verify_server_signature(CryptoUtils.base64xToByteArray(cextra), from, CryptoUtils.base64xToByteArray(cfrom), CryptoUtils.base64xToByteArray(cmsg), CryptoUtils.base64xToByteArray(crx));
        }catch (Exception e ){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the private keys chosen by each byte of extra as plain big integers, with no reduction
     * here, e.g. extra {0x01, 0xff} gives cli_prvks[1] + cli_prvks[255].
     */
    public static String generate_x_cli_prvk(byte[] extra){
        BigInteger r=new BigInteger("0");
        for(int i=0;i<extra.length;i++){
            int inxt=extra[i]&0xff;
            r=r.add(CryptoUtils.byteArrayToBigInteger(CryptoUtils.base64xToByteArray(AdmCryptoKnown.cli_prvks[inxt])));
        }
        return CryptoUtils.bigIntegerToBase64x(r);
    }
    /**
     * Stores extra on the signature so a verifier can rebuild the matching public key with
     * generate_x_pubk_cli.
     */
    public static SIGNATURE sign_message_cli(byte[] extra,String msg){
        String x_cli_prvk=generate_x_cli_prvk(extra);
        Crypto crypto=new Crypto();
        SIGNATURE signature=crypto.signMessage(CryptoUtils.base64xToByteArray(msg),CryptoUtils.base64xToByteArray(x_cli_prvk));
        signature.extra=extra;
        return signature;
    }
    /**
     * Same as the overload above, but extra is 32 fresh random bytes, so each call sums a new
     * choice of 32 table entries.
     */
    public static SIGNATURE sign_message_cli(String msg){
        Crypto crypto=new Crypto();
        byte[] wrx=crypto.generateRandom32Bytes();
        String x_cli_prvk=generate_x_cli_prvk(wrx);
        SIGNATURE signature=crypto.signMessage(CryptoUtils.base64xToByteArray(msg),CryptoUtils.base64xToByteArray(x_cli_prvk));
        signature.extra=wrx;
        return signature;
    }
    public static void print_cli_pubks(){
        Crypto crypto=new Crypto();
        for(String _prvkb64x:AdmCryptoKnown.cli_prvks){
            byte[] _prvk=CryptoUtils.base64xToByteArray(_prvkb64x);
            byte[] pubk_bin=crypto.privateToPublic(_prvk);
            Log.d("AdmCrypto",CryptoUtils.byteArrayToBase64x(pubk_bin));
        }
    }
    public static String generate_x_pubk_cli(byte[] extra){
        return generate_x_pubk(extra,AdmCryptoKnown.cli_pubks);
    }
    /**
     * Passes only for a signature made with the private sum matching signature.extra, which must
     * be set.
     */
    public static boolean verify_client_sign(SIGNATURE signature){
        String x_cli_pubk=generate_x_pubk_cli(signature.extra);
        Crypto crypto=new Crypto();
        return crypto.verifyMessage(signature.signature,signature.msg,signature.rx,CryptoUtils.base64xToByteArray(x_cli_pubk));
    }

    /**
     * The first byte seeds the sum and later bytes are folded in with ECadd, so no identity point
     * is needed.
     */
    public static String generate_x_pubk(byte[] wa,String[] o_pubks){
        ECK1 eck=new ECK1();
        Crypto crypto=new Crypto();
        ECPoint pubk=null;
        // sum of the public keys selected by each byte of wa
        for(int i=0;i< wa.length;i++){
            int winxt=wa[i]&0xff;
            if (pubk==null){
                pubk=crypto.pubKToEcPoint(o_pubks[winxt]);
            }else{
                pubk=eck.ECadd(pubk,crypto.pubKToEcPoint(o_pubks[winxt]));
            }
        }
        return crypto.pubkECPointToStr(pubk);
    }
}
