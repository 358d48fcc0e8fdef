/*
 * Sorts queue directions by the area id of their first region, looked up in a copy of the region
 * collection taken at construction. A direction with no regions, or whose first region id is not
 * in that copy, gets area id -1 and sorts before directions with larger area ids.
 */
package hk.renronor.smv.androidlibrary.bg.comparators;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetQueueDirectionListDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class QueueDirectionComparator implements Comparator<GetQueueDirectionListDTO.QueueDirection> {

    private List<GetDistrictListDTO.Region> mRegions;

    public QueueDirectionComparator(Collection<GetDistrictListDTO.Region> regions) {
        mRegions = new ArrayList<GetDistrictListDTO.Region>(regions);
    }

    /**
     * Scans in collection order and returns the first matching region's areaId, or -1 when none
     * matches.
     */
    private int getAreaId(int regionId) {
        for (GetDistrictListDTO.Region region : mRegions) {
            if (region.regionId == regionId)
                return region.areaId;
        }
        return -1;
    }

    @Override
    public int compare(GetQueueDirectionListDTO.QueueDirection _a, GetQueueDirectionListDTO.QueueDirection _b) {
        int areaIdA = -1;
        if (_a.regions != null && _a.regions.size() > 0) {
            areaIdA = getAreaId(_a.regions.get(0).intValue());
        }
        int areaIdB = -1;
        if (_b.regions != null && _b.regions.size() > 0) {
            areaIdB = getAreaId(_b.regions.get(0).intValue());
        }
        return areaIdA - areaIdB;
    }
}
