/*
 * Declares a few setting keys with their default values and seeds those defaults into the settings
 * store. setDefaultValues fills only entries that are still empty, so it can run before these keys
 * are first read.
 */
package com.telnotia.byteChat.settings;

import android.content.Context;

import com.telnotia.byteChat.db.settingDB.SettingDBShim;

public class SettingKey {

    public static String MIN_SHORTS_VIEWS_TO_UPDATE = "minShortViewUpdate";
    public static String MIN_SHORTS_VIEWS_TO_UPDATE_DEF = "300";

    public static String LAST_VIEW_2_VIEWC_TS = "lastV2VcTS";
    public static String LAST_VIEW_2_VIEWC_TS_DEF = "0";

    public static String VIEW_2_VIEWC_MIN_INTERVAL = "V2VcMinInterval";
    public static String VIEW_2_VIEWC_MIN_INTERVAL_DEF = "14400000"; //4h in ms


    /**
     * A stored empty string counts as unset. Any other stored value, even one that differs from
     * the default, is left as it is, so calling this again never overwrites a value that was
     * already set.
     */
    private static void setSingleDefault(SettingDBShim settingDBShim, String key, String def){
        String value = settingDBShim.getSetting(key);
        if(value.equals("")){
            settingDBShim.setSetting(key,def);
        }
    }

    public static void setDefaultValues(Context context){
        SettingDBShim settingDBShim = new SettingDBShim(context);
        setSingleDefault(settingDBShim,SettingKey.MIN_SHORTS_VIEWS_TO_UPDATE,SettingKey.MIN_SHORTS_VIEWS_TO_UPDATE_DEF);
        setSingleDefault(settingDBShim,SettingKey.LAST_VIEW_2_VIEWC_TS,SettingKey.LAST_VIEW_2_VIEWC_TS_DEF);
        setSingleDefault(settingDBShim,SettingKey.VIEW_2_VIEWC_MIN_INTERVAL,SettingKey.VIEW_2_VIEWC_MIN_INTERVAL_DEF);
    }

}
