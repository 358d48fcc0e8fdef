/*
 * Binds a Google Distance Matrix response, where rows follow the origin addresses and each row's
 * elements follow the destination addresses. With two origins and three destinations,
 * rows.get(1).elements.get(2) covers the second origin to the third destination. Each element
 * carries its own status beside duration and distance.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.google;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GoogleDistanceMatrixDTO {

    public String status;

    public List<Row> rows;

    @JsonProperty("origin_addresses")
    public List<String> originAddress;

    @JsonProperty("destination_addresses")
    public List<String> destinationAddress;

    public static class Row {

        public List<Element> elements;

        public static class Element {

            public String status;

            public Duration duration;

            public Distance distance;

            public static class Duration {

                public String text;
                public long value;

            }

            public static class Distance {

                public String text;
                public long value;

            }

        }

    }

}
