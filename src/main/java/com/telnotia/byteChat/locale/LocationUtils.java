/*
 * Wraps the Google Play services fused location provider to deliver a latitude and longitude to a
 * LocationListener. Each request method first checks that both fine and coarse location
 * permissions are granted, and otherwise reports an error string. getLastKnownLocation returns the
 * cached fix. requestCurrentLocation registers a one-shot update on the main looper.
 * requestSmartLocation uses the cached fix when it is under a minute old and otherwise falls back
 * to requestCurrentLocation. Static helpers check whether the GPS provider is on and ask the user
 * to change location settings.
 */
package com.telnotia.byteChat.locale;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.telnotia.byteChat.Log.Log;

public class LocationUtils {

    private static final String TAG = "LocationUtils";
    private final Context context;
    private final FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Request code passed to startResolutionForResult; the Activity's result handler can match it
     * to learn the outcome of the settings dialog.
     */
    public static final int REQUEST_CHECK_SETTINGS = 354;

    /**
     * A missing-permission error is reported synchronously on the caller's thread; other callbacks
     * arrive on the main thread, because Task success listeners default to it and updates use the
     * main looper.
     */
    public interface LocationListener {
        void onLocationReceived(double latitude, double longitude);
        void onLocationError(String error);
    }

    // Constructor
    public LocationUtils(Context context) {
        this.context = context;
        // Created once and shared by every request made through this instance.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    // Method to get the last known location
    public void getLastKnownLocation(LocationListener listener) {
        
        if (!hasLocationPermission()) {
            listener.onLocationError("Location permission not granted.");
            return;
        }

        // Only success is observed; a null location, which the provider returns when it has no
        // cached fix, becomes an error callback.
        fusedLocationClient.getLastLocation()
            .addOnSuccessListener(location -> {
                if (location != null) {
                    listener.onLocationReceived(location.getLatitude(), location.getLongitude());
                } else {
                    listener.onLocationError("Last known location not available.");
                }
            });

    }

    // Method to request a new location update
    @SuppressLint("MissingPermission")
    public void requestCurrentLocation(LocationListener listener) {

        if (!hasLocationPermission()) {
            listener.onLocationError("Location permission not granted.");
            return;
        }

        // setNumUpdates(1) limits the request to a single delivery; the 60 s interval and 30 s
        // fastest interval bound how often the provider may deliver.
        LocationRequest locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(60000) // 1 minute
            .setFastestInterval(30000) // 30 seconds
            .setNumUpdates(1); // One-time update

        // Kept in a field, which a second call replaces; each callback unregisters itself.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // An empty result reports an error; otherwise getLastLocation picks the newest fix
                // in the batch.
                if (locationResult.getLocations().size() > 0) {
                    Location location = locationResult.getLastLocation();
                    listener.onLocationReceived(location.getLatitude(), location.getLongitude());
                } else {
                    listener.onLocationError("Could not fetch location.");
                }
                fusedLocationClient.removeLocationUpdates(this); // Remove updates after result
            }
        };

        // Passing the main looper makes onLocationResult run on the UI thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    // Smart method to decide whether to use last known or force a new location request
    @SuppressLint("MissingPermission")
    public void requestSmartLocation(LocationListener listener) {

        if (!hasLocationPermission()) {
            listener.onLocationError("Location permission not granted.");
            return;
        }

        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                // Check if location is fresh (less than 1 minute old)
                long locationAge = System.currentTimeMillis() - location.getTime();
                if (locationAge < 60000) {
                    listener.onLocationReceived(location.getLatitude(), location.getLongitude());
                } else {
                    // A stale fix and an absent fix both fall back to a fresh one-shot update
                    // request.
                    requestCurrentLocation(listener);
                }
            } else {
                requestCurrentLocation(listener);
            }
        });

    }

    // Method to check location permission
    private boolean hasLocationPermission() {
        // Both permissions are required, so a user who grants only approximate location fails this
        // check and every request reports an error.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Static method to quickly check if location is enabled
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with network location on but GPS off
        // reports false.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // Static method to prompt enabling location
    public static void promptEnableLocation(Context context) {
        // The settings check asks for high accuracy, a stricter requirement than the
        // balanced-power request made by requestCurrentLocation.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows a failed task's ApiException for the catch below to
                    // inspect; on success nothing further happens.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // Location settings are enabled
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // The resolution dialog needs an Activity; if context is not one,
                                // the cast throws ClassCastException, which is caught and logged.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Cast context to Activity
                                resolvable.startResolutionForResult(
                                        (android.app.Activity) context,
                                        REQUEST_CHECK_SETTINGS
                                );
                            } catch (IntentSender.SendIntentException | ClassCastException e) {
                                // Unable to execute request
                                Log.e(TAG, "Error while promptEnableLocation: " + e.getMessage());
                            }
                            break;
                        // Other status codes leave the switch without being logged.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.e(TAG, "Location settings are not satisfied, and we have no way to fix the settings.");
                            break;
                    }
                }
            }
        });
    }


}
