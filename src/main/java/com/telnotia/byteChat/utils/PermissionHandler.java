/*
 * Collects the permission list for the running API level, checks each permission against the
 * context and requests only the denied ones in one system dialog.
 */
package com.telnotia.byteChat.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the run-time permissions the app needs (Wi-Fi Direct and location, the microphone,
 * notifications); the answer comes to the activity's onRequestPermissionsResult with code 142.
 */
public class PermissionHandler {
    public static final int REQUEST_CODE = 142;
    Context context;

    public PermissionHandler(Context context) {
        this.context = context;
    }

    public static String[] requiredPermissions() {
        ArrayList<String> list = new ArrayList<>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.add(Manifest.permission.RECORD_AUDIO);
        // The nearby Wi-Fi devices and notification permissions exist only from API 33, so older
        // versions never ask for them.
        if (Build.VERSION.SDK_INT >= 33) {
            list.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            list.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return list.toArray(new String[0]);
    }

    /** Requests the missing permissions; false when none is missing. */
    public boolean requestMissingPermission() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions()) {
            // Each permission is checked on its own, so a user who granted location but not the
            // microphone is asked only for the microphone.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return false;
        // The context must be an Activity, or this cast throws ClassCastException; the result
        // comes back through that activity.
        ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), REQUEST_CODE);
        return true;
    }
}
