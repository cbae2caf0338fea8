/*
 * Offers static read-with-default and write helpers over the settings store, and splits the stored
 * daily download quota into shares for posts, ads and sync.
 */
package com.telnotia.byteChat.settings;

import android.content.Context;

import com.telnotia.byteChat.db.settingDB.SettingDBShim;

public class Settings{

    Context context;

    private static final String TAG = "Settings";

    public Settings(Context context){
        this.context = context;
    }




    /**
     * When a key is read while empty, the default is stored as well as returned, so later reads
     * get the same value.
     */
    public static String getSetting(Context context,String key, String default_value){
        SettingDBShim settingDBShim = new SettingDBShim(context);

        String value = settingDBShim.getSetting(key);
        if(value.equals("")){
            settingDBShim.setSetting(key,default_value);
            return default_value;
        }

        return value;
    }

    public static void setSetting(Context context, String key, String value){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        settingDBShim.setSetting(key,value);
    }



    /**
     * A stored value that cannot be parsed, such as an unset empty string, is logged and becomes
     * 0, which makes every share below 0 too.
     */
    private long getDailyTotalDataQuota(){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        try{
            return  Long.parseLong(settingDBShim.getSetting(SettingKV.DAILY_ONLINE_DOWNLOAD_QUOTA));
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The shares add up to 80% + 17% + 3% = 100%, but each cast truncates. For 1048576 bytes they
     * give 838860, 178257 and 31457, which is two bytes short of the total.
     */
    public long getDailyPostDownloadQuota(){
        return (long) (getDailyTotalDataQuota()*0.80);
    }

    public long getDailyAdDownloadQuota(){
        return (long) (getDailyTotalDataQuota()*0.17);
    }

    public long getDailySyncQuota(){
        return (long) (getDailyTotalDataQuota()*0.03);
    }


}
