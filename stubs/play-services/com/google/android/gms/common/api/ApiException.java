/*
 * Stand-in for Google Play services (part of the phone, missing under Robolectric): only the
 * members that the app calls, answering from Android's own LocationManager. See README.md.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * Takes a code and a message; the Play services class takes a Status.
     */
    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
