package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps SDK camera move (see GoogleMap): either a new target at the
 * current zoom, or bounds to fit into a width x height box less padding (Web Mercator zoom).
 */
public final class CameraUpdate {
    private final LatLng mTarget;
    private final LatLngBounds mBounds;
    private final int mWidth, mHeight, mPadding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    CameraPosition resolve(CameraPosition current, float density, float maxZoom) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, current.zoom, current.tilt, current.bearing);
        }
        double worldPx = GoogleMap.TILE_SIZE * density;
        double north = GoogleMap.mercatorY(mBounds.northeast.latitude), south = GoogleMap.mercatorY(mBounds.southwest.latitude);
        // Bounds across the 180th meridian give a negative span and MIN_ZOOM; the real map fits
        // them.
        double lngSpan = (mBounds.northeast.longitude - mBounds.southwest.longitude) / 360;
        double scale = Math.min((mWidth - 2 * mPadding) / (worldPx * lngSpan), (mHeight - 2 * mPadding) / (worldPx * (south - north)));
        float zoom = scale > 0 ? (float) (Math.log(scale) / Math.log(2)) : GoogleMap.MIN_ZOOM;
        zoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(maxZoom, zoom));
        LatLng center = new LatLng(GoogleMap.latitudeOf((north + south) / 2), mBounds.getCenter().longitude);
        return new CameraPosition(center, zoom, current.tilt, current.bearing);
    }
}
