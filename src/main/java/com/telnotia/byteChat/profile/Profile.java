/*
 * Holds the device's identity: a signing key pair and a public channel profile (name, description,
 * logo file name). Creating a Profile runs autoSignUp, which makes and saves a new key pair on
 * first use or copies keys saved in the settings database back into files. Getters read these
 * files through InternalFileHandler, and the two key getters keep static copies shared by every
 * instance. signMessage signs with the stored private key, and validateMessage checks a signed
 * JSON message against a given public key.
 */
package com.telnotia.byteChat.profile;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.R;
import com.telnotia.byteChat.crypto.Crypto;
import com.telnotia.byteChat.crypto.CryptoUtils;
import com.telnotia.byteChat.crypto.data.SIGNATURE;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.file.InternalFileHandler;
import com.telnotia.byteChat.notification.NotificationHelper;
import com.telnotia.byteChat.utils.WordOps;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Profile {
    private static final String TAG = "Profile";
    private static final int PICK_IMAGE_REQUEST =165 ;
    /**
     * Static, so the first successful load serves every later call on every instance, and later
     * changes to the key file are not seen.
     */
    private static byte[] prvkB64X;
    private static String pubKB64x="";
    InternalFileHandler ifh;
    Context context;
    Crypto crypto;
    public Profile(Context context) {
        this.context=context;
        this.ifh=new InternalFileHandler(context);
        crypto=new Crypto();
        // Its boolean result is ignored here, so a caller that needs to know whether keys were
        // just created must call autoSignUp again.
        autoSignUp();
    }
    public boolean autoSignUp(){
        SettingDBShim dbShim= new SettingDBShim(context);
        // New keys are made only when both the private key file and the saved public key setting
        // are missing; otherwise the restore path runs.
        if(!ifh.isExists("profile_prv","prkH") && dbShim.getSetting("pbkH").equals("")){
            byte[] prk=crypto.generateNewPrivateKey();
            byte[] pbk=crypto.privateToPublic(prk);
            String prkB64x= CryptoUtils.byteArrayToBase64x(prk);
            String pbkB64x= CryptoUtils.byteArrayToBase64x(pbk);
            Log.d(TAG, "hash pubk:"+pbkB64x);
            ifh.writeToFile("profile_prv","prkH",prkB64x);
            ifh.writeToFile("profile_prv","pbkH",pbkB64x);
            ifh.writeToFile(ifh.DIR_PROFILE,"pbkH",pbkB64x);
            // If the generated name fails the channel-name pattern, nothing is saved and the
            // returned message is dropped.
            setChannelName(WordOps.randomChannelName());
            setChannelDescription("Hey there! I'm using OffLine.");
            dbShim.setSetting("pbkH",pbkB64x);
            dbShim.setSetting("prkH",prkB64x);
            NotificationHelper notificationHelper=new NotificationHelper(context);
            notificationHelper.createNotification(context.getString(R.string.welcome_bytechat),context.getString(R.string.bytechat_tag),"Anytime Anywhere",false);
        }else{
            // restoreKeyFromDBToFS returns false, so autoSignUp reports true only when a new key
            // pair has just been made.
            return restoreKeyFromDBToFS();
        }
        return true;
    }
    private boolean restoreKeyFromDBToFS(){
        SettingDBShim dbShim= new SettingDBShim(context);
        // Files are rewritten only when the private key file is gone and both settings hold
        // values, so existing files are never overwritten from the database.
        if(!ifh.isExists("profile_prv","prkH") && !dbShim.getSetting("pbkH").equals("") && !dbShim.getSetting("prkH").equals("")){
            String prkB64x=dbShim.getSetting("prkH");
            String pbkB64x=dbShim.getSetting("pbkH");
            ifh.writeToFile("profile_prv","prkH",prkB64x);
            ifh.writeToFile("profile_prv","pbkH",pbkB64x);
            ifh.writeToFile(ifh.DIR_PROFILE,"pbkH",pbkB64x);
        }
        return false;
    }
    public byte[] getPublicFromStorage() {
        if(ifh.isExists(ifh.DIR_PROFILE,"pbkH")) {
            return CryptoUtils.base64xToByteArray(ifh.readFromTextFile(ifh.DIR_PROFILE, "pbkH"));
        }
        return null;
    }
    public String getPubKfromStorageB64x(){
        // An empty string marks "not loaded yet", so a missing file is read again on each call
        // until it exists.
        if(pubKB64x.equals("")) {
            if (ifh.isExists(ifh.DIR_PROFILE, "pbkH")) {
                pubKB64x=ifh.readFromTextFile(ifh.DIR_PROFILE, "pbkH");
            }
        }
        return pubKB64x;
    }


    public byte[] getPrivateFromStorage() {
        if(prvkB64X==null){
            if(ifh.isExists("profile_prv","prkH")){
                prvkB64X= CryptoUtils.base64xToByteArray(ifh.readFromTextFile("profile_prv","prkH"));
            }
        }
        return prvkB64X;
    }
    public String setChannelName(String name){
        String res="";
        // A name must start with a letter, then have two letters or digits, then at least one
        // letter, digit, "_", "." or "-", giving a minimum of four characters: "ab1_" passes,
        // while "ab1" and "1abc" fail.
        String channelNamePattern= "^[A-Za-z][A-Za-z0-9][A-Za-z0-9][A-Za-z0-9_.-]+$";
        Pattern pattern=Pattern.compile(channelNamePattern);
        Matcher matcher=pattern.matcher(name);
        if(matcher.matches()){
            res=context.getString(R.string.successfully_saved);
            ifh.writeToFile(ifh.DIR_PROFILE,"channelName",name);
            Log.d(TAG, res+" "+name);

        }else{
            res=context.getString(R.string.channel_name_not_allowed);
            Log.d(TAG, res);
        }
        return res;
    }
    public String getChannelName(){
        if(ifh.isExists(ifh.DIR_PROFILE,"channelName")){
            return ifh.readFromTextFile(ifh.DIR_PROFILE,"channelName");
        }
        return "";
    }
    public String setChannelDescription(String description){
        String res="";
        // Lengths from 16 to 128 inclusive are saved; for example, the 29-character default set in
        // autoSignUp passes, while a 15-character text gets the too-short message.
        if (description.length()>128) {
            res=context.getString(R.string.channel_desc_too_long);
        } else if (description.length()<16) {
            res=context.getString(R.string.channel_desc_too_short);
        }else{
            res=context.getString(R.string.successfully_saved);
            ifh.writeToFile(ifh.DIR_PROFILE,"channelDescription",description);
        }
        Log.d(TAG, res);
        return res;

    }

    public String getChannelDescription(){
        if(ifh.isExists(ifh.DIR_PROFILE,"channelDescription")){
            return ifh.readFromTextFile(ifh.DIR_PROFILE,"channelDescription");
        }
        return "";
    }

    public String setChannelLogoFileName(String fileName){
        String res="";
        // The logo file must already exist in the profile directory; only its name is stored, not
        // the image.
        if(!ifh.isExists(ifh.DIR_PROFILE,fileName)){
            res="logo not found!";
        }else{
            ifh.writeToFile(ifh.DIR_PROFILE,"channelLogoFileName",fileName);
            res=context.getString(R.string.successfully_saved);
        }
        Log.d(TAG, res);
        return res;

    }
    public String getChannelLogoFileName(){
        if(ifh.isExists(ifh.DIR_PROFILE,"channelLogoFileName")){
            return ifh.readFromTextFile(ifh.DIR_PROFILE,"channelLogoFileName");
        }
        return "";
    }
    public SIGNATURE signMessage(byte[] msg){
        // This uses the cached key from getPrivateFromStorage, which stays null if the private key
        // file has never existed.
        byte[] pkB64= getPrivateFromStorage();
        return crypto.signMessage(msg,pkB64);
    }

    private byte[] base64xToBytes(String base64xString){
        return CryptoUtils.base64xToByteArray(base64xString);
    }
    /**
     * The message JSON must carry "msg", "signature" and "rx" as base64x strings, which are
     * decoded and passed to the verifier along with the decoded public key.
     */
    public boolean validateMessage(String messageJsonString,String publicK) {
        try {
            JSONObject messageJson = new JSONObject(messageJsonString);
            String mB64x = "";
            if (messageJson.has("msg")) {
                mB64x = messageJson.getString("msg");
            }
            String sB64x = "";
            if (messageJson.has("signature")) {
                sB64x = messageJson.getString("signature");
            }
            String rB64x = "";
            if (messageJson.has("rx")) {
                rB64x = messageJson.getString("rx");
            }

            // A missing or empty field, or an empty key, returns false without verifying.
            if (!publicK.equals("") && !mB64x.equals("") && !sB64x.equals("") && !rB64x.equals("")) {
                return crypto.verifyMessage(base64xToBytes(sB64x),base64xToBytes(mB64x),base64xToBytes(rB64x),base64xToBytes(publicK));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }
}
