/*
 * Binds a Google Place Details response, which holds a single result rather than a list. The
 * result has a lat/lng under geometry.location, a formatted address, a vicinity and a name, with
 * the status alongside.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.google;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GooglePlaceDetailsDTO {

    public Result result;
    public String status;

    public static class Result {

        public Geometry geometry;

        @JsonProperty("formatted_address")
        public String formattedAddress;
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
