package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the Google Maps SDK marker (see LatLng): kept in its map's marker list until
 * removed; any change redraws the map view.
 */
public final class Marker {
    private final MarkerOptions mOptions;
    private final List<Marker> mOwner;
    private final View mMapView;

    /** Made by the map stand-in's addMarker. */
    public Marker(MarkerOptions options, List<Marker> owner, View mapView) {
        mOptions = options;
        mOwner = owner;
        mMapView = mapView;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public boolean isVisible() {
        return mOptions.mVisible;
    }

    public void setVisible(boolean visible) {
        mOptions.mVisible = visible;
        mMapView.invalidate();
    }

    public void remove() {
        mOwner.remove(this);
        mMapView.invalidate();
    }

    /** Draws the icon (a red dot without one) with its anchor at x, y; used by the map view stand-in. */
    public void draw(Canvas canvas, Context context, float x, float y) {
        Drawable icon = mOptions.mIcon == null ? null : context.getDrawable(mOptions.mIcon.mResourceId);
        if (icon == null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y, 12, paint);
            return;
        }
        int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
        int left = Math.round(x - mOptions.mAnchorU * w), top = Math.round(y - mOptions.mAnchorV * h);
        icon.setBounds(left, top, left + w, top + h);
        icon.draw(canvas);
    }
}
