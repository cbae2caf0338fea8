/*
 * Holds a signed message as four byte arrays (message, signature, rx and an optional extra). It
 * converts them to and from a flat JSON object whose values are base64x text made by CryptoUtils.
 * getJSONString always writes all four keys, using an empty string for a missing extra, and the
 * JSON constructor reads them back.
 */
package com.telnotia.byteChat.crypto.data;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.CryptoUtils;

import org.json.JSONObject;

public class SIGNATURE {

    private static final String TAG = "SIGNATURE";

    public byte[] msg;
    public byte[] signature;
    public byte[] rx;
    public byte[] extra;

    public SIGNATURE(byte[] msg, byte[] sign, byte[] rx, byte[] extra){
        this.msg = msg;
        this.signature= sign;
        this.rx = rx;
        this.extra = extra;
    }
    /**
     * Parse failures are logged, not thrown, so bad input yields an object whose unset fields stay
     * null. Missing keys are skipped in the same way.
     */
    public SIGNATURE(String json_signature){
        try {
            JSONObject json = new JSONObject(json_signature);
            if (json.has("msg")) {
                this.msg = CryptoUtils.base64xToByteArray(json.getString("msg"));
            }
            if (json.has("signature")) {
                this.signature = CryptoUtils.base64xToByteArray(json.getString("signature"));
            }
            if (json.has("rx")) {
                this.rx = CryptoUtils.base64xToByteArray(json.getString("rx"));
            }
            if (json.has("extra")) {
                // An empty extra, which getJSONString writes for a null one, leaves extra null, so
                // a round trip keeps it absent.
                if(!json.getString("extra").equals("")){
                    this.extra = CryptoUtils.base64xToByteArray(json.getString("extra"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error while parsing json sign");
        }
    }

    public void setExtra(byte[] extra){
        this.extra = extra;
    }
    public String getJSONString(){
        String str = "";
        String v_extra = "";
        if(this.extra != null){
            v_extra = CryptoUtils.byteArrayToBase64x(this.extra);
        }
        str = "{"+"\"msg\":"+"\""+CryptoUtils.byteArrayToBase64x(this.msg)+"\",";
        str +=        "\"signature\":"+"\""+CryptoUtils.byteArrayToBase64x(this.signature)+"\",";
        str +=        "\"rx\":"+"\""+CryptoUtils.byteArrayToBase64x(this.rx)+"\",";
        str +=        "\"extra\":"+"\""+ v_extra +"\"";
        str += "}";
        return str;
    }
}
