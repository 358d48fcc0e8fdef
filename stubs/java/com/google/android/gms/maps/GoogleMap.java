package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK map (the Play services map only works with the Google Play
 * services app, which no machine here has). Keeps markers, polygons, style, UI settings, padding
 * and camera, which its MapView draws in Web Mercator without tiles. Every camera move (animation
 * or the user's drag) calls the move-started listener at once, and after the animation time (or
 * on release) the animation callback and the camera-idle listener on the main looper.
 */
public final class GoogleMap {
    static final int TILE_SIZE = 256;
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    final List<Marker> mMarkers = new ArrayList<>();
    final List<Polygon> mPolygons = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float mMaxZoom = MAX_ZOOM;
    private MapStyleOptions mStyle;
    private boolean mBuildingsEnabled = true, mIndoorEnabled = true, mMyLocationEnabled;
    private int mPadLeft, mPadTop, mPadRight, mPadBottom;
    private OnCameraMoveStartedListener mMoveStartedListener;
    private OnCameraIdleListener mIdleListener;
    private CancelableCallback mPendingCallback;
    private final Runnable mMoveEnd = () -> {
        CancelableCallback callback = mPendingCallback;
        mPendingCallback = null;
        if (callback != null) {
            callback.onFinish();
        }
        if (mIdleListener != null) {
            mIdleListener.onCameraIdle();
        }
    };

    GoogleMap(MapView view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * The camera jumps to its end position at once and only the callbacks wait, so
     * getCameraPosition already gives the end position during the animation. The real map moves
     * gradually and throws IllegalArgumentException for a duration that is not positive, where
     * this treats it as zero.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        startMove(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        mCamera = update.resolve(mCamera, mView.getResources().getDisplayMetrics().density, mMaxZoom);
        mPendingCallback = callback;
        mView.invalidate();
        mHandler.postDelayed(mMoveEnd, Math.max(0, durationMs));
    }

    /** A new move cancels the pending callback of an unfinished one. */
    void startMove(int reason) {
        mHandler.removeCallbacks(mMoveEnd);
        CancelableCallback pending = mPendingCallback;
        mPendingCallback = null;
        if (pending != null) {
            pending.onCancel();
        }
        if (mMoveStartedListener != null) {
            mMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    /** The user's drag: the camera target follows the finger. */
    void dragBy(float dx, float dy) {
        PointF center = toScreen(mCamera.target);
        mCamera = new CameraPosition(fromScreen(center.x + dx, center.y + dy), mCamera.zoom, mCamera.tilt, mCamera.bearing);
        mView.invalidate();
    }

    void endDrag() {
        mHandler.post(mMoveEnd);
    }

    public void clear() {
        mMarkers.clear();
        mPolygons.clear();
        mView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mView);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mView);
        mPolygons.add(polygon);
        mView.invalidate();
        return polygon;
    }

    /**
     * Always returns true, and the style is kept but never parsed or drawn; the real map returns
     * false when the style fails to parse.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        mStyle = style;
        mView.invalidate();
        return true;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    /**
     * Always returns true; the real map returns false when indoor maps could not be enabled.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
        return true;
    }

    public void setMaxZoomPreference(float maxZoom) {
        mMaxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoom));
    }

    /**
     * Only stored, with no location dot drawn and no permission checked; the real map throws
     * SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
        mView.invalidate();
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mIdleListener = listener;
    }

    // ---- Web Mercator projection: y runs 0 (north) .. 1 (south) over the world

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    private double worldPx() {
        return TILE_SIZE * mView.getResources().getDisplayMetrics().density * Math.pow(2, mCamera.zoom);
    }

    /** The camera target sits at the centre of the view less the map padding. */
    PointF toScreen(LatLng point) {
        double world = worldPx();
        double dx = ((point.longitude - mCamera.target.longitude) / 360) * world;
        double dy = (mercatorY(point.latitude) - mercatorY(mCamera.target.latitude)) * world;
        float cx = mPadLeft + (mView.getWidth() - mPadLeft - mPadRight) / 2f;
        float cy = mPadTop + (mView.getHeight() - mPadTop - mPadBottom) / 2f;
        return new PointF((float) (cx + dx), (float) (cy + dy));
    }

    private LatLng fromScreen(float x, float y) {
        PointF center = toScreen(mCamera.target);
        double world = worldPx();
        double lng = mCamera.target.longitude + (x - center.x) / world * 360;
        double my = Math.max(0, Math.min(1, mercatorY(mCamera.target.latitude) + (y - center.y) / world));
        return new LatLng(latitudeOf(my), lng);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
