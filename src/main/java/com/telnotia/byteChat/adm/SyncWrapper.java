/*
 * Gates the general sync on elapsed time and fills the request from locally stored location,
 * locale and profile key. The constructor loads these into static fields, so every instance shares
 * the values loaded by the most recent construction.
 */
package com.telnotia.byteChat.adm;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.locale.LocaleSettingKV;
import com.telnotia.byteChat.profile.Profile;
import com.telnotia.byteChat.settings.Settings;
import com.telnotia.byteChat.utils.TimeUtil;

public class SyncWrapper {
    private static final String TAG="SyncWrapper";
    Context context;
    private static String country_code="";
    private static String lang="";
    private static String lat="";
    private static String lon="";
    private static String pubk="";
    public SyncWrapper(Context context){
        this.context=context;
        fill_locale_information();
    }
    private void fill_locale_information(){
        SettingDBShim settingDBShim=new SettingDBShim(context);
        lat=settingDBShim.getSetting("location_last_known_lat");
        lon=settingDBShim.getSetting("location_last_known_lon");
        lang=settingDBShim.getSetting(LocaleSettingKV.LOCALE_LANG_CODE);
        country_code=settingDBShim.getSetting(LocaleSettingKV.LOCALE_COUNTRY_CODE);
        pubk=(new Profile(context)).getPubKfromStorageB64x();
    }

    public void startGenSync(){
        Log.d(TAG,"startGenSync........");
        long itvl=Long.parseLong(Settings.getSetting(context,AdmSettingKey.GEN_SYNC_INTERVAL,AdmSettingKey.GEN_SYNC_INTERVAL_DEF));
        // With no recorded sync, the default is the current time, so the first call sees no
        // elapsed time and waits a full interval.
        long lstss=Long.parseLong(Settings.getSetting(context,AdmSettingKey.LAST_GEN_SYNC_TS,TimeUtil.getTimeStampMillisString()));
        // With the default 7200000 ms interval, a last sync at 1000 allows the next one from
        // 7201000.
        if((TimeUtil.getTimeStampMillis()-lstss)>=itvl){
            // Always targets the first known domain.
            String node_url= knownK.known_domains[0];
            GeneralSyncUp generalSyncUp=new GeneralSyncUp(context);
            generalSyncUp.genSyncUp(node_url,lon,lat,new String[]{country_code},new String[]{lang},pubk);
        }else{
            Log.e(TAG,"too early for general sync");
        }
    }

}
