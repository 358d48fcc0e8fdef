/*
 * Builds a polygon from separate latitude and longitude lists by pairing them index by index into
 * Coordinate objects in the constructor, and keeps the raw lists and the valid flag as well.
 */
package hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;

import java.util.ArrayList;
import java.util.List;

public class PolygonDTO {

    public final List<Double> latitudes, longitudes;
    public final boolean valid;

    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * loop adds to it.
     */
    public final List<Coordinate> coordinates = new ArrayList<>();

    @JsonCreator
    public PolygonDTO(@JsonProperty("Latitude") List<Double> latitudes,
                      @JsonProperty("Longitude") List<Double> longitudes,
                      @JsonProperty("Valid") boolean valid) {
        // Loops over latitudes and skips any index that longitudes lacks, so lists of length 3 and
        // 2 give two coordinates; a null latitude list throws.
        for (int i = 0; i < latitudes.size(); i++)
            if (latitudes.size() > i && longitudes.size() > i) {
                Coordinate coordinate = new Coordinate();
                coordinate.latitude = latitudes.get(i);
                coordinate.longitude = longitudes.get(i);
                coordinates.add(coordinate);
            }
        this.latitudes = latitudes;
        this.longitudes = longitudes;
        this.valid = valid;
    }
}
