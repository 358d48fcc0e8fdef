package hk.renronor.smv.androidlibrary.ui.views.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

/**
 * MapView whose getMapAsync callback fires only once both the map is ready and the view has been
 * laid out with a non-zero size, in either order.
 */
public class EnhancedMapView extends MapView implements OnMapReadyCallback {

    static final int GLOBE_WIDTH = 256; // a constant in Google's map projection
    static final int ZOOM_MAX = 21;

    private boolean mLayoutReady;
    private OnMapReadyCallback mOnMapReadyCallback;
    private GoogleMap mGoogleMap;

    public EnhancedMapView(Context context) {
        super(context);
    }

    public EnhancedMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public EnhancedMapView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

    }

    public EnhancedMapView(Context context, GoogleMapOptions googleMapOptions) {
        super(context, googleMapOptions);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A zero-sized layout does not count as ready, so zoom math in the callback never divides
        // by an empty view.
        if (right > 0 && bottom > 0) {
            mLayoutReady = true;
            readyCallback();
        }
    }

    @Override
    public void getMapAsync(OnMapReadyCallback onMapReadyCallback) {
        // Only the latest callback is kept; calling again before delivery replaces the earlier
        // one.
        mOnMapReadyCallback = onMapReadyCallback;
        super.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        readyCallback();
    }

    private void readyCallback() {
        if (mLayoutReady && mGoogleMap != null && mOnMapReadyCallback != null) {
            mOnMapReadyCallback.onMapReady(mGoogleMap);
            // Cleared after delivery so later layout passes do not invoke the callback again.
            mOnMapReadyCallback = null;
        }
    }

    /**
     * @param ne upper right latitude,longitude
     * @param sw lower left latitude,longitude
     * @return zoom level
     */
    public int getOptimizedZoomLevel(LatLng ne, LatLng sw) {
        return getOptimizedZoomLevel(ne, sw, 0, ZOOM_MAX);
    }

    /**
     * @param ne      upper right latitude,longitude
     * @param sw      lower left latitude,longitude
     * @param padding padding in pixels on each side of the view
     * @param maxZoom zoom level upper bound
     * @return zoom level
     */
    public int getOptimizedZoomLevel(LatLng ne, LatLng sw, int padding, int maxZoom) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Fraction of the projected world height spanned by the bounds; the projected range is
        // -PI..PI, so dividing the half-value difference by PI gives 0..1.
        double latFraction = (latRad(ne.latitude) - latRad(sw.latitude)) / Math.PI;

        double lngDiff = ne.longitude - sw.longitude;
        // A negative difference means the bounds cross the antimeridian, e.g. ne 10, sw 170 gives
        // -160 + 360 = 200 degrees.
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        // Latitude is fitted against the view height, longitude against the width below.
        int height = getMeasuredHeight();
        double globeWidth = GLOBE_WIDTH * metrics.density;
        // A fraction of zero (identical points) makes the log infinite; maxZoom then caps the
        // result.
        double latZoom = zoom(height - padding * 2, globeWidth, latFraction);

        int width = getMeasuredWidth();
        globeWidth = GLOBE_WIDTH * metrics.density;
        double lngZoom = zoom(width - padding * 2, globeWidth, lngFraction);

        double zoom = Math.min(latZoom, lngZoom);
        // A level just above a whole number, e.g. 12.05, drops to 11.05 and floors to 11, leaving
        // some margin around the bounds.
        if (zoom % 1 != 0 && zoom % 1 < 0.1) {
            zoom = zoom - 1;
        }

        return (int) Math.floor(Math.min(zoom, maxZoom));
    }

    /**
     * Converts a latitude in degrees to its Mercator-projected value, clamped to the projection range.
     */
    private static double latRad(double latitude) {
        double sin = Math.sin(latitude * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        // Clamping keeps latitudes near the poles (where sin reaches plus or minus 1 and log
        // becomes infinite) inside the projection range.
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * @param sizePx       width or height in pixels
     * @param worldSizePx  world width/height in pixels
     * @param latLngFactor difference ratio (0 ~ 1)
     * @return calculated zoom level
     */
    private static double zoom(double sizePx, double worldSizePx, double latLngFactor) {
        // Base-2 log because each zoom level doubles the world size, e.g. a 1024 px view over a
        // 256 px world spanning 1/4 gives log2(16) = 4.
        return Math.log(sizePx / worldSizePx / latLngFactor) / Math.log(2);
    }

}
