package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend stand-in: what the queue and the ordering handlers share - the drivers queuing, the queue
 * places a driver may roll back to, the pushes waiting - and the offer rules: which waiting order is
 * offered to which driver session, why and until when. Rules and times are seed "ordering".
 */
public final class Dispatch {

    /** A driver's place in a queue; the lower the sequence, the earlier in the queue. */
    static final class QueueEntry {
        long accountId, seq, createDate;
        /** For a rollback place: until when it may be taken again. */
        long validTo;
        int startRegionId;
        String vehicleType;
        List<Integer> targets;
        boolean alerted;
    }

    /** Drivers queuing, by account id. */
    final Map<Long, QueueEntry> queue = new LinkedHashMap<>();
    /** Queue places left for an order that was then cancelled, by account id, until their time is up. */
    final Map<Long, QueueEntry> rollbacks = new HashMap<>();
    /** Accounts whose queue place departed on schedule, until they join again. */
    final Set<Long> departed = new HashSet<>();
    public final PushQueue pushes = new PushQueue();
    private long lastSeq;

    long nextSeq() {
        return ++lastSeq;
    }

    static long rule(State state, String name) {
        return state.seed.path("ordering").path(name).asLong();
    }

    List<BookedOrder> orders(State state) {
        List<BookedOrder> list = new ArrayList<>();
        for (Order o : state.orders) if (o instanceof BookedOrder) list.add((BookedOrder) o);
        return list;
    }

    BookedOrder order(State state, long orderId) {
        for (BookedOrder o : orders(state)) if (o.orderId == orderId) return o;
        throw new ApiError(ApiError.PARAMETERS_INCORRECT, "no order " + orderId);
    }

    QueueEntry rollback(State state, long accountId) {
        QueueEntry place = rollbacks.get(accountId);
        return place != null && state.now() < place.validTo ? place : null;
    }

    /** A driver who gives back a queue order in time may take his queue place again. */
    void allowRollback(State state, BookedOrder o) {
        if (o.queuePlace == null || state.now() >= o.rollbackExpireTime) return;
        o.queuePlace.validTo = state.now() + rule(state, "rollbackSeconds");
        rollbacks.put(o.driverId, o.queuePlace);
    }

    /**
     * A queue place is held queueHoldSeconds: queueTimeoutAlertSeconds before its end the driver is
     * alerted, at its end it departs on schedule; both are pushed to the driver.
     */
    void departDue(State state) {
        long hold = rule(state, "queueHoldSeconds"), alert = rule(state, "queueTimeoutAlertSeconds");
        for (QueueEntry q : new ArrayList<>(queue.values())) {
            long held = state.now() - q.createDate;
            if (held >= hold) {
                queue.remove(q.accountId);
                departed.add(q.accountId);
                pushDriver(state, q.accountId, null, "DriverQueueDepartedSchedully");
            } else if (held >= hold - alert && !q.alerted) {
                q.alerted = true;
                pushDriver(state, q.accountId, null, "DriverQueueTimeoutAlert");
            }
        }
    }

    /** Offers end at the booking time less bookingCloseSeconds, or offerSeconds after they open. */
    long endTime(State state, BookedOrder o) {
        return "Booking".equals(o.type) ? o.bookingDate - rule(state, "bookingCloseSeconds") : o.offeredAt + rule(state, "offerSeconds");
    }

    /** Waiting orders whose offer time is over end with NoDriver. */
    void expire(State state) {
        for (BookedOrder o : orders(state)) {
            if (!"WaitForDriver".equals(o.status) || state.now() <= endTime(state, o)) continue;
            o.status = "NoDriver";
            o.changed(state);
            pushes.push(state, o.clientDeviceId, "ClientOrderResult", o, Map.of());
        }
    }

    /**
     * Why the waiting order is offered to the driver session, or null: bookings by Time; immediate ones
     * to drivers queuing at the origin's region for the destination's region (Queue), or located
     * near the first stop (Location). Only the order's vehicle type, to drivers of its carrier who
     * have not declined it.
     */
    String reason(State state, State.Session session, BookedOrder o) {
        State.Account a = state.accounts.get(session.accountId);
        if (!"WaitForDriver".equals(o.status) || a == null || o.rejectedBy.contains(a.id) || !o.vehicleType.equals(session.vehicleType)
                || a.blacklistCarriers.contains(o.carrierId) || a.carrierRelations.stream().noneMatch(c -> c.carrierId == o.carrierId))
            return null;
        if ("Booking".equals(o.type)) return "Time";
        QueueEntry q = queue.get(a.id);
        if (q != null && q.startRegionId == regionOf(state, o.firstDistrictId()) && q.targets.contains(regionOf(state, o.lastDistrictId())))
            return "Queue";
        if (session.latitude != null && state.now() - session.locatedAt <= rule(state, "locationMaxAgeSeconds")
                && distanceToStart(session, o) <= rule(state, "locationRadiusMeters"))
            return "Location";
        return null;
    }

    static int regionOf(State state, int districtId) {
        return Geo.district(state, districtId).path("RegionId").asInt();
    }

    static double distanceToStart(State.Session session, BookedOrder o) {
        JsonNode c = o.districts.get(0).path("Coordinate");
        return Geo.distance(session.latitude, session.longitude, Geo.lat(c), Geo.lng(c));
    }

    /** The OrderIndexAcceptable of the order for the session, or null when it is not offered to it. */
    ObjectNode acceptable(State state, State.Session session, BookedOrder o) {
        String reason = reason(state, session, o);
        if (reason == null) return null;
        o.offeredTo.add(session.accountId);
        return BackendServer.JSON.createObjectNode().put("Order_Id", o.orderId).put("LastChangeTime", o.lastChangeTime)
                .put("StartTime", o.offeredAt).put("EndTime", endTime(state, o)).put("Reason", reason);
    }

    /** (Re)opens the order to drivers: waiting, no driver, offered from now; pushed to every driver it suits. */
    void open(State state, BookedOrder o) {
        o.status = "WaitForDriver";
        o.driverId = 0;
        o.driver = o.vehicle = null;
        o.assignReason = o.driverCancelReason = o.customerCancelReason = null;
        o.assignTime = o.doubleConfirmTime = o.contactTime = o.arriveTime = o.rollbackExpireTime = 0;
        o.queuePlace = null;
        o.claims.clear();
        o.offeredAt = state.now();
        o.changed(state);
        String message = "#" + o.orderId + " " + districtName(state, o.firstDistrictId()) + " - " + districtName(state, o.lastDistrictId());
        for (State.Session s : new ArrayList<>(state.sessions.values())) {
            if (!State.Session.DRIVER.equals(s.role)) continue;
            ObjectNode offer = acceptable(state, s, o);
            if (offer == null) continue;
            Map<String, String> extra = new HashMap<>();
            extra.put("StartTime", offer.get("StartTime").asText());
            extra.put("EndTime", offer.get("EndTime").asText());
            extra.put("Reason", offer.get("Reason").asText());
            extra.put("Message", message);
            extra.put("Sound", "default");
            pushes.push(state, s.mobileDeviceId, "DriverSuitableOrder", o, extra);
        }
    }

    static String districtName(State state, int districtId) {
        return Geo.district(state, districtId).path("Name").path("ENG").asText();
    }

    /** Pushes to every driver session of the account. */
    void pushDriver(State state, long accountId, BookedOrder o, String type) {
        for (State.Session s : state.sessions.values())
            if (s.accountId == accountId && State.Session.DRIVER.equals(s.role)) pushes.push(state, s.mobileDeviceId, type, o, Map.of());
    }

    void pushClient(State state, BookedOrder o, String type) {
        pushes.push(state, o.clientDeviceId, type, o, Map.of());
    }
}
