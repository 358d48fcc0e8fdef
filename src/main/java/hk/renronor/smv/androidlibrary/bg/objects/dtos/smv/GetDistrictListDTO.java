/*
 * Binds a three-level hierarchy from a top-level JSON array, in which areas hold regions and
 * regions hold districts. Each level reads its id from a capitalised JSON key and carries a
 * deprecated flag and a string-keyed name map. Each child also repeats its parent's id in
 * Region.areaId and District.regionId, and these can disagree with the nesting if the data is
 * inconsistent.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.PolygonDTO;

import java.util.List;
import java.util.Map;

public class GetDistrictListDTO {

    public final List<Area> areas;

    @JsonCreator
    public GetDistrictListDTO(List<Area> areas) {
        this.areas = areas;
    }

    public static class Area {

        @JsonProperty("Area_Id")
        public int areaId;

        public boolean deprecated;

        public Map<String, String> name;

        public boolean islandSide;

        public String markupColor;

        public List<Region> regions;

    }

    public static class Region {

        @JsonProperty("Region_Id")
        public int regionId;

        public boolean deprecated;

        public int areaId;

        public Map<String, String> name;

        public Coordinate coordinate;

        public List<District> districts;

        /**
         * Each entry names a neighbouring region only by its id, so resolving it means searching
         * the regions of every area.
         */
        public List<NearBy> nearBy;

        public static class NearBy {

            public int nearByRegionId;

        }

    }

    public static class District {

        @JsonProperty("District_Id")
        public int districtId;

        public int regionId;

        public boolean deprecated;

        public Coordinate coordinate;

        public Map<String, String> name;

        public String shortCode;

        public String sound;

        public PolygonDTO polygon;

    }

}
