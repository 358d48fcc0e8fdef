/*
 * Holds a route enquiry reply as a list of routes, each with a string-keyed name map, a mandatory
 * flag and road options; both nested types override equals so whole route lists can be compared by
 * value.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class PostClientEnquiryRouteDTO {

    public List<Route> routes;

    public static class Route {
        @JsonProperty("Route_Id")
        public int routeId;
        public Map<String, String> name;
        public boolean mandatory;
        public List<Option> options;

        @Override
        public boolean equals(Object o) {
            // Two routes match when id, name, mandatory and options all match; List.equals on
            // options defers to Option.equals, and a null name or options on the other Route
            // throws NullPointerException.
            if (o == null || !(o instanceof Route) || ((Route) o).routeId != routeId || !((Route) o).name.equals(name) || ((Route) o).mandatory != mandatory || !((Route) o).options.equals(options)) return false;
            return true;
        }

        public static class Option {
            @JsonProperty("Road_Id")
            public int roadId;
            public boolean recommended;

            @Override
            public boolean equals(Object o) {
                // Two options match when both roadId and recommended match.
                if (o == null || !(o instanceof Option) || ((Option) o).roadId != roadId || ((Option) o).recommended != recommended) return false;
                return true;
            }
        }
    }
}
