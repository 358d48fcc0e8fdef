/*
 * Checks GeoUtil's point-in-polygon test on an L-shaped polygon, its edge-distance tolerance and
 * its metre distance. It then checks DistrictUtil's lookup of a location's district and of a
 * region's near-by regions. The polygons are given as parallel longitude and latitude lists.
 */
package hk.renronor.smv.androidlibrary.bg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.PolygonDTO;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Point-in-polygon on a concave (L-shaped) district, the tolerance of possiblyInside, and the
 * district and near-by region lookups built on them.
 */
public class GeoDistrictTest {

    // L shape: the square 114.01..114.02 / 22.01..22.02 is cut out of its bounding box.
    private static final List<Double> L_LONS = Arrays.asList(114.00, 114.02, 114.02, 114.01, 114.01, 114.00);
    /**
     * Paired by index with L_LONS, the corners run (114.00, 22.00), (114.02, 22.00), (114.02,
     * 22.01), (114.01, 22.01), (114.01, 22.02), (114.00, 22.02).
     */
    private static final List<Double> L_LATS = Arrays.asList(22.00, 22.00, 22.01, 22.01, 22.02, 22.02);

    @Test
    public void concavePolygonExcludesItsNotch() {
        // Points in the upper-left arm and in the lower-right arm are inside. The cut-out corner
        // and a point east of the bounding box are outside.
        assertTrue(GeoUtil.pointInPolygon(L_LONS, L_LATS, 114.005, 22.015));
        assertTrue(GeoUtil.pointInPolygon(L_LONS, L_LATS, 114.015, 22.005));
        assertFalse(GeoUtil.pointInPolygon(L_LONS, L_LATS, 114.015, 22.015));
        assertFalse(GeoUtil.pointInPolygon(L_LONS, L_LATS, 114.03, 22.005));
    }

    @Test
    public void possiblyInsideWithinToleranceOfAnEdge() {
        // 0.0005 degrees of latitude (about 55.6 m) north of the notch's lower edge.
        assertTrue(GeoUtil.possiblyInside(L_LONS, L_LATS, 114.015, 22.0105, 60f));
        // The point is about 55.6 m from the edge, so a 60 m tolerance accepts it and 50 m does
        // not.
        assertFalse(GeoUtil.possiblyInside(L_LONS, L_LATS, 114.015, 22.0105, 50f));
        // One degree of latitude is 6371000 m times π over 180, about 111195 m, so this pins an
        // Earth radius of 6371 km.
        assertEquals(111195, GeoUtil.distanceMeterBetweenPoints(114.0, 22.0, 114.0, 23.0), 1);
    }

    @Test
    public void districtLookupAndNearByRegions() {
        // The second district is exactly the cut-out square, so the two together cover the L's
        // bounding box.
        GetDistrictListDTO.District l = district(1, 10, L_LONS, L_LATS);
        GetDistrictListDTO.District notch = district(2, 11, Arrays.asList(114.01, 114.02, 114.02, 114.01),
                Arrays.asList(22.01, 22.01, 22.02, 22.02));
        ArrayList<GetDistrictListDTO.District> districts = new ArrayList<>(Arrays.asList(l, notch));

        // Coordinate takes latitude first, the reverse of GeoUtil's argument order. The cut-out
        // point falls only in district 2.
        assertEquals(2, DistrictUtil.locationInDistrict(districts, new Coordinate(22.015, 114.015)).districtId);
        assertEquals(1, DistrictUtil.locationInDistrict(districts, new Coordinate(22.015, 114.005)).districtId);
        // A point in no polygon gives null, not a default district.
        assertNull(DistrictUtil.locationInDistrict(districts, new Coordinate(22.5, 114.5)));

        GetDistrictListDTO.Region r10 = region(10, 11);
        GetDistrictListDTO.Region r11 = region(11);
        GetDistrictListDTO.Region r12 = region(12);
        ArrayList<GetDistrictListDTO.Region> regions = new ArrayList<>(Arrays.asList(r12, r11, r10));
        // Region 10 lists only 11 as near by, so 12 never appears. With the flag set, the region
        // itself comes first, ahead of the order of the input list.
        assertEquals(Arrays.asList(r10, r11), DistrictUtil.listNearBy(regions, r10, true));
        // Without the flag the region itself is left out.
        assertEquals(Arrays.asList(r11), DistrictUtil.listNearBy(regions, r10, false));
    }

    private static GetDistrictListDTO.District district(int id, int regionId, List<Double> lons, List<Double> lats) {
        GetDistrictListDTO.District district = new GetDistrictListDTO.District();
        district.districtId = id;
        district.regionId = regionId;
        // PolygonDTO takes latitudes before longitudes.
        district.polygon = new PolygonDTO(lats, lons, true);
        return district;
    }

    /**
     * With no ids the region gets an empty near-by list, not null.
     */
    private static GetDistrictListDTO.Region region(int id, int... nearByIds) {
        GetDistrictListDTO.Region region = new GetDistrictListDTO.Region();
        region.regionId = id;
        region.nearBy = new ArrayList<>();
        for (int nearById : nearByIds) {
            GetDistrictListDTO.Region.NearBy nearBy = new GetDistrictListDTO.Region.NearBy();
            nearBy.nearByRegionId = nearById;
            region.nearBy.add(nearBy);
        }
        return region;
    }
}
