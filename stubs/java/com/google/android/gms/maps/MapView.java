package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

/**
 * Stand-in for the Google Maps SDK view (the Play services map only works with the Google Play
 * services app, which no machine here has): getMapAsync hands its GoogleMap to the callback on the
 * main looper; it draws the map's visible polygons and markers on a plain background (no tiles)
 * and lets the user drag the camera while scroll gestures are enabled. Lifecycle calls keep nothing.
 */
public class MapView extends FrameLayout {
    private static final int BACKGROUND = 0xFFE8E6E1;

    private final GoogleMap mMap = new GoogleMap(this);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MapView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setWillNotDraw(false);
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, (AttributeSet) null);
    }

    /**
     * This accepts a call from any thread; the real method must be called on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mHandler.post(() -> callback.onMapReady(mMap));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Drops a map-ready callback that has not run yet, but the animation callbacks and camera-idle
     * calls posted by the map's own handler still come.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Polygon polygon : mMap.mPolygons) {
            if (!polygon.isVisible() || polygon.getPoints().isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (LatLng point : polygon.getPoints()) {
                PointF p = mMap.toScreen(point);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            path.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(polygon.getFillColor());
            canvas.drawPath(path, mPaint);
            if (polygon.getStrokeWidth() > 0) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(polygon.getStrokeWidth());
                // Outlines are always drawn black; the real map uses the polygon's stroke color.
                mPaint.setColor(0xFF000000);
                canvas.drawPath(path, mPaint);
            }
        }
        for (Marker marker : mMap.mMarkers) {
            if (marker.isVisible()) {
                PointF p = mMap.toScreen(marker.getPosition());
                marker.draw(canvas, getContext(), p.x, p.y);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag is handled, so pinch zoom, rotation and tilt do nothing here,
        // whatever UiSettings says for them.
        if (!mMap.getUiSettings().isScrollGesturesEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    mDragging = true;
                    mMap.startMove(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                // Dragging the map right moves the camera left.
                mMap.dragBy(mLastX - event.getX(), mLastY - event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mMap.endDrag();
                }
                mDragging = false;
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
