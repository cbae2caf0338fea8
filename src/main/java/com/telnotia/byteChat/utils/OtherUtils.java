/*
 * Small conversions: dp to pixels from the context's density, and byte counts to size text in
 * binary units.
 */
package com.telnotia.byteChat.utils;

import android.content.Context;

import java.util.Locale;

public class OtherUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** "1.5 MB" for 1572864 bytes; decimals is the number of digits after the point. */
    public static String byteToReadableSize(long bytes, String decimals) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        // Divides by 1024 while a larger unit exists: 1023 stays "1023.0 B" with decimals "1", and
        // 2048 TB stays "2048.0 TB" because TB is the last unit.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // decimals is spliced into the format, so "2" gives "%.2f"; Locale.US keeps the point as
        // the decimal separator.
        return String.format(Locale.US, "%." + decimals + "f %s", size, units[unit]);
    }
}
