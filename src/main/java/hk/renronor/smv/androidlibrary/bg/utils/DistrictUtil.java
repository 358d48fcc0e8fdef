package hk.renronor.smv.androidlibrary.bg.utils;

import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DistrictUtil {

    /**
     * The first district whose polygon contains the coordinate, or null when none does (or the
     * coordinate is null). Districts without a polygon are skipped.
     */
    public static GetDistrictListDTO.District locationInDistrict(ArrayList<GetDistrictListDTO.District> districts, Coordinate coordinate) {
        if (districts == null || coordinate == null) {
            return null;
        }
        // List order settles overlaps: a point inside two polygons gets the earlier district.
        for (GetDistrictListDTO.District district : districts) {
            if (district != null && district.polygon != null
                    && GeoUtil.pointInPolygon(district.polygon.longitudes, district.polygon.latitudes, coordinate.longitude, coordinate.latitude)) {
                return district;
            }
        }
        return null;
    }

    /**
     * The regions named in the region's nearBy list, in the order of the regions list; with
     * includeSelf the region itself comes first.
     */
    public static List<GetDistrictListDTO.Region> listNearBy(ArrayList<GetDistrictListDTO.Region> regions, GetDistrictListDTO.Region region, boolean includeSelf) {
        List<GetDistrictListDTO.Region> result = new ArrayList<>();
        // region must not be null, because its nearBy is read below.
        if (includeSelf) {
            result.add(region);
        }
        Set<Integer> nearByIds = new HashSet<>();
        if (region.nearBy != null) {
            for (GetDistrictListDTO.Region.NearBy nearBy : region.nearBy) {
                nearByIds.add(nearBy.nearByRegionId);
            }
        }
        for (GetDistrictListDTO.Region candidate : regions) {
            // The region itself is never added twice, even when its nearBy list holds its own id.
            if (candidate.regionId != region.regionId && nearByIds.contains(candidate.regionId)) {
                result.add(candidate);
            }
        }
        return result;
    }
}
