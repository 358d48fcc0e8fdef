package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK ready callback (the Play services map only works with the
 * Google Play services app, which no machine here has).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
