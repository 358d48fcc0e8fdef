package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Backend stand-in: geometry over the seed's districts, regions and places - great-circle distance,
 * point in polygon, lookups by id, and Google's encoded polyline format.
 */
final class Geo {

    private Geo() {
    }

    /** Metres between two points. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Ray casting over a seed polygon {"Latitude":[..],"Longitude":[..]}. */
    static boolean inPolygon(JsonNode polygon, double lat, double lng) {
        JsonNode lats = polygon.path("Latitude"), lngs = polygon.path("Longitude");
        boolean inside = false;
        for (int i = 0, j = lats.size() - 1; i < lats.size(); j = i++) {
            double yi = lats.get(i).asDouble(), yj = lats.get(j).asDouble();
            double xi = lngs.get(i).asDouble(), xj = lngs.get(j).asDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    static JsonNode district(State state, int districtId) {
        for (JsonNode area : state.seed.path("areas"))
            for (JsonNode region : area.path("Regions"))
                for (JsonNode d : region.path("Districts")) if (d.path("District_Id").asInt() == districtId) return d;
        return null;
    }

    static JsonNode region(State state, int regionId) {
        for (JsonNode area : state.seed.path("areas"))
            for (JsonNode region : area.path("Regions")) if (region.path("Region_Id").asInt() == regionId) return region;
        return null;
    }

    static double lat(JsonNode coordinate) {
        return coordinate.path("Latitude").asDouble();
    }

    static double lng(JsonNode coordinate) {
        return coordinate.path("Longitude").asDouble();
    }

    /** "22.3,114.1" -> {22.3, 114.1}; null if malformed or out of range. */
    static double[] parse(String latLng) {
        String[] parts = latLng == null ? new String[0] : latLng.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Google's encoded polyline of the points (lat/lng to 5 decimals, zig-zag, 5-bit chunks). */
    static String polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(sb, lat - lastLat);
            encode(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** The seed's language key for a Google "language" parameter. */
    static String language(String language) {
        return language != null && language.toLowerCase().startsWith("zh") ? "CHT" : "ENG";
    }
}
