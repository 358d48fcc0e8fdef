package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK icon (see LatLng): the drawable resource a marker shows. */
public final class BitmapDescriptor {
    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
