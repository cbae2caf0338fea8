/*
 * Reads the clock and turns millisecond time stamps into text: a local date and time, or an
 * elapsed time in the largest whole unit using localised string resources. Text input is parsed
 * first, and anything that fails to parse gives an empty string.
 */
package com.telnotia.byteChat.utils;

import android.content.Context;

import com.telnotia.byteChat.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static long getTimeStampMillis() {
        return System.currentTimeMillis();
    }

    public static String getTimeStampMillisString() {
        return String.valueOf(getTimeStampMillis());
    }

    public static long getTimeStampNanos() {
        // Nanos come from a monotonic clock with no fixed origin, so only the difference between
        // two readings means anything.
        return System.nanoTime();
    }

    /** True once intervalMillis have passed since lastTs (both in ms). */
    public static boolean isIntervalExpired(long lastTs, long intervalMillis) {
        // With lastTs 0 this is true at once, since the clock is far past the epoch.
        return getTimeStampMillis() - lastTs >= intervalMillis;
    }

    /** "2024-01-31 13:05:09" for a millisecond time stamp; "" when the text is no time stamp. */
    public static String humanReadableTimeSecondPrecision(String tsMillis) {
        try {
            long ts = Long.parseLong(tsMillis.trim());
            // Zero and negative stamps give "" instead of a date at or before the epoch.
            if (ts <= 0) return "";
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(ts));
        } catch (Exception e) {
            return "";
        }
    }

    public static String humanReadableNormalizedTime(Context context, String tsMillis) {
        try {
            return humanReadableNormalizedTime(context, Long.parseLong(tsMillis.trim()));
        } catch (Exception e) {
            return "";
        }
    }

    /** How long ago the time stamp was, in the largest unit that fits: "5 mins ago". */
    public static String humanReadableNormalizedTime(Context context, Long tsMillis) {
        // A stamp in the future counts as 0 seconds and so gives time_now; a null stamp throws,
        // which only the String overload catches.
        long sec = Math.max(0, (getTimeStampMillis() - tsMillis) / 1000);
        // Months count as 30 days and years as 365, so 45 days shows as one month.
        long[] sizes = {365L * 24 * 3600, 30L * 24 * 3600, 7L * 24 * 3600, 24 * 3600, 3600, 60, 1};
        int[][] names = {
                {R.string.time_year_ago, R.string.time_years_ago},
                {R.string.time_month_ago, R.string.time_months_ago},
                {R.string.time_week_ago, R.string.time_weeks_ago},
                {R.string.time_day_ago, R.string.time_days_ago},
                {R.string.time_hr_ago, R.string.time_hrs_ago},
                {R.string.time_min_ago, R.string.time_mins_ago},
                {R.string.time_sec_ago, R.string.time_secs_ago}};
        // Units are tried from year down to second, and the first with a count above 0 wins: for
        // 330 seconds every unit down to hours gives 0, then 330/60 = 5, so time_mins_ago is used
        // with 5.
        for (int i = 0; i < sizes.length; i++) {
            long n = sec / sizes[i];
            if (n > 0) return context.getString(names[i][n == 1 ? 0 : 1], n);
        }
        return context.getString(R.string.time_now);
    }
}
