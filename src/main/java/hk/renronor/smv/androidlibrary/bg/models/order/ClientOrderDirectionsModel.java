/*
 * Fetches a route for an order and hands its encoded overview polyline to a Callback, caching
 * accepted responses per order id in GoogleDirectionsHelper. The static get builds a throwaway
 * instance and starts it. A cached response is reused without a network call. Otherwise waypoints
 * are built from district coordinates and road end coordinates in stop order and sent to the
 * directions caller. The parsed result goes through the same acceptance check as a cached hit.
 * Failures are printed and rejected results dropped; the Callback fires only when a route with an
 * overview polyline is accepted.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.google.GoogleDirectionsCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.google.GoogleDirectionsParser;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommon;
import hk.renronor.smv.androidlibrary.bg.helpers.GoogleDirectionsHelper;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.google.GoogleDirectionsDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetRoadListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.RoadDirection;

import java.util.Arrays;

public class ClientOrderDirectionsModel implements RequestCaller.CallerCallback {

    /**
     * Statuses treated as a valid reply; ZERO_RESULTS still produces no callback, since it must
     * also pass the non-empty routes check.
     */
    private static final String[] API_SUCCESS_RESULTS = {"OK", "ZERO_RESULTS"};

    private IRuntimeDataCommon mRuntimeDataCommon;
    private Order mOrder;
    private Callback mCallback;

    private Bundle mBundle;
    private GoogleDirectionsCaller mGoogleDirectionsCaller;
    private GoogleDirectionsParser mGoogleDirectionsParser;

    public static void get(IRuntimeDataCommon runtimeDataCommon, Order order, Callback callback) {
        // The instance is not returned; results arrive only through the callback.
        new ClientOrderDirectionsModel(runtimeDataCommon, order, callback).getDirection();
    }

    private ClientOrderDirectionsModel(IRuntimeDataCommon runtimeDataCommon, Order order, Callback callback) {
        mRuntimeDataCommon = runtimeDataCommon;
        mOrder = order;
        mCallback = callback;

        mBundle = new Bundle();

        mGoogleDirectionsCaller = new GoogleDirectionsCaller(mBundle);
        mGoogleDirectionsCaller.setCallerCallback(this);

        mGoogleDirectionsParser = new GoogleDirectionsParser(mBundle);
        mGoogleDirectionsParser.setCallback(new GoogleDirectionsParser.Callback() {
            @Override
            public void onSuccess(GoogleDirectionsDTO googleDirectionsDTO) {
                directionsSuccess(googleDirectionsDTO);
            }

            @Override
            public void onFailure(Exception exception) {
                directionsFailure(exception);
            }
        });
    }

    @Override
    public void onSuccess(RequestCaller requestCaller) {
        if(requestCaller.equals(mGoogleDirectionsCaller)) {
            mGoogleDirectionsParser.parseLast();
        }
    }

    @Override
    public void onFailure(RequestCaller requestCaller, Exception exception) {
        if(requestCaller.equals(mGoogleDirectionsCaller)) {
            directionsFailure(exception);
        }
    }

    private void getDirection() {
        // Cache lookup by order id, so repeat calls for the same order skip the network.
        if(GoogleDirectionsHelper.getInstance().orderDirectionsMaps.containsKey(mOrder.orderId)) {
            directionsSuccess(GoogleDirectionsHelper.getInstance().orderDirectionsMaps.get(mOrder.orderId));
        }
        else {
            try {
                // One slot per stop, indexed by each stop's sequence; sequences must be distinct
                // and within 0..size-1. Example: districts at sequence 0 and 2 plus a road at 1
                // give [district, road, district].
                LatLng[] latLngs = new LatLng[mOrder.districts.size() + mOrder.roads.size()];
                for (int i = 0; i < mOrder.districts.size(); i++) {
                    Order.OrderDistrict orderDistrict = mOrder.districts.get(i);
                    // A district without a coordinate aborts the whole lookup silently; no request
                    // and no callback.
                    if(orderDistrict.coordinate.emptyIsland()) {
                        return;
                    }
                    latLngs[orderDistrict.sequence] = new LatLng(orderDistrict.coordinate.latitude, orderDistrict.coordinate.longitude);
                }
                for (int i = 0; i < mOrder.roads.size(); i++) {
                    Order.OrderRoad orderRoad = mOrder.roads.get(i);
                    GetRoadListDTO.Road road = mRuntimeDataCommon.getRoad(orderRoad.roadId);
                    // RoadDirection.NE takes the road's NE end; any other direction takes the SW
                    // end.
                    Coordinate coordinate = orderRoad.roadDirection == RoadDirection.NE ? road.neCoordinate : road.swCoordinate;
                    // As with districts, a missing road coordinate ends the lookup without a
                    // callback.
                    if(coordinate.emptyIsland()) {
                        return;
                    }
                    latLngs[orderRoad.sequence] = new LatLng(coordinate.latitude, coordinate.longitude);
                }
                // Waypoints go in sequence order with Traditional Chinese as the requested
                // language.
                mGoogleDirectionsCaller.fetch(Arrays.asList(latLngs), Language.CHT);
            }
            catch (Exception ex) {
                // An exception while building waypoints, such as a sequence outside the array, is
                // printed and no request is sent.
                ex.printStackTrace();
            }
        }
    }

    private void directionsSuccess(GoogleDirectionsDTO googleDirectionsDTO) {
        boolean isResultOK = false;
        // A null status matches nothing and leaves isResultOK false.
        for(String result: API_SUCCESS_RESULTS) {
            if(result.equals(googleDirectionsDTO.status)) {
                isResultOK = true;
            }
        }

        if(isResultOK && googleDirectionsDTO.routes.size() > 0 && googleDirectionsDTO.routes.get(0).OverviewPolyline != null) {
            // Only accepted responses are cached, so a rejected order is requested again on the
            // next call.
            GoogleDirectionsHelper.getInstance().orderDirectionsMaps.put(mOrder.orderId, googleDirectionsDTO);

            if(mCallback != null) {
                // Passes the encoded polyline points string of the first route.
                mCallback.directionAvailable(googleDirectionsDTO.routes.get(0).OverviewPolyline.points);
            }
        }
    }

    private void directionsFailure(Exception exception) {
        // A failure is only logged; the Callback is never told.
        exception.printStackTrace();
    }

    public interface Callback {
        void directionAvailable(String pointString);
    }
}
