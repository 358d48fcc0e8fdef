/*
 * Binds a Google Nearby Search response: a status, one page of results and next_page_token for
 * fetching the next page. Each result has a place_id, name, vicinity and lat/lng under
 * geometry.location.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.google;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GooglePlaceNearbysearchDTO {

    public List<Result> results;
    public String status;

    @JsonProperty("next_page_token")
    public String nextPageToken;

    public static class Result {

        public Geometry geometry;
        @JsonProperty("place_id")
        public String placeId;

        public String vicinity;
        public String name;

        public static class Geometry {

            public Location location;

            public static class Location {

                public double lat;
                public double lng;

            }

        }
    }
}
