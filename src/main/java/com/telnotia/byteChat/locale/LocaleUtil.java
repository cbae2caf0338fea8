/*
 * Static helpers that read locale data from two sources: the JVM default Locale, and the system or
 * context resource configuration. The getAll methods scan Locale.getAvailableLocales and skip
 * entries that lack the needed field. Duplicates are kept, so a language code appears once per
 * country variant.
 */
package com.telnotia.byteChat.locale;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Locale;

public class LocaleUtil {

    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDefaultCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getDefaultDisplayLanguage() {
        return Locale.getDefault().getDisplayLanguage();
    }

    public static String getDefaultDisplayCountry() {
        return Locale.getDefault().getDisplayCountry();
    }

    public static ArrayList<String> getAllAvailableLocales() {
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> langAndCountryCode = new ArrayList<>();
        for (Locale e : locales) {
            // Keeps only locales that have both parts, producing entries like "en - US"; a
            // language-only locale such as plain "en" is dropped.
            if (e.getLanguage().isEmpty() || e.getCountry().isEmpty()) continue;
            langAndCountryCode.add(e.getLanguage() + " - " + e.getCountry() );
        }
        return langAndCountryCode;
    }

    public static ArrayList<String> getAllAvailableLangs() {
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> langs = new ArrayList<>();
        for (Locale e : locales) {
            // No de-duplication happens, so en_US and en_GB each add "en".
            if (e.getLanguage().isEmpty()) continue;
            langs.add(e.getLanguage());
        }
        return langs;
    }

    public static ArrayList<String> getAllAvailableCountries() {
        Locale[] locales = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<>();
        for (Locale e : locales) {
            if (e.getCountry().isEmpty()) continue;
            countries.add(e.getCountry());
        }
        return countries;
    }

    public static Locale getSystemLocale() {
        // Resources.getSystem ignores any per-app or per-context override, so this is the device's
        // first preferred locale; Configuration.getLocales needs API 24.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    public static String getSystemLanguage() {
        return getSystemLocale().getLanguage();
    }

    public static String getSystemCountry() {
        return getSystemLocale().getCountry();
    }

    /** The locale that the context's resources use now. */
    public static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

}
