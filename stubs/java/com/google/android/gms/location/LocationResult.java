package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/** Stand-in for the fused location result (see FusedLocationProviderClient): fixes, oldest first. */
public final class LocationResult {
    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(Collections.unmodifiableList(locations));
    }

    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
