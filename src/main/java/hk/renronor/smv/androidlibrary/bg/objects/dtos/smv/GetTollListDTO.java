/*
 * Wraps a top-level JSON array of tolls, bound through the single-argument creator. Each toll has
 * an id read from Toll_Id and a polygon area. It carries three separate fees for light, medium and
 * heavy trucks, rather than a list of fees keyed by type.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.PolygonDTO;

import java.util.List;
import java.util.Map;

public class GetTollListDTO {

    public final List<Toll> tolls;

    @JsonCreator
    public GetTollListDTO(List<Toll> tolls) {
        this.tolls = tolls;
    }

    public static class Toll {

        @JsonProperty("Toll_Id")
        public int tollId;

        public boolean deprecated;

        public Map<String, String> name;

        public String shortCode;

        public String sound;

        public PolygonDTO polygon;

        public double lightTruckFee;
        public double mediumTruckFee;
        public double heavyTruckFee;

    }

}
