/*
 * Stand-in for Google Play services (part of the phone, missing under Robolectric): only the
 * members that the app calls, answering from Android's own LocationManager. See README.md.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/** A failure the user can fix: here, by turning location on in the phone's settings. */
public class ResolvableApiException extends ApiException {
    private final Intent resolution;

    public ResolvableApiException(int statusCode, String message, Intent resolution) {
        super(statusCode, message);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Uses plain startActivityForResult; Play services sends the Status's PendingIntent
        // through startIntentSenderForResult.
        activity.startActivityForResult(resolution, requestCode);
    }
}
