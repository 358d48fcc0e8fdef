package hk.renronor.smv.androidlibrary.bg.utils;

import java.util.List;

/**
 * Geometry on longitude/latitude pairs. Every method takes longitudes first, then latitudes.
 * Polygons are given as parallel longitude and latitude lists; the closing edge from the last
 * vertex back to the first is implied.
 */
public class GeoUtil {

    private static final double EARTH_RADIUS_METER = 6371000d;
    /**
     * About 111195 m per degree along a meridian: 6371000 × π / 180.
     */
    private static final double METER_PER_DEGREE = EARTH_RADIUS_METER * Math.PI / 180d;

    /**
     * Ray casting: whether the point lies inside the polygon. Polygons with fewer than three
     * vertices, or lists of different sizes, contain nothing.
     */
    public static boolean pointInPolygon(List<Double> longitudes, List<Double> latitudes, double longitude, double latitude) {
        if (!isPolygon(longitudes, latitudes)) {
            return false;
        }
        boolean inside = false;
        int n = longitudes.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = longitudes.get(i), yi = latitudes.get(i);
            double xj = longitudes.get(j), yj = latitudes.get(j);
            // Only edges that straddle the point's latitude count. That skips horizontal edges (yi
            // == yj), so the division never divides by zero.
            if ((yi > latitude) != (yj > latitude)
                    && longitude < (xj - xi) * (latitude - yi) / (yj - yi) + xi) {
                // Each crossing east of the point flips the state; an odd count means inside.
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Whether the point may be inside the polygon given a location uncertainty: it is inside, or
     * within toleranceMeter of an edge.
     */
    public static boolean possiblyInside(List<Double> longitudes, List<Double> latitudes, double longitude, double latitude, float toleranceMeter) {
        if (pointInPolygon(longitudes, latitudes, longitude, latitude)) {
            return true;
        }
        if (!isPolygon(longitudes, latitudes)) {
            return false;
        }
        // Edges are measured on a flat projection centred on the point, metres east and north.
        double meterPerLongitude = METER_PER_DEGREE * Math.cos(Math.toRadians(latitude));
        int n = longitudes.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            // Pairing j with i, where j trails i, covers the closing edge from the last vertex to
            // the first.
            double ax = (longitudes.get(j) - longitude) * meterPerLongitude;
            double ay = (latitudes.get(j) - latitude) * METER_PER_DEGREE;
            double bx = (longitudes.get(i) - longitude) * meterPerLongitude;
            double by = (latitudes.get(i) - latitude) * METER_PER_DEGREE;
            if (distanceToSegment(ax, ay, bx, by) <= toleranceMeter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public static double distanceMeterBetweenPoints(double longitude1, double latitude1, double longitude2, double latitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min(1, ...) keeps rounding error from pushing asin outside its domain for antipodal
        // points.
        return 2 * EARTH_RADIUS_METER * Math.asin(Math.min(1d, Math.sqrt(a)));
    }

    /**
     * Straight distance in degrees; only good for comparing distances from one point.
     */
    public static double distanceBetweenPoints(double longitude1, double latitude1, double longitude2, double latitude2) {
        // Degrees of longitude and latitude are mixed without scaling, so away from the equator
        // this is not a true distance.
        return Math.hypot(longitude2 - longitude1, latitude2 - latitude1);
    }

    private static boolean isPolygon(List<Double> longitudes, List<Double> latitudes) {
        return longitudes != null && latitudes != null && longitudes.size() >= 3 && longitudes.size() == latitudes.size();
    }

    /**
     * Distance from the origin to the segment a-b.
     */
    private static double distanceToSegment(double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        // t projects the origin onto a-b and is clamped to [0, 1], so the nearest point stays on
        // the segment. A zero-length edge uses a.
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / lengthSquared));
        return Math.hypot(ax + t * dx, ay + t * dy);
    }
}
