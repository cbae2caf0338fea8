/*
 * Sends the user to the system prompt that exempts this app from battery optimisation, and skips
 * it when the exemption is already granted.
 */
package com.telnotia.byteChat.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class BatteryOptimizationHelper {

    /** Asks the user to exempt the app from battery optimisation, unless it already is. */
    public static void checkBatteryOptimization(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The prompt is tied to this app through a package: URI built from its own package
            // name; every call made while the app is not exempt asks again.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
}
