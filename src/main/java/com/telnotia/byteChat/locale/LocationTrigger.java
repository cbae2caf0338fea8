/*
 * Refreshes cached location and locale values once their configured intervals have elapsed.
 * trigger reads last-fetch timestamps and intervals from Settings. For location it starts two
 * asynchronous lookups, whose success callbacks write latitude, longitude and timestamp into
 * SettingDBShim and the timestamp into Settings. The locale step then runs synchronously and
 * stores the default country and language codes in SettingDBShim.
 */
package com.telnotia.byteChat.locale;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.db.settingDB.SettingDBShim;
import com.telnotia.byteChat.settings.Settings;
import com.telnotia.byteChat.utils.TimeUtil;

public class LocationTrigger {

    private static final String TAG = "LocationTrigger";

    public static void trigger(Context context) {

        SettingDBShim settingDBShim = new SettingDBShim(context);

        // A missing timestamp falls back to "0"; a stored value that is not numeric makes
        // parseLong throw NumberFormatException.
        long lastFetchTS = Long.parseLong(
                Settings.getSetting(context, LocaleSettingKV.LOCATION_LAST_FETCH_TS, "0"));

        // When unset, this defaults to 259200000 ms (72 hours).
        long locationFetchInterval = Long.parseLong(
                Settings.getSetting(context, LocaleSettingKV.LOCATION_FETCH_INTERVAL,
                        LocaleSettingKV.LOCATION_FETCH_INTERVAL_DEF));

        if (TimeUtil.isIntervalExpired(lastFetchTS, locationFetchInterval)) {

            // Both requests below share this instance and complete asynchronously, so either or
            // both may call back; each success overwrites the same keys, and the later callback's
            // values win.
            LocationUtils locationUtils = new LocationUtils(context);

            // Get Last Known Location
            locationUtils.getLastKnownLocation(new LocationUtils.LocationListener() {
                @Override
                public void onLocationReceived(double lat, double lon) {
                    Log.d(TAG, "Last Known Location: " + lat + ", " + lon);

                    settingDBShim.setSetting(LocaleSettingKV.LOCATION_LAST_KNOWN_LAT, String.valueOf(lat));
                    settingDBShim.setSetting(LocaleSettingKV.LOCATION_LAST_KNOWN_LON, String.valueOf(lon));
                    settingDBShim.setSetting(LocaleSettingKV.LOCATION_LAST_FETCH_TS, TimeUtil.getTimeStampMillisString());

                    // The timestamp goes to both stores; Settings is the one read at the top of
                    // trigger to decide expiry.
                    Settings.setSetting(context, LocaleSettingKV.LOCATION_LAST_FETCH_TS, TimeUtil.getTimeStampMillisString());
                }

                @Override
                public void onLocationError(String error) {
                    // Errors, including a missing permission, are only logged, so the timestamp
                    // stays unchanged and the next trigger tries again.
                    Log.e(TAG, "Error: " + error);
                }
            });

            // Smart Location (Last or New)
            locationUtils.requestSmartLocation(new LocationUtils.LocationListener() {
                @Override
                public void onLocationReceived(double lat, double lon) {
                    Log.d(TAG, "Current Location: " + lat + ", " + lon);

                    settingDBShim.setSetting(LocaleSettingKV.LOCATION_LAST_KNOWN_LAT, String.valueOf(lat));
                    settingDBShim.setSetting(LocaleSettingKV.LOCATION_LAST_KNOWN_LON, String.valueOf(lon));
                    settingDBShim.setSetting(LocaleSettingKV.LOCATION_LAST_FETCH_TS, TimeUtil.getTimeStampMillisString());

                    Settings.setSetting(context, LocaleSettingKV.LOCATION_LAST_FETCH_TS, TimeUtil.getTimeStampMillisString());
                }

                @Override
                public void onLocationError(String error) {
                    Log.e(TAG, "Error: " + error);
                }
            });
        }

        // This block runs right away, not after the location callbacks, because those complete
        // asynchronously.
        long localeFetchInterval = Long.parseLong(
                Settings.getSetting(context, LocaleSettingKV.LOCALE_FETCH_INTERVAL,
                        LocaleSettingKV.LOCALE_FETCH_INTERVAL_DEF));

        long lastLocaleFetchTS = Long.parseLong(
                Settings.getSetting(context, LocaleSettingKV.LOCALE_LAST_FETCH_TS, "0"));

        if (TimeUtil.isIntervalExpired(lastLocaleFetchTS, localeFetchInterval)) {

            String countryCode = LocaleUtil.getDefaultCountry();
            String langCode = LocaleUtil.getDefaultLanguage();

            // Locale returns an empty code when country or language is unset; empty codes are
            // skipped so that earlier stored values are kept.
            if (!countryCode.equals("")) {
                settingDBShim.setSetting(LocaleSettingKV.LOCALE_COUNTRY_CODE, countryCode);
            }
            if (!langCode.equals("")) {
                settingDBShim.setSetting(LocaleSettingKV.LOCALE_LANG_CODE, langCode);
            }

            settingDBShim.setSetting(LocaleSettingKV.LOCALE_LAST_FETCH_TS, TimeUtil.getTimeStampMillisString());

        }

    }


}
