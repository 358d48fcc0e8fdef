/*
 * Sorts orders by the distance from a reference coordinate to each order's first district, nearest
 * first, with booking date breaking ties. When that district's own coordinate reports emptyIsland,
 * the comparator looks up the district with the same id in the supplied collection and uses its
 * coordinate instead. Orders with no districts go last.
 */
package hk.renronor.smv.androidlibrary.bg.comparators;

import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.utils.GeoUtil;

import java.util.Collection;
import java.util.Comparator;

public class OrderDistanceComparator implements Comparator<Order> {

    private Coordinate mCoordinate;
    private Collection<GetDistrictListDTO.District> mDistricts;

    public OrderDistanceComparator(Coordinate coord, Collection<GetDistrictListDTO.District> districts) {
        mCoordinate = coord;
        mDistricts = districts;
    }

    @Override
    public int compare(Order _a, Order _b) {

        // Orders without districts sort after all orders with districts.
        if (_a.districts.size() == 0 || _b.districts.size() == 0) {
            // Example: a empty and b not gives 1 - 0 = 1, so a goes after b; both empty gives 0.
            return (_a.districts.size() == 0 ? 1 : 0) - (_b.districts.size() == 0 ? 1 : 0);
        }

        Coordinate ca = _a.districts.get(0).coordinate;
        Coordinate cb = _b.districts.get(0).coordinate;

        // Fall back to the district list's coordinate when the order's own one is empty
        GetDistrictListDTO.District d;
        // Linear search by districtId; if no entry matches, the order's own coordinate is kept and
        // still used for the distance.
        if (ca.emptyIsland()) {
            d = null;
            for (GetDistrictListDTO.District t : mDistricts) {
                if (t.districtId == _a.districts.get(0).districtId) {
                    d = t;
                    break;
                }
            }
            if (d != null) {
                ca = d.coordinate;
            }
        }
        if (cb.emptyIsland()) {
            d = null;
            for (GetDistrictListDTO.District t : mDistricts) {
                if (t.districtId == _b.districts.get(0).districtId) {
                    d = t;
                    break;
                }
            }
            if (d != null) {
                cb = d.coordinate;
            }
        }

        // Only the first district of each order counts toward its distance.
        double diff =
                GeoUtil.distanceBetweenPoints(
                        mCoordinate.longitude, mCoordinate.latitude,
                        ca.longitude, ca.latitude) -
                        GeoUtil.distanceBetweenPoints(
                                mCoordinate.longitude, mCoordinate.latitude,
                                cb.longitude, cb.latitude);

        if (diff < 0) {
            return -1;
        }
        if (diff > 0) {
            return 1;
        }

        // Equal distances fall back to ascending booking date.
        return _a.bookingDate < _b.bookingDate ? -1 : (_a.bookingDate == _b.bookingDate ? 0 : 1);
    }
}
