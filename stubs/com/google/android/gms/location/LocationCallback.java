/* Stand-in for Play services location: receives fixes from FusedLocationProviderClient. */
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
