package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in: the driver queue at a start region - join (taking back a place left for a
 * cancelled queue order when in time: a rollback), change the target regions, quit, and the status
 * with the positions counted among all drivers queuing at the same region in order of joining
 * (places held too long depart on schedule when the status is asked for).
 */
final class QueueHandlers {

    private final State state;
    private final Dispatch dispatch;

    QueueHandlers(BackendServer server) {
        state = server.state;
        dispatch = state.dispatch;
        server.api("GET", "driverQueue", this::status);
        server.api("POST", "driverQueue", this::join);
        server.api("PUT", "driverQueue", r -> {
            Dispatch.QueueEntry q = dispatch.queue.get(r.driverSession().accountId);
            if (q != null) q.targets = targets(r);
            r.success(q != null);
        });
        server.api("DELETE", "driverQueue", r -> r.success(dispatch.queue.remove(r.driverSession().accountId) != null));
    }

    private List<Integer> targets(Request r) {
        List<Integer> targets = r.intList("TargetRegionIds");
        if (targets.isEmpty() || targets.stream().anyMatch(id -> Geo.region(state, id) == null))
            throw new ApiError(ApiError.PARAMETERS_INCORRECT, "TargetRegionIds must name regions");
        return targets;
    }

    private void join(Request r) throws Exception {
        State.Session session = r.driverSession();
        int start = r.intValue("StartRegionId");
        if (Geo.region(state, start) == null) throw new ApiError(ApiError.PARAMETERS_INCORRECT, "no region " + start);
        List<Integer> targets = targets(r);
        ObjectNode reply = BackendServer.JSON.createObjectNode();
        if (dispatch.queue.containsKey(session.accountId)) {
            r.json(reply.put("Success", false).put("IsRollback", false));
            return;
        }
        Dispatch.QueueEntry back = dispatch.rollback(state, session.accountId);
        boolean rollback = back != null && back.startRegionId == start;
        dispatch.rollbacks.remove(session.accountId);
        dispatch.departed.remove(session.accountId);
        Dispatch.QueueEntry q = rollback ? back : new Dispatch.QueueEntry();
        if (!rollback) {
            q.accountId = session.accountId;
            q.seq = dispatch.nextSeq();
            q.createDate = state.now();
            q.startRegionId = start;
        }
        q.vehicleType = session.vehicleType;
        q.targets = targets;
        dispatch.queue.put(q.accountId, q);
        r.json(reply.put("Success", true).put("IsRollback", rollback));
    }

    private void status(Request r) throws Exception {
        State.Session session = r.driverSession();
        State.Account account = state.accounts.get(session.accountId);
        dispatch.departDue(state);
        Dispatch.QueueEntry q = dispatch.queue.get(account.id);
        ObjectNode reply = BackendServer.JSON.createObjectNode();
        ArrayNode queue = reply.putArray("Queue");
        reply.put("CreateDate", q == null ? 0 : q.createDate).put("Queuing", q != null)
                .put("Rollbackable", q == null && dispatch.rollback(state, account.id) != null).put("DepartedSchedully", dispatch.departed.contains(account.id));
        if (q == null) {
            r.json(reply);
            return;
        }
        for (int target : q.targets) queue.addObject().put("StartRegionId", q.startRegionId).put("TargetRegionId", target);
        List<Dispatch.QueueEntry> ahead = new ArrayList<>();
        for (Dispatch.QueueEntry e : dispatch.queue.values())
            if (e.startRegionId == q.startRegionId && e.seq < q.seq) ahead.add(e);
        ObjectNode position = reply.putObject("Position").put("GlobalPosition", ahead.size() + 1);
        ArrayNode carriers = position.putArray("CarrierPositions");
        for (State.CarrierRelation relation : account.carrierRelations) {
            if (!serves(account, relation.carrierId)) continue;
            int before = 0, sameType = 0;
            for (Dispatch.QueueEntry e : ahead) {
                if (!serves(state.accounts.get(e.accountId), relation.carrierId)) continue;
                before++;
                if (e.vehicleType.equals(q.vehicleType)) sameType++;
            }
            State.Carrier carrier = state.carriers.get(relation.carrierId);
            carriers.addObject().put("Carrier_Id", relation.carrierId).put("Position", before + 1)
                    .put("PositionInSameVehicleType", sameType + 1).putPOJO("Name", carrier == null ? null : carrier.name);
        }
        r.json(reply);
    }

    /** The driver takes orders of the carrier: related to it and not blacklisting it. */
    private static boolean serves(State.Account a, int carrierId) {
        return a != null && !a.blacklistCarriers.contains(carrierId) && a.carrierRelations.stream().anyMatch(c -> c.carrierId == carrierId);
    }
}
