package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Backend stand-in: a guest's trip - the routes (road choices) between two districts and the price
 * of a trip from the seed "priceRules", services, road fees, tolls passed, tips and coupons.
 */
final class Trips {

    private Trips() {
    }

    static JsonNode road(State state, int roadId) {
        for (JsonNode road : state.seed.path("roads")) if (road.path("Road_Id").asInt() == roadId) return road;
        return null;
    }

    private static boolean has(JsonNode ids, int id) {
        for (JsonNode n : ids) if (n.asInt() == id) return true;
        return false;
    }

    private static double[] point(JsonNode coordinate) {
        return new double[]{Geo.lat(coordinate), Geo.lng(coordinate)};
    }

    private static double dist(double[] a, double[] b) {
        return Geo.distance(a[0], a[1], b[0], b[1]);
    }

    /** Length of a -> road (entering at its nearer end) -> b. */
    private static double via(double[] a, JsonNode road, double[] b) {
        double[] ne = point(road.path("NeCoordinate")), sw = point(road.path("SwCoordinate"));
        return Math.min(dist(a, ne) + dist(sw, b), dist(a, sw) + dist(ne, b)) + dist(ne, sw);
    }

    /**
     * The seed routes whose "Between" pairs the regions of the two districts; options are their roads in
     * use, the one making the shortest way between the districts recommended.
     */
    static ArrayNode routes(State state, int origin, int destination) {
        JsonNode from = Geo.district(state, origin), to = Geo.district(state, destination);
        if (from == null || to == null) throw new ApiError(ApiError.PARAMETERS_INCORRECT, "unknown district");
        int originRegion = Dispatch.regionOf(state, origin), destinationRegion = Dispatch.regionOf(state, destination);
        ArrayNode out = BackendServer.JSON.createArrayNode();
        for (JsonNode route : state.seed.path("routes")) {
            JsonNode between = route.path("Between");
            if (!(has(between.get(0), originRegion) && has(between.get(1), destinationRegion)) && !(has(between.get(0), destinationRegion) && has(between.get(1), originRegion))) continue;
            ObjectNode r = out.addObject().put("Route_Id", route.path("Route_Id").asInt()).put("Mandatory", route.path("Mandatory").asBoolean());
            r.set("Name", route.path("Name"));
            ArrayNode options = r.putArray("Options");
            ObjectNode best = null;
            double bestLength = Double.MAX_VALUE;
            for (JsonNode id : route.path("Roads")) {
                JsonNode road = road(state, id.asInt());
                if (road == null || road.path("Deprecated").asBoolean()) continue;
                ObjectNode option = options.addObject().put("Road_Id", id.asInt()).put("Recommended", false);
                double length = via(point(from.path("Coordinate")), road, point(to.path("Coordinate")));
                if (length < bestLength) {
                    bestLength = length;
                    best = option;
                }
            }
            if (best != null) best.put("Recommended", true);
        }
        return out;
    }

    /** A priced trip, or the reason it cannot be priced (a ClientEnquiryPriceFailReason name). */
    static final class Quote {
        String failReason, failMessage;
        double amount, meters;
        final ArrayNode charges = BackendServer.JSON.createArrayNode(), remarks = BackendServer.JSON.createArrayNode();
        final ArrayNode roads = BackendServer.JSON.createArrayNode();
        final List<Integer> tolls = new ArrayList<>();
        final List<double[]> path = new ArrayList<>();

        Quote fail(String reason, String message) {
            failReason = reason;
            failMessage = message;
            return this;
        }

        void charge(String item, JsonNode name, double value, boolean quote) {
            ObjectNode c = charges.addObject().put("Item", item).put("Value", value).put("Quote", quote);
            c.set("Name", name == null ? BackendServer.JSON.createObjectNode() : name);
            amount += value;
        }
    }

    /**
     * Prices the trip the request describes (VehicleType, Hourly, BookingDate, Tips, DistrictIds[],
     * DistrictSequences[], RoadIds[], RoadSequences[], ServiceIds[], CouponCodes[]) for the account.
     * Stops are at their districts' centres.
     */
    static Quote price(State state, Request r, long accountId) {
        Quote q = new Quote();
        JsonNode rules = state.seed.path("priceRules").path(r.text("VehicleType"));
        int hourly = r.intValue("Hourly"), tips = r.intValue("Tips");
        long booking = r.longValue("BookingDate"), now = state.now();
        List<Integer> districtIds = r.intList("DistrictIds"), districtSeqs = r.intList("DistrictSequences");
        List<Integer> roadIds = r.intList("RoadIds"), roadSeqs = r.intList("RoadSequences"), serviceIds = r.intList("ServiceIds");
        if (rules.isMissingNode()) return q.fail("InvalidVehicle", "no such vehicle type");
        if (hourly != 0 && (hourly < Dispatch.rule(state, "minHourly") || hourly > Dispatch.rule(state, "maxHourly")))
            return q.fail("InvalidHourly", "hours out of range");
        if (districtIds.isEmpty() || districtIds.size() != districtSeqs.size()
                || districtIds.stream().anyMatch(id -> Geo.district(state, id) == null || Geo.district(state, id).path("Deprecated").asBoolean()))
            return q.fail("InvalidDistrict", "unknown stop district");
        if (roadIds.size() != roadSeqs.size() || roadIds.stream().anyMatch(id -> road(state, id) == null || road(state, id).path("Deprecated").asBoolean()))
            return q.fail("InvalidToll", "unknown road");
        Set<Integer> seqs = new HashSet<>(districtSeqs);
        seqs.addAll(roadSeqs);
        if ((districtIds.size() < 2 && hourly == 0) || seqs.size() != districtSeqs.size() + roadSeqs.size())
            return q.fail("InvalidTrip", "a trip needs two stops (or hours) in distinct sequence");
        List<JsonNode> services = new ArrayList<>();
        for (int id : serviceIds) {
            JsonNode service = null;
            for (JsonNode group : state.seed.path("serviceGroups"))
                for (JsonNode s : group.path("Services")) if (s.path("Service_Id").asInt() == id) service = s;
            if (service == null || !service.path("ClientOption").asBoolean() || service.path("Deprecated").asBoolean())
                return q.fail("InvalidService", "service " + id + " cannot be ordered");
            services.add(service);
        }
        if (booking < now - 300 || booking > now + Dispatch.rule(state, "maxBookingDays") * 86400)
            return q.fail("InvalidBooking", "booking time out of range");
        if (tips < 0 || tips > Dispatch.rule(state, "maxTips")) return q.fail("InvalidTip", "tips out of range");

        // The way: stops and roads in sequence; a road is entered at its end nearer the way so far.
        TreeMap<Integer, Integer> stopAt = new TreeMap<>(), roadAt = new TreeMap<>();
        for (int i = 0; i < districtIds.size(); i++) stopAt.put(districtSeqs.get(i), i);
        for (int i = 0; i < roadIds.size(); i++) roadAt.put(roadSeqs.get(i), roadIds.get(i));
        TreeMap<Integer, Boolean> all = new TreeMap<>();
        for (int s : seqs) all.put(s, stopAt.containsKey(s));
        for (int s : all.keySet()) {
            if (all.get(s)) {
                int i = stopAt.get(s);
                q.path.add(point(Geo.district(state, districtIds.get(i)).path("Coordinate")));
                continue;
            }
            JsonNode road = road(state, roadAt.get(s));
            double[] ne = point(road.path("NeCoordinate")), sw = point(road.path("SwCoordinate"));
            boolean northbound = !q.path.isEmpty() && dist(q.path.get(q.path.size() - 1), sw) < dist(q.path.get(q.path.size() - 1), ne);
            q.path.add(northbound ? sw : ne);
            q.path.add(northbound ? ne : sw);
            q.roads.addObject().put("RoadId", roadAt.get(s)).put("Sequence", s).put("RoadDirection", northbound ? "NE" : "SW");
        }
        double straight = 0;
        for (int i = 1; i < q.path.size(); i++) straight += dist(q.path.get(i - 1), q.path.get(i));
        q.meters = straight * state.seed.path("maps").path("roadFactor").asDouble(1);

        double km = Math.round(q.meters / 100) / 10.0;
        q.charge("Basic", null, rules.path("Base").asDouble() + rules.path("PerStop").asDouble() * Math.max(0, districtIds.size() - 2)
                + (hourly == 0 ? Math.round(rules.path("PerKm").asDouble() * km) : 0), false);
        if (hourly > 0) q.charge("Hourly", null, hourly * rules.path("HourlyRate").asDouble(), false);
        for (JsonNode s : services)
            q.charge("Service", s.path("Name"), s.path("Pricing").path("Charge").asDouble(), s.path("Pricing").path("Quote").asBoolean());
        for (int id : roadIds) {
            double fee = 0;
            for (JsonNode f : road(state, id).path("Fees")) if (f.path("Type").asText().equals(r.text("VehicleType"))) fee = f.path("Fee").asDouble();
            q.charge("Road", road(state, id).path("Name"), fee, false);
        }
        for (JsonNode toll : state.seed.path("tolls")) {
            if (toll.path("Deprecated").asBoolean() || !passes(q.path, toll.path("Polygon"))) continue;
            q.tolls.add(toll.path("Toll_Id").asInt());
            q.charge("Toll", toll.path("Name"), toll.path(rules.path("TollFee").asText()).asDouble(), false);
        }
        if (tips > 0) q.charge("Tips", null, tips, false);
        for (String code : r.list("CouponCodes")) {
            String unusable = unusable(state, code, r.text("VehicleType"), q.amount, accountId);
            if (unusable != null) return q.fail("UnusableCouponCode", code + ": " + unusable);
            JsonNode coupon = coupon(state, code);
            q.charge("Coupon", coupon.path("Name"), -Math.min(coupon.path("Discount").asDouble(), q.amount), false);
        }
        for (JsonNode remark : state.seed.path("pricelistRemarks"))
            if (districtIds.contains(remark.path("From").asInt()) && districtIds.contains(remark.path("To").asInt())) q.remarks.add(remark);
        return q;
    }

    /** Whether the way passes through the polygon, tested every 50 m along it. */
    private static boolean passes(List<double[]> path, JsonNode polygon) {
        for (int i = 1; i < path.size(); i++) {
            double[] a = path.get(i - 1), b = path.get(i);
            int steps = (int) Math.max(1, dist(a, b) / 50);
            for (int k = 0; k <= steps; k++)
                if (Geo.inPolygon(polygon, a[0] + (b[0] - a[0]) * k / steps, a[1] + (b[1] - a[1]) * k / steps)) return true;
        }
        return false;
    }

    private static JsonNode coupon(State state, String code) {
        for (JsonNode c : state.seed.path("coupons")) if (c.path("Code").asText().equalsIgnoreCase(code.trim())) return c;
        return null;
    }

    /** Why the coupon cannot be used on this trip, or null. */
    private static String unusable(State state, String code, String vehicleType, double amount, long accountId) {
        JsonNode c = coupon(state, code);
        if (c == null) return "no such coupon";
        if (state.now() < c.path("ValidFrom").asLong() || state.now() > c.path("ValidTo").asLong()) return "not valid now";
        if (c.has("VehicleTypes") && !c.path("VehicleTypes").toString().contains("\"" + vehicleType + "\"")) return "not for " + vehicleType;
        if (amount < c.path("MinAmount").asDouble()) return "needs an amount of " + c.path("MinAmount").asInt();
        for (BookedOrder o : state.dispatch.orders(state))
            if (o.clientAccountId == accountId && !"Cancelled".equals(o.status)
                    && o.couponCodes.stream().anyMatch(used -> used.equalsIgnoreCase(code.trim())))
                return "already used";
        return null;
    }
}
