package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK polygon (see LatLng): outline, fill, stroke and visibility,
 * drawn by the map view stand-in; any change redraws it.
 */
public final class Polygon {
    private final List<LatLng> mPoints;
    private final View mMapView;
    private boolean mVisible;
    private int mFillColor = Color.TRANSPARENT;
    private float mStrokeWidth = 10f;

    /** Made by the map stand-in's addPolygon. */
    public Polygon(PolygonOptions options, View mapView) {
        mPoints = options.mPoints;
        mVisible = options.mVisible;
        mMapView = mapView;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(mPoints);
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mMapView.invalidate();
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
        mMapView.invalidate();
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
        mMapView.invalidate();
    }
}
