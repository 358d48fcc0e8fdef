package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK icon factory (see LatLng). */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
