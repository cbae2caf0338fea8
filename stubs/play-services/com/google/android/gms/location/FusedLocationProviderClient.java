/*
 * Stand-in for Google Play services (part of the phone, missing under Robolectric): only the
 * members that the app calls, answering from Android's own LocationManager. See README.md.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Fused location from the phone's GPS and network providers. */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider holds; null when none has one. */
    public Task<Location> getLastLocation() {
        // Takes the newest fix held by the enabled platform providers rather than a fused cached
        // location.
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        Task<Location> task = new Task<>();
        task.setResult(best);
        return task;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Uses a single platform provider with no minimum distance: GPS for high accuracy or when
        // network is off, otherwise network. Play services fuses its sources instead.
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener listener = new LocationListener() {
            int delivered = 0;

            @Override
            public void onLocationChanged(Location location) {
                if (++delivered >= request.numUpdates) locationManager.removeUpdates(this);
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(provider, request.interval, 0f, listener, looper);
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
