package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: orders for drivers - the orders offered to the session, details, the driver's own
 * orders, accepting (claim, then the result: won, to double-confirm, or lost to a better-placed
 * driver), declining, the activities (contact, arrive, finish), cancelling, giving up (the order is
 * offered again), withdrawing a cancellation and confirming a customer's one.
 */
final class OrderHandlers {

    private static final List<String> ON_DUTY = List.of("Arranging", "DoubleConfirmed", "InProgress", "Cancelling");
    private final State state;
    private final Dispatch dispatch;

    OrderHandlers(BackendServer server) {
        state = server.state;
        dispatch = state.dispatch;
        server.api("GET", "driverCurrentOrder", r -> {
            State.Session session = r.driverSession();
            dispatch.expire(state);
            ArrayNode acceptables = BackendServer.JSON.createArrayNode();
            for (BookedOrder o : dispatch.orders(state)) {
                ObjectNode offer = dispatch.acceptable(state, session, o);
                if (offer != null) acceptables.add(offer);
            }
            r.json(BackendServer.JSON.createObjectNode().set("Acceptable", acceptables));
        });
        server.api("GET", "driverOrder", this::details);
        server.api("GET", "driverMyOrder", r -> {
            long me = r.driverSession().accountId;
            List<BookedOrder> mine = new ArrayList<>();
            for (BookedOrder o : dispatch.orders(state)) if (o.driverId == me) mine.add(o);
            r.json(myOrders(state, mine, ON_DUTY));
        });
        server.api("PUT", "driverOrderAccept", this::accept);
        server.api("GET", "driverOrderAccept", this::acceptResult);
        server.api("PUT", "driverOrderConfirm", r -> {
            BookedOrder o = mine(r);
            boolean ok = o != null && "Arranging".equals(o.status);
            if (ok) confirmed(o);
            r.success(ok);
        });
        server.api("PUT", "driverOrderReject", r -> {
            long me = r.driverSession().accountId;
            BookedOrder o = dispatch.order(state, r.longValue("OrderId"));
            if (o.driverId != me) {
                o.rejectedBy.add(me);
                o.claims.remove(me);
            }
            r.success(o.driverId != me);
        });
        server.api("PUT", "driverOrderActivity", this::activity);
        server.api("PUT", "driverOrderCancel", this::cancel);
        server.api("DELETE", "driverOrderCancel", r -> {
            BookedOrder o = mine(r);
            boolean ok = o != null && "Cancelling".equals(o.status) && o.customerCancelReason == null;
            if (ok) {
                o.status = o.previousStatus;
                o.driverCancelReason = null;
                dispatch.rollbacks.remove(o.driverId);
                o.changed(state);
                dispatch.pushClient(state, o, "ClientOrderResult");
            }
            r.success(ok);
        });
        server.api("POST", "driverOrderCancelConfirm", r -> {
            BookedOrder o = mine(r);
            boolean ok = o != null && "Cancelling".equals(o.status) && o.customerCancelReason != null;
            if (ok) {
                o.status = "Cancelled";
                o.changed(state);
                dispatch.pushClient(state, o, "OrderCancelled");
            }
            r.success(ok);
        });
    }

    /** GetCommonMyOrderDTO: the orders in one of the given statuses, and the others changed lately. */
    static ObjectNode myOrders(State state, List<BookedOrder> orders, List<String> inProgress) {
        ObjectNode reply = BackendServer.JSON.createObjectNode();
        ArrayNode recent = reply.putArray("Recent"), current = reply.putArray("Inprogress");
        for (BookedOrder o : orders) {
            boolean now = inProgress.contains(o.status);
            if (now || o.lastChangeTime >= state.now() - Dispatch.rule(state, "recentSeconds"))
                (now ? current : recent).addObject().put("Order_Id", o.orderId).put("LastChangeTime", o.lastChangeTime);
        }
        return reply;
    }

    /** The order named by OrderId if the caller is its driver, else null. */
    private BookedOrder mine(Request r) {
        long me = r.driverSession().accountId;
        BookedOrder o = dispatch.order(state, r.longValue("OrderId"));
        return o.driverId == me ? o : null;
    }

    /** Orders offered to the driver now or before, or given to him; the customer's phone only to him. */
    private void details(Request r) throws Exception {
        State.Session session = r.driverSession();
        dispatch.expire(state);
        ArrayNode out = BackendServer.JSON.createArrayNode();
        for (long id : ClientOrderHandlers.ids(r.text("OrderIds"))) {
            BookedOrder o = dispatch.order(state, id);
            dispatch.acceptable(state, session, o);
            if (o.driverId != session.accountId && !o.offeredTo.contains(session.accountId)) continue;
            ObjectNode order = BackendServer.JSON.valueToTree(o);
            if (o.driverId != session.accountId) order.remove("PhoneNumber");
            out.add(order);
        }
        r.json(out);
    }

    private void accept(Request r) throws Exception {
        State.Session session = r.driverSession();
        dispatch.expire(state);
        BookedOrder o = dispatch.order(state, r.longValue("OrderId"));
        boolean autoConfirm = r.bool("AutoConfirm");
        String fail = List.of("Cancelling", "Cancelled", "NoDriver").contains(o.status) ? "OrderCancelled"
                : !"WaitForDriver".equals(o.status) ? "OrderAssigned"
                : dispatch.reason(state, session, o) == null ? "NotInAssignableList"
                : "Immediately".equals(o.type) && dispatch.orders(state).stream().anyMatch(other -> other.driverId == session.accountId
                        && "Immediately".equals(other.type) && ON_DUTY.contains(other.status)) ? "ConcorrentTestFailed"
                : null;
        if (fail == null) o.claims.put(session.accountId, new BookedOrder.Claim(state.now(), autoConfirm));
        ObjectNode reply = BackendServer.JSON.createObjectNode().put("Success", fail == null);
        r.json(fail == null ? reply : reply.put("FailReason", fail));
    }

    /**
     * The claims on a waiting order are settled when the first result is asked for: the best queue
     * place wins, then the driver nearest the first stop, then the first claim.
     */
    private void acceptResult(Request r) throws Exception {
        State.Session session = r.driverSession();
        BookedOrder o = dispatch.order(state, r.longValue("OrderId"));
        BookedOrder.Claim claim = o.claims.get(session.accountId);
        if (claim != null && claim.result == null && o.driverId == 0) settle(o);
        String result = claim == null ? "InvalidState"
                : o.driverId != session.accountId ? claim.result
                : "Arranging".equals(o.status) ? "RequireDoubleConfirm"
                : List.of("DoubleConfirmed", "InProgress", "Completed").contains(o.status) ? "Confirmed" : "InvalidState";
        r.json(BackendServer.JSON.createObjectNode().put("Result", result));
    }

    private void settle(BookedOrder o) {
        List<Map.Entry<Long, BookedOrder.Claim>> claims = new ArrayList<>(o.claims.entrySet());
        claims.removeIf(c -> c.getValue().result != null);
        State.Session winner = null;
        String winnerReason = null;
        double[] best = null;
        for (Map.Entry<Long, BookedOrder.Claim> c : claims) {
            State.Session s = driverSession(c.getKey());
            String reason = s == null ? null : dispatch.reason(state, s, o);
            if (reason == null) continue;
            // rank: queue before location before time; then queue place, distance, claim time
            double[] rank = {reason.equals("Queue") ? 0 : reason.equals("Location") ? 1 : 2,
                    reason.equals("Queue") ? dispatch.queue.get(c.getKey()).seq : reason.equals("Location") ? Dispatch.distanceToStart(s, o) : 0,
                    c.getValue().at};
            if (best == null || Comparator.<double[]>comparingDouble(a -> a[0]).thenComparingDouble(a -> a[1])
                    .thenComparingDouble(a -> a[2]).compare(rank, best) < 0) {
                best = rank;
                winner = s;
                winnerReason = reason;
            }
        }
        String lose = winner == null ? "Lose" : "Queue".equals(winnerReason) ? "LoseToHeadOfQueue"
                : "Location".equals(winnerReason) ? "LoseToNearest" : "LoseToFastest";
        for (Map.Entry<Long, BookedOrder.Claim> c : claims) c.getValue().result = lose;
        if (winner == null) return;
        BookedOrder.Claim won = o.claims.get(winner.accountId);
        won.result = "Won";
        State.Account a = state.accounts.get(winner.accountId);
        o.driverId = a.id;
        o.assignReason = winnerReason;
        o.assignTime = state.now();
        o.simpleCancel = true;
        o.driver = BackendServer.JSON.createObjectNode().put("Driver_Id", a.id).put("PhoneNumber", a.phoneNumber).put("NickName", a.nickName);
        for (State.Vehicle v : a.vehicles)
            if (winner.vehicleId != null && v.vehicleId == winner.vehicleId)
                o.vehicle = BackendServer.JSON.createObjectNode().put("Vehicle_Id", v.vehicleId).put("Type", v.type)
                        .put("Model", model(v.vehicleModelId)).put("License", v.license);
        if ("Queue".equals(winnerReason)) {
            o.queuePlace = dispatch.queue.remove(a.id);
            o.rollbackExpireTime = state.now() + Dispatch.rule(state, "rollbackSeconds");
        }
        o.status = "Arranging";
        dispatch.pushDriver(state, a.id, o, "DriverOrderAssignSuccess");
        if (won.autoConfirm) confirmed(o);
        else o.changed(state);
    }

    private String model(int modelId) {
        for (com.fasterxml.jackson.databind.JsonNode m : state.seed.path("vehicleInformation").path("VehicleModelInformations"))
            if (m.path("VehicleModel_Id").asInt() == modelId) return m.path("VehicleMakerName").asText() + " " + m.path("Model").asText();
        return null;
    }

    private State.Session driverSession(long accountId) {
        for (State.Session s : state.sessions.values())
            if (s.accountId == accountId && State.Session.DRIVER.equals(s.role)) return s;
        return null;
    }

    private void confirmed(BookedOrder o) {
        o.status = "DoubleConfirmed";
        o.doubleConfirmTime = state.now();
        o.changed(state);
        dispatch.pushClient(state, o, "ClientOrderResult");
    }

    /** DriverContactCustomer (first contact time), DriverArrive (then in progress), DriverFinish (then completed). */
    private void activity(Request r) throws Exception {
        BookedOrder o = mine(r);
        String type = r.text("Type");
        long at = r.longValue("DateTime");
        if (!List.of("DriverContactCustomer", "DriverArrive", "DriverFinish").contains(type))
            throw new ApiError(ApiError.PARAMETERS_INCORRECT, "unknown activity " + type);
        boolean ok = o != null && at <= state.now() + 60 && at >= o.assignTime - 60;
        if (ok && type.equals("DriverContactCustomer")) {
            ok = List.of("DoubleConfirmed", "InProgress").contains(o.status);
            if (ok && o.contactTime == 0) o.contactTime = at;
        } else if (ok && type.equals("DriverArrive")) {
            ok = "DoubleConfirmed".equals(o.status);
            if (ok) {
                o.status = "InProgress";
                o.arriveTime = at;
            }
        } else if (ok) {
            ok = "InProgress".equals(o.status);
            if (ok) {
                o.status = "Completed";
                o.finishTime = at;
            }
        }
        if (ok) {
            o.changed(state);
            if (!type.equals("DriverContactCustomer")) dispatch.pushClient(state, o, "ClientOrderResult");
        }
        r.success(ok);
    }

    /**
     * A cancellation waits for the customer's answer; giving up (Restart) is for simple-cancel orders
     * not yet started, within driver.orderGiveupTimeLimit of the booking time, and offers the order
     * again. Either gives back the queue place while the rollback time lasts.
     */
    private void cancel(Request r) throws Exception {
        BookedOrder o = mine(r);
        String reason = r.text("Reason");
        if (!state.seed.path("enums").path("DriverOrderCancelReason").has(reason))
            throw new ApiError(ApiError.PARAMETERS_INCORRECT, "unknown Reason");
        boolean restart = "true".equalsIgnoreCase(r.opt("Restart"));
        long giveupLimit = state.config.path("smvdriver").path("orderGiveupTimeLimit").asLong();
        boolean ok = o != null && (restart
                ? o.simpleCancel && List.of("Arranging", "DoubleConfirmed").contains(o.status) && state.now() < o.bookingDate + giveupLimit
                : List.of("Arranging", "DoubleConfirmed", "InProgress").contains(o.status));
        if (ok) {
            dispatch.allowRollback(state, o);
            if (restart) {
                o.rejectedBy.add(o.driverId);
                dispatch.open(state, o);
                dispatch.pushClient(state, o, "ClientOrderResult");
            } else {
                o.previousStatus = o.status;
                o.status = "Cancelling";
                o.driverCancelReason = reason;
                o.changed(state);
                dispatch.pushClient(state, o, "OrderRequestCancel");
            }
        }
        r.success(ok);
    }
}
