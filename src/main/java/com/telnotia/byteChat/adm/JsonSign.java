/*
 * Checks and creates signed JSON items whose signatures cover a SHA-256 hash of the item itself.
 * verifySign clones the item, checks the optional user, client and server signature blocks, strips
 * them along with id and temp, hashes what remains and requires every signature msg and any id to
 * equal that hash. signJson hashes the same way and attaches sign and csign blocks, so signer and
 * verifier agree only when both serialize the stripped item identically.
 */
package com.telnotia.byteChat.adm;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.data.SIGNATURE;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.utils.ChecksumCalculator;
import com.telnotia.byteChat.utils.JsonSorter;

import org.json.JSONObject;

public class JsonSign {
    private static final String TAG="JsonSign";
    /**
     * The public key checked against is the signature's own extra field, so this confirms the
     * signature matches that embedded key.
     */
    public static boolean verifySignJson(JSONObject jsign, Crypto crypto){
        SIGNATURE signature=new SIGNATURE(jsign.toString());
        return crypto.verifyMessage(signature.signature,signature.msg,signature.rx,signature.extra);
    }
    /**
     * Checked against the key that AdmCrypto sums from the signature's extra.
     */
    public static boolean verifyCSignJson(JSONObject jcsign){
        SIGNATURE signature=new SIGNATURE(jcsign.toString());
        return AdmCrypto.verify_client_sign(signature);
    }

    /**
     * AdmCrypto reads extra, signature, msg and rx from this serialized block.
     */
    public static boolean verifySSignJson(JSONObject jssign){
        String sreferencesigncmp=jssign.toString();
        return AdmCrypto.verify_server_signature_json(sreferencesigncmp);
    }
    // bit 1: user sign, bit 2: client sign, bit 4: server sign; -1 on any mismatch
    public static long verifySign(JSONObject jitem_sign){
        long sreasons=0;
        try{
            // Works on a copy rebuilt from the text, so the remove calls below never alter the
            // caller's object.
            String news= jitem_sign.toString();
            JSONObject item_sign=new JSONObject(news);
            Crypto crypto=new Crypto();
            String susery="";
            if(item_sign.has("sign")){
                try{
                    JSONObject jsign=item_sign.getJSONObject("sign");
                    susery=jsign.getString("msg");
                    if(verifySignJson(jsign,crypto)) sreasons|=1;
                    else sreasons=-1;
                }catch (Exception e){
                    Log.e(TAG,"error while json sign verification");
                    sreasons=-1;
                }
                // Each block is removed even when its check failed, so the hash below covers only
                // the signed content.
                item_sign.remove("sign");
            }
            String scsusery="";
            if(item_sign.has("csign")){
                try{
                    JSONObject jcsign=item_sign.getJSONObject("csign");
                    scsusery=jcsign.getString("msg");
                    if(verifyCSignJson(jcsign)){
                        // A bit is added only while the result is not -1, so once any check fails
                        // the result stays -1 through the later blocks.
                        if(sreasons>=0){
                            sreasons|=2;
                        }
                    }else{
                        sreasons=-1;
                    }
                }catch (Exception e){
                    Log.e(TAG,"error while json csign verification");
                    sreasons=-1;
                }
                item_sign.remove("csign");
            }
            String sssusery="";
            if(item_sign.has("ssign")){
                try{
                    JSONObject jssign=item_sign.getJSONObject("ssign");
                    sssusery=jssign.getString("msg");
                    if(verifySSignJson(jssign)){
                        if(sreasons>=0){
                            sreasons|=4;
                        }
                    }else{
                        sreasons=-1;
                    }
                }catch (Exception e){
                    Log.e(TAG,"error while json ssign verification");
                    sreasons=-1;
                }
                item_sign.remove("ssign");
                Log.d(TAG,"ssign res "+sreasons);
            }
            // id is read for comparison but excluded from the hash, and temp is dropped too, so
            // both can change without breaking signatures.
            String sip="";
            if(item_sign.has("id")){
                try{
                    sip=item_sign.getString("id");
                }catch (Exception e){
                    Log.e(TAG,"error while json ssign verification");
                }
                item_sign.remove("id");
            }
            if(item_sign.has("temp")){
                item_sign.remove("temp");
            }
            try{
                // Escaped slashes from toString are turned back into plain "/" before hashing,
                // matching signJson.
                String cusery=ChecksumCalculator.calculateChecksumStringBase64x(item_sign.toString().replace("\\/","/"),"SHA-256");
                // An item carrying no signature block returns -1 rather than 0.
                if(susery.equals("")&&scsusery.equals("")&&sssusery.equals("")){
                    Log.e(TAG,"No ID in any of the signs");
                    sreasons=-1;
                }
                // id is optional, but when present it must equal the computed hash.
                if((!sip.equals(""))&&(!cusery.equals(sip))){
                    Log.e(TAG,"id not same as calculated id");
                    sreasons=-1;
                }
                if(!susery.equals("")){
                    if(!susery.equals(cusery)){
                        Log.e(TAG,"id not same as sign id");
                        sreasons=-1;
                    }
                }
                if(!scsusery.equals("")){
                    if(!scsusery.equals(cusery)){
                        Log.e(TAG,"id not same as csign id");
                        sreasons=-1;
                    }
                }
                if(!sssusery.equals("")){
                    if(!sssusery.equals(cusery)){
                        Log.e(TAG,"id not same as ssign id");
                        // A server msg mismatch returns at once; the other mismatches fall through
                        // and also end in -1.
                        return -1;
                    }
                }
                return sreasons;
            }catch (Exception e){
                Log.e(TAG,"error while id verification");
                // If hashing throws, the bits gathered so far are returned without the id
                // comparisons.
                return sreasons;
            }
        }catch (Exception e){
            Log.e(TAG,"error while cloning jsonobject");
        }
        // Reached only when cloning fails, returning 0.
        return sreasons;
    }

    /**
     * reason uses the bits of verifySign: 1 adds a user sign with the profile key and 2 a client
     * csign, while bit 4 adds nothing here. On an error the partly built object is returned, e.g.
     * {} when left cannot be parsed.
     */
    public static String signJson(Context context , long reason, String left){
        JSONObject item_sign=new JSONObject();
        Profile profile=new Profile(context);
        try{
            String item=JsonSorter.sortJsonByKeysRecursively(left);
            item_sign=new JSONObject(item);
            // hashed as verifySign hashes it, with "/" unescaped
            String left_hash=ChecksumCalculator.calculateChecksumStringBase64x(item_sign.toString().replace("\\/","/"),"SHA-256");
            if((reason&1L)>0){
                // verifySign later requires each block's msg to equal this same hash string.
                SIGNATURE sign=profile.signMessage(CryptoUtils.base64xToByteArray(left_hash));
                item_sign.put("sign",new JSONObject(sign.getJSONString()));
            }
            if((reason&2L)>0){
                SIGNATURE xsign=AdmCrypto.sign_message_cli(left_hash);
                item_sign.put("csign",new JSONObject(xsign.getJSONString()));
            }
        }catch (Exception e){
            Log.e(TAG,"error while parsing signing json in signJson");
        }
        return item_sign.toString();
    }
}
