/*
 * Stand-in for Google Play services (part of the phone, missing under Robolectric): only the
 * members that the app calls, answering from Android's own LocationManager. See README.md.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/** Location settings are met when the phone's location (GPS provider) is on. */
public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        Task<LocationSettingsResponse> task = new Task<>();
        // Ignores the request and passes only when GPS is on; Play services weighs the priorities
        // requested.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            task.setResult(new LocationSettingsResponse());
        } else {
            task.setException(new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    "location is off", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        }
        return task;
    }
}
