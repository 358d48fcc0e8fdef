package com.google.android.gms.location;

/**
 * Stand-in for the fused location callback (Play services location only works with the Google
 * Play services app, which no machine here has); see FusedLocationProviderClient.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
