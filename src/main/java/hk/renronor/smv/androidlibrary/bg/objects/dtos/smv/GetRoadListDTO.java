/*
 * Wraps a top-level JSON array of roads, bound through the single-argument creator. Each road has
 * an id read from Road_Id, a string-keyed name map, a RoadType, two corner coordinates
 * (neCoordinate and swCoordinate) and a list of fees.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.RoadType;

import java.util.List;
import java.util.Map;

public class GetRoadListDTO {

    public final List<Road> roads;

    @JsonCreator
    public GetRoadListDTO(List<Road> roads) {
        this.roads = roads;
    }

    public static class Road {

        @JsonProperty("Road_Id")
        public int roadId;

        public boolean deprecated;

        public Map<String, String> name;

        public String shortCode;

        public String sound;

        public Coordinate neCoordinate;

        public Coordinate swCoordinate;

        public RoadType type;

        public List<Fee> fees;

        /**
         * The fee type is a free string, so several Fee entries can share one type.
         */
        public static class Fee {

            public String type;
            public double fee;

        }

    }

}
