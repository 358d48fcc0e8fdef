package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: the driver's own data (profile, accepted services, driver code, validation
 * images, statistics of finished orders) and what a guest session reads before ordering (client
 * information, vehicle types).
 */
final class DriverHandlers {

    /** Days the statistics cover: today and the seven before. */
    private static final int STATISTICS_DAYS = 8;
    private final State state;

    DriverHandlers(BackendServer server) {
        state = server.state;
        server.api("GET", "clientInformation", r -> {
            r.clientSession();
            r.json(state.seed.get("clientInformation"));
        });
        server.api("GET", "clientVehicleType", r -> {
            r.clientSession();
            ArrayNode types = BackendServer.JSON.createArrayNode();
            for (JsonNode t : state.seed.path("vehicleInformation").path("VehicleTypeInformations")) types.add(t.path("Type").asText());
            r.json(types);
        });
        server.api("GET", "driverProfile", this::profile);
        server.api("PUT", "driverProfile", this::updateProfile);
        server.api("GET", "driverService", r -> r.json(account(r).acceptServices));
        server.api("PUT", "driverService", this::updateServices);
        server.api("GET", "driverCode", r -> r.json(BackendServer.JSON.createObjectNode().put("Code", account(r).code)));
        server.api("PUT", "driverCode", r -> {
            State.Account account = account(r);
            account.code = Rules.newCode(state);
            r.json(BackendServer.JSON.createObjectNode().put("Result", true).put("Code", account.code));
        });
        server.api("GET", "driverValidation", r -> r.json(validation(account(r))));
        server.api("POST", "driverValidation", this::submitValidation);
        server.api("GET", "driverStatistics", this::statistics);
    }

    /** The account of the caller's driver session. */
    private State.Account account(Request r) {
        return state.accounts.get(r.driverSession().accountId);
    }

    private void profile(Request r) throws Exception {
        State.Account a = account(r);
        ObjectNode reply = BackendServer.JSON.createObjectNode();
        reply.putPOJO("ClientCarrier", a.clientCarrier);
        reply.putPOJO("BlacklistCarriers", a.blacklistCarriers);
        reply.put("Username", a.username).put("PhoneNumber", a.phoneNumber).put("FullName", a.fullName).put("NickName", a.nickName);
        reply.putPOJO("Carriers", state.carriers.values());
        reply.putPOJO("CarrierRelations", a.carrierRelations);
        r.json(reply);
    }

    /** Only the parts whose Alter flag is set change, and only when every one of them passes. */
    private void updateProfile(Request r) throws Exception {
        State.Account a = account(r);
        String username = r.bool("AlterUsername") ? r.text("Username") : null;
        String fullName = r.bool("AlterFullName") ? r.text("FullName") : null;
        String nickName = r.bool("AlterNickName") ? r.text("NickName") : null;
        String phone = r.bool("AlterPhoneNumber") ? r.text("PhoneNumber") : null;
        String password = r.bool("AlterPassword") ? r.text("Password") : null;
        boolean alterCarrier = r.bool("AlterClientCarrier");
        Integer clientCarrier = null;
        boolean carrierValid = true;
        if (alterCarrier && !r.text("ClientCarrier").equals("null")) {
            clientCarrier = r.intValue("ClientCarrier");
            State.Carrier c = state.carriers.get(clientCarrier);
            carrierValid = c != null && c.clientCarrierAvailable;
        }
        List<Integer> blacklist = r.bool("AlterBlacklistCarriers") ? r.intList("BlacklistCarrier") : null;
        Integer effectiveCarrier = alterCarrier ? clientCarrier : a.clientCarrier;
        State.Account holder = username == null ? null : state.accountByUsername(username);
        String fail = username != null && Rules.tooLong(state, "username", username) ? "UsernameTooLong"
                : fullName != null && Rules.tooLong(state, "fullname", fullName) ? "FullnameTooLong"
                : nickName != null && Rules.tooLong(state, "nickname", nickName) ? "NicknameTooLong"
                : password != null && Rules.passwordTooShort(state, password) ? "PasswordTooShort"
                : phone != null && !Rules.validPhone(phone) ? "InvalidPhoneNumber"
                : holder != null && holder != a ? "DuplicatedUsername"
                : !carrierValid ? "InvalidClientCarrier"
                : blacklist != null && blacklist.stream().anyMatch(id -> !state.carriers.containsKey(id) || id.equals(effectiveCarrier))
                        ? "InvalidBlacklistCarrier"
                : null;
        if (fail == null) {
            if (username != null) a.username = username;
            if (fullName != null) a.fullName = fullName;
            if (nickName != null) a.nickName = nickName;
            if (phone != null) a.phoneNumber = phone;
            if (password != null) a.password = password;
            if (alterCarrier) a.clientCarrier = clientCarrier;
            if (blacklist != null) a.blacklistCarriers = blacklist;
            if (username != null || password != null) state.signOut(a.id);
        }
        ObjectNode reply = BackendServer.JSON.createObjectNode().put("Success", fail == null);
        r.json(fail == null ? reply : reply.put("FailReason", fail));
    }

    /** Only services a driver may offer, and not deprecated ones. */
    private void updateServices(Request r) throws Exception {
        State.Account a = account(r);
        List<Integer> ids = r.intList("AcceptServices");
        for (int id : ids) {
            JsonNode service = service(id);
            if (service == null || !service.path("DriverOption").asBoolean() || service.path("Deprecated").asBoolean())
                throw new ApiError(ApiError.PARAMETERS_INCORRECT, "service " + id + " cannot be offered by a driver");
        }
        a.acceptServices = new ArrayList<>(ids);
        r.success(true);
    }

    private JsonNode service(int id) {
        for (JsonNode group : state.seed.path("serviceGroups"))
            for (JsonNode s : group.path("Services")) if (s.path("Service_Id").asInt() == id) return s;
        return null;
    }

    private ObjectNode validation(State.Account a) {
        return BackendServer.JSON.createObjectNode()
                .put("DriverSubmitted", a.photos.containsKey("HKIDPhoto"))
                .put("VehicleSubmitted", a.photos.containsKey("BodyPhoto") && a.photos.containsKey("LicensePhoto"));
    }

    /** Each photo sent must be a Base64 JPEG; the vehicle's two photos come together. */
    private void submitValidation(Request r) throws Exception {
        State.Account a = account(r);
        Map<String, Integer> received = new LinkedHashMap<>();
        for (String name : new String[]{"HKIDPhoto", "BodyPhoto", "LicensePhoto"}) {
            String photo = r.opt(name);
            if (photo == null) continue;
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(photo);
            } catch (IllegalArgumentException e) {
                throw new ApiError(ApiError.DATA_TYPE_CONVERSION_FAIL, name + " is not Base64");
            }
            if (bytes.length < 4 || (bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != 0xD8)
                throw new ApiError(ApiError.PARAMETERS_INCORRECT, name + " is not a JPEG image");
            received.put(name, bytes.length);
        }
        if (received.isEmpty()) throw new ApiError(ApiError.INPUT_INCORRECT, "no photo sent");
        if (received.containsKey("BodyPhoto") != received.containsKey("LicensePhoto"))
            throw new ApiError(ApiError.PARAMETERS_INCORRECT, "BodyPhoto and LicensePhoto go together");
        a.photos.putAll(received);
        r.success(true);
    }

    /**
     * Completed orders of the driver per local day (today first) and carrier: count and amount.
     * Days are those of the server's time zone; dates are the days' starts in seconds.
     */
    private void statistics(Request r) throws Exception {
        State.Account a = account(r);
        long now = state.now();
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(state.seed.path("timeZoneOffset").asInt());
        LocalDate today = Instant.ofEpochSecond(now).atOffset(zone).toLocalDate();
        ObjectNode reply = BackendServer.JSON.createObjectNode().put("CutoffTime", now);
        ArrayNode datas = reply.putArray("Datas");
        for (int d = 0; d < STATISTICS_DAYS; d++) {
            LocalDate day = today.minusDays(d);
            long from = day.atStartOfDay().toEpochSecond(zone), to = day.plusDays(1).atStartOfDay().toEpochSecond(zone);
            Map<Integer, ObjectNode> items = new LinkedHashMap<>();
            for (Order o : state.orders) {
                if (o.driverId != a.id || !"Completed".equals(o.status) || o.finishTime < from || o.finishTime >= to) continue;
                ObjectNode item = items.computeIfAbsent(o.carrierId, id -> {
                    ObjectNode n = BackendServer.JSON.createObjectNode().put("NumberOfOrder", 0).put("Amount", 0.0).put("CarrierId", id);
                    State.Carrier carrier = state.carriers.get(id);
                    n.putPOJO("CarrierName", carrier == null ? null : carrier.name);
                    return n;
                });
                item.put("NumberOfOrder", item.get("NumberOfOrder").asInt() + 1);
                item.put("Amount", item.get("Amount").asDouble() + o.amount);
            }
            ObjectNode data = datas.addObject().put("Date", from);
            data.putArray("Items").addAll(items.values());
        }
        r.json(reply);
    }
}
