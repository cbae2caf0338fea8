/*
 * Defines the keys kept in the settings store, together with the string values each key may hold,
 * so readers and writers compare against the same codes. Flags use "T"/"F", the swipe direction
 * uses "H"/"V", and the age rating uses "G"/"P"/"R". The two static helpers turn a stored rating
 * code into display text taken from string resources.
 */
package com.telnotia.byteChat.settings;

import android.content.Context;

import com.telnotia.byteChat.R;

public class SettingKV {

    public static final String IS_FIRST_TIME = "is_first_time";
    public static final String IS_FIRST_TIME_VAL_T = "T";
    public static final String IS_FIRST_TIME_VAL_F = "F";

    public static final String IS_LIKE_SOUND_ON = "is_like_sound_on";
    public static final String IS_LIKE_SOUND_ON_VAL_T = "T";
    public static final String IS_LIKE_SOUND_ON_VAL_F = "F";

    public static final String SWIPE_DIRECTION = "swipe_direction";
    public static final String SWIPE_DIRECTION_VAL_H = "H";
    public static final String SWIPE_DIRECTION_VAL_V = "V";

    public static final String DOWNLOADED_VIDEO_NO_LIMIT = "downloaded_vid_limit";
    public static final String DOWNLOADED_VIDEO_NO_LIMIT_VAL_DEFAULT = "250";


    public static final String IS_FULL_SCREEN = "is_full_screen";
    public static final String IS_FULL_SCREEN_VAL_T = "T";
    public static final String IS_FULL_SCREEN_VAL_F = "F";

    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA = "daily_online_download_quota";
    // 1 MB
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_1M = "1048576";
    /**
     * Quota values are byte counts written as decimal strings, each a multiple of 1048576. From
     * VAL_2000M upward they exceed Integer.MAX_VALUE, so readers must parse them as long, as
     * Settings does. SettingInteraction cycles through them in the order they are added to its
     * list.
     */
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_10M = "10485760";
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_50M = "52428800";
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_100M = "104857600";
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_250M = "262144000";
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_500M = "524288000";
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_1000M = "1073741824";
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_2000M = "2147483648";
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_5000M = "5368709120";
    public static final String DAILY_ONLINE_DOWNLOAD_QUOTA_VAL_INF = "1000000000000000";




    public static final String AGE_RESTRICTION = "age_restriction";
    public static final String AGE_RESTRICTION_G = "G";
    public static final String AGE_RESTRICTION_P = "P";
    public static final String AGE_RESTRICTION_R = "R";

    /**
     * Maps a rating code to its display label, and any unrecognised code shows as unrestricted. S
     * must not be null, since switching on a null String throws NullPointerException.
     */
    public static String ageRestrictionS2F(Context context, String S){
        switch (S){
            case SettingKV.AGE_RESTRICTION_G: return context.getString(R.string.rating_unrestricted);
            case SettingKV.AGE_RESTRICTION_P: return context.getString(R.string.rating_pg);
            case SettingKV.AGE_RESTRICTION_R: return context.getString(R.string.rating_restricted);
            default: return context.getString(R.string.rating_unrestricted);
        }
    }

    /**
     * Gives the longer description for a rating code. Unlike the label helper, its fallback for an
     * unknown code is a fixed English sentence rather than a resource string.
     */
    public static String ageRestrictionS2Desc(Context context, String S){
        switch (S){
            case SettingKV.AGE_RESTRICTION_G: return context.getString(R.string.suitable_all);
            case SettingKV.AGE_RESTRICTION_P: return context.getString(R.string.content_guidance);
            case SettingKV.AGE_RESTRICTION_R: return context.getString(R.string.mature_content_limited);
            default: return "Suitable for all audiences.";
        }
    }

    public static final String LAST_CONT_SYNC_TS_SEC = "lastContSyncTS";
    public static final String LAST_CONT_SYNC_TS_INTERVAL_SEC = "lastContSyncTSIntervalSec";

}
