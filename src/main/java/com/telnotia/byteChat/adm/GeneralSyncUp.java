/*
 * Sends a device's key, location, countries and languages to a node's genSync endpoint and applies
 * the signed reply. The request is posted through JsonTask with this object as callback, and
 * onJsonResponse hands the reply to the router. The router requires a server signature from
 * JsonSign.verifySign, records the sync time, decompresses cdata, rejects stale payloads and
 * dispatches each syncData entry by subSyncName. Handlers can post notifications, overwrite
 * setting keys, or change the mainSwitch and resReason values that UnifiedRestricted displays.
 */
package com.telnotia.byteChat.adm;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.notification.NotificationHelper;
import com.telnotia.byteChat.online.JsonTask;
import com.telnotia.byteChat.settings.Settings;
import com.telnotia.byteChat.utils.RandomNumberUtil;
import com.telnotia.byteChat.utils.TextCompressor;
import com.telnotia.byteChat.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralSyncUp implements JsonTask.JsonCallback {
    private static final String TAG="GeneralSyncUp";
    Context context;
    public  GeneralSyncUp(Context context){
        this.context=context;
    }
    /**
     * Builds the body by hand: country and lang become JSON string arrays, e.g. {"us","ca"} gives
     * ["us","ca"] and an empty array gives [], while lon and lat are sent as quoted strings.
     */
    public void genSyncUp(String node_url,String lon,String lat,String[] country,String[] lang,String pubk){
        String gurl=node_url+"/api/v1/genSync";
        String jlang="[";
        String jcountry="[";
        for(String e:country){
            // The length check works because the buffer holds just "[" until the first element is
            // added.
            if(jcountry.length()>1){
                jcountry+=",";
            }
            jcountry+="\""+e+"\"";
        }
        for(String e:lang){
            if(jlang.length()>1){
                jlang+=",";
            }
            jlang+="\""+e+"\"";
        }
        jcountry+="]";
        jlang+="]";
        String gjson="{ " +
                "\"pubk\":\""+pubk+"\"," +
                "\"lon\":\""+lon+"\"," +
                "\"lat\":\""+lat+"\"," +
                "\"country\":"+jcountry+"," +
                "\"lang\":"+jlang+"" +
                "}";
        // The reply is delivered to onJsonResponse of this same instance.
        JsonTask genSyncTask=new JsonTask(this);
        genSyncTask.execute(gurl,gjson);
    }

    @Override
    public void onJsonResponse(String response) {
        Log.d(TAG,"res:"+response);
        processGenSyncResRouter(response);
    }
    /**
     * Every exception is logged and swallowed, so a reply that fails partway keeps whatever was
     * already applied, such as the sync timestamp or earlier syncData entries.
     */
    public void processGenSyncResRouter( String response){
        try{
            JSONObject resjson=new JSONObject(response);
            long sres= JsonSign.verifySign(resjson);
            // verifySign sets bit 4 for a valid server signature and returns -1 on any mismatch,
            // so a value of 4 or more means the server signature passed and no other check failed.
            if(sres>=4){
                // Stored as soon as the signature passes, before the age check, so even a stale or
                // empty payload pushes the next sync back by a full interval.
                Settings.setSetting(context,AdmSettingKey.LAST_GEN_SYNC_TS,TimeUtil.getTimeStampMillisString());
                if(resjson.has("cdata")){
                    String gencdata=resjson.getString("cdata");
                    gencdata=TextCompressor.decompress(gencdata);
                    if(gencdata.length()>0){
                        JSONObject gencdatajson=new JSONObject(gencdata);

                        // A payload without ts skips the age check.
                        if(gencdatajson.has("ts")){
                            long ts=gencdatajson.getLong("ts");
                            long ctime=TimeUtil.getTimeStampMillis();
                            long vt=Long.parseLong(Settings.getSetting(context,AdmSettingKey.GEN_SYNC_VALIDITY,AdmSettingKey.GEN_SYNC_VALIDITY_DEF));
                            // With the default validity of 720000000 ms, ctime 1000000000 and ts
                            // 200000000 give 800000000 > 720000000, so the payload is dropped.
                            if((ctime-ts)>vt){
                                Log.e(TAG,"time stamp is too old to use");
                                return;
                            }
                        }
                        if(gencdatajson.has("syncName")){
                            String syncName=gencdatajson.getString("syncName");
                            if(syncName.equals("genSync")){
                                JSONArray jarray=gencdatajson.getJSONArray("syncData");
                                for(int i=0;i<jarray.length();i++){
                                    JSONObject sobj=jarray.getJSONObject(i);
                                    String subSyncName=sobj.getString("subSyncName");
                                    // Unknown names are ignored; an entry lacking subSyncName
                                    // makes getString throw, which ends processing of the
                                    // remaining entries.
                                    switch (subSyncName){
                                        case "mainSwitch":
                                            processGenSyncMainSwitch(sobj);
                                            break;
                                        case "notification":
                                            processGenSyncNotify(sobj);
                                            break;
                                        case "settingUpdate":
                                            processGenSyncSettingUpdate(sobj);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }else{
                Log.e(TAG,"genSync server auth fails "+sres);
                return;
            }
        }catch (Exception e){
            Log.e(TAG,"json error: "+e.getMessage());
        }
    }
    private void processGenSyncNotify(JSONObject genSyncJobj){
        try{
            if(genSyncJobj.has("notifications")){
                JSONArray noJarray=genSyncJobj.getJSONArray("notifications");
                for(int ni=0;ni<noJarray.length();ni++){
                    JSONObject noti=noJarray.getJSONObject(ni);
                    // Entries lacking msg or sub_msg are skipped without stopping the loop.
                    if(noti.has("msg")&&noti.has("sub_msg")){
                        Log.d(TAG,"notification "+noti.getString("msg")+":"+noti.getString("sub_msg"));
                        NotificationHelper notificationHelper=new NotificationHelper(context);
                        notificationHelper.createNotification(noti.getString("msg"),noti.getString("sub_msg"),"Notify",false);
                    }
                }
            }
            if(genSyncJobj.has("notifications_random")){
                JSONArray noJarray=genSyncJobj.getJSONArray("notifications_random");
                // Only one entry of notifications_random is shown, chosen by randomNumberBetween
                // over 0 and the array length.
                int ni=RandomNumberUtil.randomNumberBetween(0,noJarray.length());
                JSONObject noti=noJarray.getJSONObject(ni);
                if(noti.has("msg")&&noti.has("sub_msg")){
                    Log.d(TAG,"notification "+noti.getString("msg")+":"+noti.getString("sub_msg"));
                    NotificationHelper notificationHelper=new NotificationHelper(context);
                    notificationHelper.createNotification(noti.getString("msg"),noti.getString("sub_msg"),"Notify",false);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes each key/val pair directly into the setting database; a later pair with the same key
     * overwrites an earlier one, and pairs lacking either field are skipped.
     */
    private void processGenSyncSettingUpdate(JSONObject genSyncJobj){
        SettingDBShim settingDBShim=new SettingDBShim(context);
        try{
            if(genSyncJobj.has("settings")){
                JSONArray jarray=genSyncJobj.getJSONArray("settings");
                for(int i=0;i<jarray.length();i++){
                    JSONObject sobj=jarray.getJSONObject(i);

                    if(sobj.has("key")&&sobj.has("val")){

                        Log.d(TAG,"updating setting "+sobj.getString("key")+":"+sobj.getString("val"));
                        settingDBShim.setSetting(sobj.getString("key"),sobj.getString("val"));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    private void processGenSyncMainSwitch(JSONObject genSyncJobj){
        SettingDBShim settingDBShim=new SettingDBShim(context);
        // Read before parsing so both writes can be skipped when the action is unchanged.
        String saction=settingDBShim.getSetting("mainSwitch");
        try{
            String subSyncAction =genSyncJobj.getString("subSyncAction");
            Log.d(TAG,"mainSwitch!"+genSyncJobj.getString("subSyncName")+" "+ subSyncAction);
            if(!subSyncAction.equals(saction)){
                settingDBShim.setSetting("mainSwitch",genSyncJobj.getString("subSyncAction"));
                // If resReason is missing, getString throws after mainSwitch was already written,
                // so the new action is kept with the old reason.
                settingDBShim.setSetting("resReason",genSyncJobj.getString("resReason"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
