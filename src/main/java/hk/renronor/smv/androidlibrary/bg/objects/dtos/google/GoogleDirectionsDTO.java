/*
 * Binds a Google Directions response: the status string, each route's overview_polyline and the
 * geocoded waypoints. Only the encoded points string of each polyline is kept, and it is not
 * decoded into coordinates here.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.google;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GoogleDirectionsDTO {

    public String status;

    public List<Route> routes;

    @JsonProperty("geocoded_waypoints")
    public List<GeocodedWaypoint> GeocodedWaypoints;

    public static class Route {

        @JsonProperty("overview_polyline")
        public Polyline OverviewPolyline;

        public static class Polyline {

            public String points;

        }

    }

    public static class GeocodedWaypoint {

        public String geocoder_status;
        public String place_id;
        public List<String> types;

    }

}
