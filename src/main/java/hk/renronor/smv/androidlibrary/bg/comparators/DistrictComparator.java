/*
 * Orders districts by GeoUtil distance from the coordinate given at construction, nearest first.
 * Only the sign of the distance difference is returned, so a gap such as 0.3 is not truncated to 0
 * as an int cast would.
 */
package hk.renronor.smv.androidlibrary.bg.comparators;

import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.utils.GeoUtil;

import java.util.Comparator;

public class DistrictComparator implements Comparator<GetDistrictListDTO.District> {

    private Coordinate mCoordinate;

    public DistrictComparator(Coordinate c) {
        mCoordinate = c;
    }

    @Override
    public int compare(GetDistrictListDTO.District _a, GetDistrictListDTO.District _b) {

        double diff =
                GeoUtil.distanceBetweenPoints(
                        mCoordinate.longitude, mCoordinate.latitude,
                        _a.coordinate.longitude, _a.coordinate.latitude) -
                        GeoUtil.distanceBetweenPoints(
                                mCoordinate.longitude, mCoordinate.latitude,
                                _b.coordinate.longitude, _b.coordinate.latitude);

        // Two districts at the same distance, including the same point, compare as 0.
        if (diff < 0) {
            return -1;
        }
        if (diff > 0) {
            return 1;
        }
        return 0;
    }
}
