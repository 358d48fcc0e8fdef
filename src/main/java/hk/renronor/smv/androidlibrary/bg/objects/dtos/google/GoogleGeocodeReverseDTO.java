/*
 * Binds a Google reverse-geocoding response: a status, an optional next_page_token and a list of
 * results. Each result has a formatted address, a place id and a lat/lng location. The nesting
 * mirrors the JSON, so a latitude is read as results.get(i).geometry.location.lat.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.google;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GoogleGeocodeReverseDTO {

    public List<Result> results;
    public String status;

    @JsonProperty("next_page_token")
    public String nextPageToken;

    public static class Result {

        @JsonProperty("formatted_address")
        public String formattedAddress;

        public Geometry geometry;

        @JsonProperty("place_id")
        public String placeId;

        public static class Geometry {

            public Location location;

            public static class Location {

                public double lat;
                public double lng;

            }
        }
    }
}
