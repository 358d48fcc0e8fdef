package backend;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backend stand-in: an order placed by a guest session, as kept in {@link State#orders} and written to
 * the app (the fields of the app's Order, capitalised); what only the stand-in needs is not written.
 */
final class BookedOrder extends Order {
    public String type, through = "Guest", vehicleType, paymentMethod = "Cash", assignReason;
    public String remarks, phoneNumber, driverCancelReason, customerCancelReason;
    public int hourly, passengers;
    public boolean simpleCancel;
    public long createDate, bookingDate, assignTime, doubleConfirmTime, contactTime, arriveTime, rollbackExpireTime;
    public List<Integer> tolls = new ArrayList<>(), services = new ArrayList<>();
    public ObjectNode estimation, carrier, vehicle, driver, customer;
    public ArrayNode charges, roads, districts, pricelistRemarks;

    /** A driver's claim from PUT driverOrderAccept, resolved when the first result is asked for. */
    static final class Claim {
        final long at;
        final boolean autoConfirm;
        /** DriverOrderAcceptResult once resolved. */
        String result;

        Claim(long at, boolean autoConfirm) {
            this.at = at;
            this.autoConfirm = autoConfirm;
        }
    }

    @JsonIgnore public long clientAccountId, clientDeviceId, offeredAt, customerId;
    @JsonIgnore public String previousStatus, referral;
    @JsonIgnore public List<String> couponCodes = new ArrayList<>();
    /** Drivers (account ids) the order was offered to, and those who declined or gave it up. */
    @JsonIgnore public final Set<Long> offeredTo = new HashSet<>(), rejectedBy = new HashSet<>();
    @JsonIgnore public final Map<Long, Claim> claims = new LinkedHashMap<>();
    /** The queue place the assigned driver left for this order, kept for a rollback. */
    @JsonIgnore public Dispatch.QueueEntry queuePlace;

    /** Every change bumps lastChangeTime (strictly, so the app sees each one). */
    void changed(State state) {
        lastChangeTime = Math.max(state.now(), lastChangeTime + 1);
    }

    int firstDistrictId() {
        return districts.get(0).path("DistrictId").asInt();
    }

    int lastDistrictId() {
        return districts.get(districts.size() - 1).path("DistrictId").asInt();
    }
}
