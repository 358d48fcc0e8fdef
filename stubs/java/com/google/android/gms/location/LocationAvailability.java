package com.google.android.gms.location;

/** Stand-in for the fused location availability (see FusedLocationProviderClient). */
public final class LocationAvailability {
    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }
}
