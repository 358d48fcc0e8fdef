/*
 * Hosts an EnhancedMapView that a subclass must hand over through inflateMapView during
 * onCreateView, because onViewCreated throws when none was given. It forwards the fragment
 * lifecycle to that view, starts loading the map asynchronously, stores the GoogleMap in
 * onMapReady and then passes it to onMapCreated. The camera helpers animate to the bounds of all
 * district polygons or of given points, and do nothing until the map is ready and the view has
 * been measured. District bounds and hidden district polygons are built lazily from
 * dataOutput.listDistrict() and cached; mapClear drops only the polygon cache.
 */
package hk.renronor.smv.androiddriver.ui.fragments.base;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonOutput;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.ui.views.mapview.EnhancedMapView;

import java.util.Collection;

/**
 * Base class for creating map fragment.
 */
public abstract class MapFragment extends BaseFragment implements OnMapReadyCallback {
	private final String BUNDLE_MAP = "mapfragment:mapbundle";
	/**
	 * Pixel padding for newLatLngBounds, scaled by mMapAutoZoomPaddingFactor; a factor of 1.5
	 * gives (int)(50 * 1.5) = 75 px.
	 */
	private final int MAP_AUTO_ZOOM_PADDING = 50;

	private EnhancedMapView mMapView;
	private GoogleMap mGoogleMap;
	/**
	 * Set in onViewCreated to twice the standard animation duration and used by every
	 * animateCamera call.
	 */
	private int mAnimationDuration;
	private float mMapAutoZoomPaddingFactor = 1.0f;

	/**
	 * Built on first use and never reset, so later changes to the district list are not picked up.
	 */
	private LatLngBounds mHomeTownBounds;
	/**
	 * Keyed by districtId; null until first needed and set back to null by mapClear, since
	 * GoogleMap.clear removes the polygons it references.
	 */
	private SparseArray<Polygon> mDistrictPolygons;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mMapView == null) {
			throw new IllegalStateException("Must call inflatedMapView() inside onCreateView() to pass the EnhancedMapView inflated");
		}

		// No saved bundle is passed, so the map view starts without restored state.
		mMapView.onCreate(null);
		mMapView.getMapAsync(this);

		mAnimationDuration = UIResource.getStandardAnimationDuration(this) * 2;
	}

	@Override
	public void onStart() {
		super.onStart();

		mMapView.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		mMapView.onResume();
	}

	@Override
	public void onPause() {
		// Teardown callbacks reach the map view before super, the reverse of onStart and onResume,
		// which call super first.
		mMapView.onPause();

		super.onPause();
	}

	@Override
	public void onStop() {
		mMapView.onStop();

		super.onStop();
	}

	@Override
	public void onDestroyView() {
		mMapView.onDestroy();

		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		mMapView.onLowMemory();
	}

	@Override
	public final void onMapReady(GoogleMap googleMap) {
		// Stored before onMapCreated so that helpers checking mGoogleMap already work inside the
		// subclass callback.
		mGoogleMap = googleMap;

		onMapCreated(googleMap);
	}

	/**
	 * Called when map is ready.
	 * @param googleMap Map ready.
	 */
	protected abstract void onMapCreated(GoogleMap googleMap);

	/**
	 * Child class must call in onCreateView to indicate the layout it is using.
	 */
	protected EnhancedMapView inflateMapView(View inflatedMapView) {
		// The cast throws ClassCastException if the view is not an EnhancedMapView.
		mMapView = (EnhancedMapView)inflatedMapView;

		return mMapView;
	}

	/**
	 * Return map abstraction.
	 * @return Map type.
	 */
	public GoogleMap getMap() {
		return mGoogleMap;
	}

	/**
	 * For non-default padding factor in auto zoom.
	 * @param factor Float.
	 */
	protected void setMapAutoZoomPaddingFactor(float factor) {
		mMapAutoZoomPaddingFactor = factor;
	}

	/**
	 * Building the polygons calls getMap().addPolygon, so this must run after onMapReady has
	 * stored the map.
	 */
	protected void mapPrepareElements(IRuntimeDataCommonOutput dataOutput) {
		getHomeTownBounds(dataOutput);
		getDistrictPolygons(dataOutput);
	}

	protected void mapPrepareElementsSimple(IRuntimeDataCommonOutput dataOutput) {
		getHomeTownBounds(dataOutput);
	}

	/**
	 * Once this is called, exist geofence/marker/polyline will be removed from map, leaving only a blank earth map.
	 */
	protected synchronized void mapClear() {
		if (mGoogleMap == null) {
			return;
		}

		mGoogleMap.clear();
		mDistrictPolygons = null;
	}

	/**
	 * Show the area covering all districts.
	 */
	protected synchronized void mapGoHomeTown(IRuntimeDataCommonOutput dataOutput) {
		if (mGoogleMap == null) {
			return;
		}

		int viewWidth = mMapView.getMeasuredWidth();
		int viewHeight = mMapView.getMeasuredHeight();
		// A width or height of 0 means layout has not run yet; newLatLngBounds needs the real view
		// size.
		if ((viewWidth == 0) || (viewHeight == 0)) {
			// View not measured yet
			return;
		}

		// If no district carries a polygon, the bounds builder has no points and build throws
		// IllegalStateException.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(getHomeTownBounds(dataOutput),
			viewWidth, viewHeight, (int)(MAP_AUTO_ZOOM_PADDING * mMapAutoZoomPaddingFactor));
		mGoogleMap.animateCamera(cameraUpdate, mAnimationDuration, null);
	}

	/**
	 * Set map position to make all given point visible. If point is not given, map will render as showing all districts.
	 * @param list Collection/List.
	 */
	protected synchronized void mapAutoZoom(IRuntimeDataCommonOutput dataOutput, Collection<LatLng> list) {
		if (mGoogleMap == null) {
			return;
		}

		int viewWidth = mMapView.getMeasuredWidth();
		int viewHeight = mMapView.getMeasuredHeight();
		if ((viewWidth == 0) || (viewHeight == 0)) {
			// View not measured yet
			return;
		}

		// A null or empty list falls back to showing the area of all districts.
		if ((list == null) || (list.size() == 0)) {
			mapGoHomeTown(dataOutput);
			return;
		}

		// A single point gives zero-size bounds, so the camera centres on it at the closest zoom
		// the padding allows.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng point : list) {
			builder.include(point);
		}

		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
			viewWidth, viewHeight, (int)(MAP_AUTO_ZOOM_PADDING * mMapAutoZoomPaddingFactor));
		mGoogleMap.animateCamera(cameraUpdate, mAnimationDuration, null);
	}

	/**
	 * Move the camera to the given position, keeping the zoom level.
	 * @param latlng LatLng.
	 */
	protected synchronized void mapGoPosition(LatLng latlng) {
		if (mGoogleMap == null) {
			return;
		}

		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latlng);
		mGoogleMap.animateCamera(cameraUpdate, mAnimationDuration, null);
	}

	protected synchronized Polygon mapGetDistrictPolygon(IRuntimeDataCommonOutput dataOutput, int Id) {
		// Returns null when no district has this id, because SparseArray.get yields null for
		// missing keys.
		return getDistrictPolygons(dataOutput).get(Id);
	}

	protected synchronized void mapHideAllDistrictPolygons(IRuntimeDataCommonOutput dataOutput) {
		// Polygons are only hidden, not removed, so they stay in the cache and can be shown again
		// through mapGetDistrictPolygon.
		for (int i = 0; i < getDistrictPolygons(dataOutput).size(); i++) {
			if (getDistrictPolygons(dataOutput).size() > i) {
				Polygon polygon = getDistrictPolygons(dataOutput).valueAt(i);
				if (polygon != null)
					polygon.setVisible(false);
			}
		}
	}

	private synchronized LatLngBounds getHomeTownBounds(IRuntimeDataCommonOutput dataOutput) {
		if (mHomeTownBounds == null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (GetDistrictListDTO.District district : dataOutput.listDistrict()) {
				if (district.polygon == null) {
					continue;
				}

				for (Coordinate coordinate : district.polygon.coordinates) {
					builder.include(new LatLng(coordinate.latitude, coordinate.longitude));
				}
			}

			mHomeTownBounds = builder.build();
		}

		return mHomeTownBounds;
	}

	private synchronized SparseArray<Polygon> getDistrictPolygons(IRuntimeDataCommonOutput dataOutput) {
		if (mDistrictPolygons == null) {
			mDistrictPolygons = new SparseArray<>();

			Polygon polygon;
			PolygonOptions options;
			for (GetDistrictListDTO.District district : dataOutput.listDistrict()) {
				if (district.polygon == null) {
					continue;
				}

				// Each polygon starts invisible; callers show one by fetching it with
				// mapGetDistrictPolygon.
				options = new PolygonOptions()
						.visible(false);
				for (Coordinate coordinate : district.polygon.coordinates) {
					options.add(new LatLng(coordinate.latitude, coordinate.longitude));
				}
				polygon = getMap().addPolygon(options);

				// A repeated districtId replaces the earlier entry in the array.
				mDistrictPolygons.put(district.districtId, polygon);
			}
		}

		return mDistrictPolygons;
	}
}
