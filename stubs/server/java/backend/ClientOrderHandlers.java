package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in: ordering by a guest session - route and price enquiries, placing an order (then
 * offered to drivers), the guest's orders and their details, cancelling and answering a driver's
 * cancellation, the customers used before, and tracking the assigned driver's last keep-alive fix.
 */
final class ClientOrderHandlers {

    private final State state;
    private final Dispatch dispatch;

    ClientOrderHandlers(BackendServer server) {
        state = server.state;
        dispatch = state.dispatch;
        server.api("POST", "clientEnquiryRoute", r -> {
            r.clientSession();
            if (!state.seed.path("priceRules").has(r.text("VehicleType")))
                throw new ApiError(ApiError.PARAMETERS_INCORRECT, "no such vehicle type");
            r.json(BackendServer.JSON.createObjectNode().set("Routes", Trips.routes(state, r.intValue("Origin"), r.intValue("Destination"))));
        });
        server.api("POST", "clientEnquiryPrice", this::enquiryPrice);
        server.api("POST", "clientOrder", this::submit);
        server.api("GET", "clientOrder", r -> {
            State.Session session = r.clientSession();
            ArrayNode out = BackendServer.JSON.createArrayNode();
            dispatch.expire(state);
            for (long id : ids(r.text("OrderIds"))) {
                BookedOrder o = dispatch.order(state, id);
                if (o.clientAccountId == session.accountId) out.add(BackendServer.JSON.valueToTree(o));
            }
            r.json(out);
        });
        server.api("GET", "clientMyOrder", this::myOrders);
        server.api("PUT", "clientOrderCancel", this::cancel);
        server.api("POST", "clientOrderCancelConfirm", this::answerDriverCancel);
        server.api("GET", "clientOrderTracking", this::tracking);
        server.api("GET", "clientCustomerInfo", this::customers);
    }

    static List<Long> ids(String commaJoined) {
        List<Long> ids = new ArrayList<>();
        try {
            for (String id : commaJoined.split(",")) if (!id.isBlank()) ids.add(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.DATA_TYPE_CONVERSION_FAIL, "order ids are not numbers");
        }
        return ids;
    }

    private void enquiryPrice(Request r) throws Exception {
        Trips.Quote q = Trips.price(state, r, r.clientSession().accountId);
        ObjectNode reply = BackendServer.JSON.createObjectNode().put("Success", q.failReason == null);
        if (q.failReason != null) {
            r.json(reply.put("FailReason", q.failReason).put("FailMessage", q.failMessage));
            return;
        }
        reply.put("Amount", q.amount).set("Charges", q.charges);
        r.json(reply.set("PricelistRemarks", q.remarks));
    }

    private void submit(Request r) throws Exception {
        State.Session session = r.clientSession();
        State.Account account = state.accounts.get(session.accountId);
        List<Integer> districtIds = r.intList("DistrictIds");
        List<String> names = r.list("DistrictNames"), addresses = r.list("DistrictAddresses");
        List<String> lats = r.list("DistrictLats"), lngs = r.list("DistrictLngs");
        List<double[]> stops = new ArrayList<>();
        String fail = null;
        for (int i = 0; i < districtIds.size() && fail == null; i++) {
            double[] p = i < lats.size() && i < lngs.size() ? Geo.parse(lats.get(i) + "," + lngs.get(i)) : null;
            JsonNode district = Geo.district(state, districtIds.get(i));
            if (p == null || i >= names.size() || i >= addresses.size() || district == null || !Geo.inPolygon(district.path("Polygon"), p[0], p[1]))
                fail = "InvalidDistrict";
            stops.add(p);
        }
        Trips.Quote q = fail == null ? Trips.price(state, r, account.id) : null;
        String name = r.text("CustomerName").trim(), phone = r.text("CustomerPhoneNumber").trim(), referral = r.text("Referral").trim();
        JsonNode typeInfo = null;
        for (JsonNode t : state.seed.path("vehicleInformation").path("VehicleTypeInformations"))
            if (t.path("Type").asText().equals(r.text("VehicleType"))) typeInfo = t;
        if (fail == null) fail = q.failReason;
        if (fail == null && (name.isEmpty() || !Rules.validPhone(phone))) fail = "InvalidCustomerInfo";
        if (fail == null && r.text("DriverRemark").length() > Dispatch.rule(state, "remarkMax")) fail = "InvalidRemark";
        if (fail == null && (r.intValue("Passengers") < 0 || r.intValue("Passengers") > typeInfo.path("Passengers").asInt())) fail = "InvalidVehicle";
        if (fail == null && !referral.isEmpty() && state.accounts.values().stream()
                .noneMatch(a -> referral.equals(a.code) || referral.equals(a.phoneNumber))) fail = "InvalidReferral";
        if (fail == null && (account.clientCarrier == null || !state.carriers.containsKey(account.clientCarrier))) fail = "OrderCreationError";
        ObjectNode reply = BackendServer.JSON.createObjectNode().put("Success", fail == null);
        if (fail != null) {
            r.json(reply.put("FailReason", fail));
            return;
        }
        BookedOrder o = new BookedOrder();
        o.orderId = state.nextId();
        o.clientAccountId = account.id;
        o.clientDeviceId = session.mobileDeviceId;
        o.createDate = state.now();
        o.bookingDate = r.longValue("BookingDate");
        o.type = o.bookingDate > o.createDate + Dispatch.rule(state, "immediateWithinSeconds") ? "Booking" : "Immediately";
        o.vehicleType = r.text("VehicleType");
        o.hourly = r.intValue("Hourly");
        o.passengers = r.intValue("Passengers");
        o.remarks = r.text("DriverRemark");
        o.referral = referral;
        o.phoneNumber = phone;
        o.couponCodes = r.list("CouponCodes");
        o.services = r.intList("ServiceIds");
        o.tolls = q.tolls;
        o.amount = (float) q.amount;
        o.charges = q.charges;
        o.pricelistRemarks = q.remarks;
        o.roads = q.roads;
        State.Carrier carrier = state.carriers.get(account.clientCarrier);
        o.carrierId = carrier.carrierId;
        o.carrier = BackendServer.JSON.createObjectNode().put("Carrier_Id", carrier.carrierId).put("PhoneNumber", carrier.phoneNumber);
        o.carrier.putPOJO("Name", carrier.name);
        o.customerId = customerId(account.id, name, phone);
        o.customer = BackendServer.JSON.createObjectNode().put("Name", name).put("Type", "Personal")
                .put("BusinessName", r.text("CustomerBusinessName")).put("Returned", o.customerId != 0);
        if (o.customerId == 0) o.customerId = state.nextId();
        o.customer.put("Customer_Id", o.customerId);
        o.districts = BackendServer.JSON.createArrayNode();
        List<Integer> seqs = r.intList("DistrictSequences");
        for (int i = 0; i < districtIds.size(); i++) {
            ObjectNode d = o.districts.addObject().put("Sequence", seqs.get(i)).put("DistrictId", districtIds.get(i))
                    .put("Name", names.get(i)).put("Address", addresses.get(i));
            d.putObject("Coordinate").put("Latitude", stops.get(i)[0]).put("Longitude", stops.get(i)[1]);
        }
        long seconds = Math.round(q.meters / (state.seed.path("maps").path("speedKmh").asDouble() / 3.6));
        o.estimation = BackendServer.JSON.createObjectNode().put("Source", "BasicGuess").put("Distance", Math.round(q.meters))
                .put("Duration", seconds).put("DurationInPractice", Math.round(seconds * 1.5) + o.hourly * 3600L)
                .put("Polyline", Geo.polyline(q.path));
        state.orders.add(o);
        dispatch.open(state, o);
        r.json(reply.put("OrderId", o.orderId));
    }

    /** The id of the customer this account ordered for before with the same name and phone, else 0. */
    private long customerId(long accountId, String name, String phone) {
        for (BookedOrder o : dispatch.orders(state))
            if (o.clientAccountId == accountId && name.equals(o.customer.path("Name").asText()) && phone.equals(o.phoneNumber))
                return o.customerId;
        return 0;
    }

    private BookedOrder own(Request r) {
        State.Session session = r.clientSession();
        dispatch.expire(state);
        BookedOrder o = dispatch.order(state, r.longValue("OrderId"));
        if (o.clientAccountId != session.accountId) throw new ApiError(ApiError.PERMISSION_DENIED, "not your order");
        return o;
    }

    private void myOrders(Request r) throws Exception {
        State.Session session = r.clientSession();
        dispatch.expire(state);
        List<BookedOrder> mine = new ArrayList<>();
        for (BookedOrder o : dispatch.orders(state)) if (o.clientAccountId == session.accountId) mine.add(o);
        r.json(OrderHandlers.myOrders(state, mine, List.of("Beginning", "WaitForDriver", "Arranging", "DoubleConfirmed", "InProgress", "Cancelling")));
    }

    /** Without a driver the order is cancelled at once; with one, the driver is asked to confirm. */
    private void cancel(Request r) throws Exception {
        BookedOrder o = own(r);
        String reason = r.text("Reason");
        if (!state.seed.path("enums").path("CustomerOrderCancelReason").has(reason))
            throw new ApiError(ApiError.PARAMETERS_INCORRECT, "unknown Reason");
        boolean waiting = "WaitForDriver".equals(o.status) || "NoDriver".equals(o.status);
        boolean assigned = "Arranging".equals(o.status) || "DoubleConfirmed".equals(o.status);
        if (waiting || assigned) {
            o.customerCancelReason = reason;
            o.previousStatus = o.status;
            o.status = waiting ? "Cancelled" : "Cancelling";
            o.changed(state);
            if (assigned) dispatch.pushDriver(state, o.driverId, o, "OrderRequestCancel");
        }
        r.success(waiting || assigned);
    }

    /** The driver asked to cancel: confirm it, or find another driver. */
    private void answerDriverCancel(Request r) throws Exception {
        BookedOrder o = own(r);
        boolean asked = "Cancelling".equals(o.status) && o.driverCancelReason != null;
        if (asked) {
            long driverId = o.driverId;
            if (r.bool("FindAnother")) {
                o.rejectedBy.add(driverId);
                dispatch.open(state, o);
            } else {
                o.status = "Cancelled";
                o.changed(state);
            }
            dispatch.pushDriver(state, driverId, o, "OrderCancelled");
        }
        r.success(asked);
    }

    private void tracking(Request r) throws Exception {
        BookedOrder o = own(r);
        State.Session driver = null;
        if ("DoubleConfirmed".equals(o.status) || "InProgress".equals(o.status))
            for (State.Session s : state.sessions.values())
                if (s.accountId == o.driverId && State.Session.DRIVER.equals(s.role) && s.latitude != null) driver = s;
        ObjectNode reply = BackendServer.JSON.createObjectNode().put("LocationAvailable", driver != null);
        if (driver != null)
            reply.put("LocationTime", driver.locatedAt).put("Latitude", driver.latitude).put("Longitude", driver.longitude)
                    .put("Accuracy", (int) Math.round(driver.accuracy));
        r.json(reply);
    }

    private void customers(Request r) throws Exception {
        State.Session session = r.clientSession();
        ArrayNode out = BackendServer.JSON.createArrayNode();
        List<Long> seen = new ArrayList<>();
        for (BookedOrder o : dispatch.orders(state)) {
            if (o.clientAccountId != session.accountId || seen.contains(o.customerId)) continue;
            seen.add(o.customerId);
            out.addObject().put("Customer_Id", o.customerId).put("Name", o.customer.path("Name").asText())
                    .put("BusinessName", o.customer.path("BusinessName").asText()).put("PhoneNumber", o.phoneNumber).put("Type", "Personal");
        }
        r.json(out);
    }
}
