package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Google Maps SDK polygon options (see LatLng). */
public final class PolygonOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    boolean mVisible = true;

    public PolygonOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }
}
