/*
 * Logs the default and system locale values from LocaleUtil, then the lists of all available
 * countries, languages and locales, and finally the passed sample text.
 */
package com.telnotia.byteChat.test;

import android.content.Context;
import android.widget.LinearLayout;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.locale.LocaleUtil;

public class LocaleTest {
    private static final String TAG = "LocaleTest";

    public static void runTests(Context context, LinearLayout linearLayout) {
        // The sample string is a fixed value that is only echoed in the last log line.
        sampleTest1(context, linearLayout, "sample data");
    }

    private static boolean sampleTest1(Context context, LinearLayout linearLayout, String testData) {
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getDefaultCountry()+" " );
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getDefaultDisplayCountry()+" " );
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getDefaultLanguage()+" " );
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getDefaultDisplayLanguage()+" " );
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getSystemCountry()+" " );
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getSystemLanguage() +" " );
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getSystemLocale() +" " );
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getAllAvailableCountries()+" " );
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getAllAvailableLangs()+" " );
        Log.d(linearLayout,TAG, "sample: " +LocaleUtil.getAllAvailableLocales()+" " );
        Log.d(linearLayout,TAG, "sample: " +testData+" " );
        // No value is checked; the method returns true whatever LocaleUtil gives, so the output
        // must be read from the log view.
        return true;
    }
}
