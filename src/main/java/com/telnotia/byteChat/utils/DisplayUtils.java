/*
 * Reads the screen size in pixels and the density once, at construction, and converts dp to pixels
 * with that density.
 */
package com.telnotia.byteChat.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {
    public int screenWidthPx;
    public int screenHeightPx;
    private final float density;

    public DisplayUtils(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidthPx = metrics.widthPixels;
        screenHeightPx = metrics.heightPixels;
        density = metrics.density;
    }

    public int dpToPx(int dp) {
        // Rounded to the nearest pixel: 10 dp at density 2.75 is 27.5, so 28 px.
        return Math.round(dp * density);
    }
}
