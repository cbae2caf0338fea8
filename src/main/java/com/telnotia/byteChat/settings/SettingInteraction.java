/*
 * Reads and flips user preferences stored through SettingDBShim: each getter returns the raw
 * stored string for one key, and each toggle reads that same key and writes the next value back.
 * Two-state settings swap between a pair of letter codes, while the download quota steps through a
 * fixed ladder of byte counts and wraps around. Every method opens its own SettingDBShim from the
 * held context, so nothing is kept between calls except that context.
 */
package com.telnotia.byteChat.settings;

import android.content.Context;
import android.widget.Toast;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;

import java.util.ArrayList;

public class SettingInteraction {


    Context context;

    private static final String TAG = "SettingInteraction";

    public SettingInteraction(Context context){
        this.context = context;
    }



    /**
     * An unset or unknown value is not "V", so it becomes "V"; only a stored "V" turns into "H".
     */
    public void toggleVideoSwipeDirection(){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        String value = settingDBShim.getSetting(SettingKV.SWIPE_DIRECTION);
        if(value.equals("V")){
            settingDBShim.setSetting(SettingKV.SWIPE_DIRECTION,"H");
        }else{
            settingDBShim.setSetting(SettingKV.SWIPE_DIRECTION,"V");
        }
    }

    public String getVideoSwipeDirection(){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        return settingDBShim.getSetting(SettingKV.SWIPE_DIRECTION);
    }

    public String getIsFullScreenMode(){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        return settingDBShim.getSetting(SettingKV.IS_FULL_SCREEN);
    }

    /**
     * Any value other than "T", including an unset one, becomes "T". The toast tells the user that
     * the new mode only applies after a restart.
     */
    public void toggleIsFullScreenMode(){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        String value = settingDBShim.getSetting(SettingKV.IS_FULL_SCREEN);
        if(value.equals("T")){
            settingDBShim.setSetting(SettingKV.IS_FULL_SCREEN,"F");
        }else{
            settingDBShim.setSetting(SettingKV.IS_FULL_SCREEN,"T");
        }
        Toast.makeText(context,"changes will in effect on App restart",Toast.LENGTH_SHORT).show();
    }

    public String getIsLikeSoundEnabled(){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        return settingDBShim.getSetting(SettingKV.IS_LIKE_SOUND_ON);
    }

    /**
     * Same rule as full screen: only a stored "T" is switched off, and anything else is switched
     * on.
     */
    public void toggleIsLikeSoundEnabled(){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        String value = settingDBShim.getSetting(SettingKV.IS_LIKE_SOUND_ON);
        if(value.equals("T")){
            settingDBShim.setSetting(SettingKV.IS_LIKE_SOUND_ON,"F");
        }else{
            settingDBShim.setSetting(SettingKV.IS_LIKE_SOUND_ON,"T");
        }

    }

    public String getDataLimit(){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        return settingDBShim.getSetting(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA);
    }

    /**
     * Advances the quota to the next entry of the ladder built below, smallest first. A value not
     * in the list, such as an unset one, makes indexOf return -1, so (-1+1)%10 picks the first
     * entry. The last entry, VAL_INF at index 9, gives 10%10 = 0 and wraps back to VAL_1M.
     * Example: VAL_500M at index 5 becomes VAL_1000M.
     */
    public void toggleDataLimit(){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        String value = settingDBShim.getSetting(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA);

        ArrayList<String> list = new ArrayList<>();
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_1M);
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_10M);
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_50M);
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_100M);
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_250M);
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_500M);
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_1000M);
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_2000M);
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_5000M);
        list.add(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_INF);

        int index = list.indexOf(value);
        Log.d(TAG,"data limit index: "+index);

        settingDBShim.setSetting(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA,list.get((index+1)%list.size()));
    }


}
