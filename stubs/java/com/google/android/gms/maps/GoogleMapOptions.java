package com.google.android.gms.maps;

/** Stand-in for the Google Maps SDK view options (see GoogleMap): no option is read. */
public final class GoogleMapOptions {
}
