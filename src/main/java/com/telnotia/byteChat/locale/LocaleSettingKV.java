/*
 * Holds the setting keys and defaults that LocationTrigger reads through Settings and writes
 * through Settings and SettingDBShim. The interval defaults are millisecond counts stored as
 * strings, so callers convert them with Long.parseLong.
 */
package com.telnotia.byteChat.locale;

public class LocaleSettingKV {

    public static final String LOCALE_FETCH_INTERVAL = "locale_fetch_interval";
    /**
     * Evaluates to 86400000, stored as a String because setting values are read back as strings.
     */
    public static final String LOCALE_FETCH_INTERVAL_DEF = String.valueOf(24L * 60 * 60 * 1000); // 24hrs

    public static final String LOCATION_FETCH_INTERVAL = "location_fetch_interval";
    /**
     * 72 hours evaluates to 259200000 ms.
     */
    public static final String LOCATION_FETCH_INTERVAL_DEF = String.valueOf(72L * 60 * 60 * 1000); // 72hrs


    public static final String LOCALE_COUNTRY_CODE = "locale_country_code";
    public static final String LOCALE_LANG_CODE = "locale_lang_code";
    public static final String LOCALE_LAST_FETCH_TS = "locale_last_fetch_ts";  // Unix timestamp in ms when last fetched

    public static final String LOCATION_LAST_KNOWN_LAT = "location_last_known_lat"; // String from double
    public static final String LOCATION_LAST_KNOWN_LON = "location_last_known_lon"; // String from double
    public static final String LOCATION_LAST_FETCH_TS = "location_last_fetch_ts";

}
