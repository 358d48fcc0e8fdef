package backend;

import java.util.ArrayList;

/**
 * For the app's queue tests: a driver's place at a start region made on the stand-in's side - in
 * the queue (joined elsewhere), or left for a queue order that was then cancelled and still his to
 * take back (a rollback place).
 */
public final class QueuePlaces {

    private QueuePlaces() {
    }

    /** Joins the queue at the start region for the target regions, behind those already queuing. */
    public static void queuing(BackendServer server, long accountId, int startRegionId, int... targetRegionIds) {
        synchronized (server.state) {
            Dispatch.QueueEntry place = place(server.state, accountId, startRegionId);
            for (int target : targetRegionIds) place.targets.add(target);
            // Keyed by account, so a driver's earlier queue place is replaced.
            server.state.dispatch.queue.put(accountId, place);
        }
    }

    /** Leaves a rollback place at the start region, for the seed's rollback time. */
    public static void rollback(BackendServer server, long accountId, int startRegionId) {
        synchronized (server.state) {
            Dispatch.QueueEntry place = place(server.state, accountId, startRegionId);
            // Expires after the seed's rollbackSeconds rule. Such a place has no targets and is
            // not in the queue.
            place.validTo = server.state.now() + Dispatch.rule(server.state, "rollbackSeconds");
            server.state.dispatch.rollbacks.put(accountId, place);
        }
    }

    private static Dispatch.QueueEntry place(State state, long accountId, int startRegionId) {
        Dispatch.QueueEntry place = new Dispatch.QueueEntry();
        place.accountId = accountId;
        // A new sequence number puts this place behind every place made before it.
        place.seq = state.dispatch.nextSeq();
        place.createDate = state.now();
        place.startRegionId = startRegionId;
        // Always Van, the type of OtherDriver's vehicle.
        place.vehicleType = "Van";
        place.targets = new ArrayList<>();
        return place;
    }
}
