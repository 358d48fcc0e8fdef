package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Year;
import java.util.Map;

/**
 * Backend stand-in: driver registration, log-in and token refresh (signed requests), mobile devices,
 * the driver's vehicles, driver sessions (with GPS keep-alive, whose fixes may reveal speeding that
 * the device is asked to forward to the association) and client (guest) sessions.
 */
final class AccountHandlers {

    private final State state;

    AccountHandlers(BackendServer server) {
        state = server.state;
        server.api("GET", "driverRegistration", this::registrationInfo);
        server.api("POST", "driverRegistration", this::register);
        server.api("POST", "auth", this::auth);
        server.api("POST", "authRefresh", this::refresh);
        server.api("POST", "mobileDevice", this::addDevice);
        server.api("PUT", "mobileDevice", this::updateDevice);
        server.api("GET", "driverVehicle", r -> r.json(r.account().vehicles));
        server.api("POST", "driverSession", this::openDriverSession);
        server.api("PUT", "driverSession", this::keepDriverSession);
        server.api("DELETE", "driverSession", r -> {
            state.sessions.remove(r.driverSession().id);
            r.success(true);
        });
        server.api("POST", "clientSession", this::openClientSession);
        server.api("POST", "associationTrafficSpeedingReport", this::forwardSpeeding);
    }

    private State.Carrier carrier(Request r) {
        State.Carrier carrier = state.carriers.get(r.intValue("AppId"));
        if (carrier == null) throw new ApiError(ApiError.PARAMETERS_INCORRECT, "unknown AppId");
        return carrier;
    }

    private void registrationInfo(Request r) throws Exception {
        r.requireSignature();
        State.Carrier carrier = carrier(r);
        String token = state.randomToken();
        state.registrationTokens.put(token, carrier.carrierId);
        ObjectNode reply = BackendServer.JSON.createObjectNode().put("IdmToken", token);
        ArrayNode types = reply.putArray("AvailableVehicleTypes");
        for (JsonNode t : state.seed.path("vehicleInformation").path("VehicleTypeInformations")) types.add(t.path("Type").asText());
        r.json(reply);
    }

    private void register(Request r) throws Exception {
        r.requireSignature();
        State.Carrier carrier = carrier(r);
        Integer tokenCarrier = state.registrationTokens.get(r.text("IdmToken"));
        if (tokenCarrier == null || tokenCarrier != carrier.carrierId)
            throw new ApiError(ApiError.INVALID_REQUEST, "IdmToken is not valid for this AppId");
        String type = r.text("VehicleType");
        int modelId = r.intValue("VehicleModelId");
        if (!Rules.modelFitsType(state, modelId, type))
            throw new ApiError(ApiError.PARAMETERS_INCORRECT, "vehicle model " + modelId + " is not a " + type);
        String username = r.text("Username"), hkid = r.text("HKID").toUpperCase().replaceAll("[()\\s]", "");
        String license = r.text("License").toUpperCase().replace(" ", "");
        int year = r.intValue("ManufactureYear");
        String fail = Rules.tooLong(state, "username", username) ? "UsernameTooLong"
                : Rules.tooLong(state, "fullname", r.text("Fullname")) ? "FullnameTooLong"
                : Rules.tooLong(state, "nickname", r.text("Nickname")) ? "NicknameTooLong"
                : Rules.passwordTooShort(state, r.text("Password")) ? "PasswordTooShort"
                : !Rules.validHkid(hkid) ? "InvalidHKID"
                : !Rules.validPhone(r.text("PhoneNumber")) ? "InvalidPhoneNumber"
                : year < 1980 || year > Year.now().getValue() ? "InvalidManufactureYear"
                : state.accountByUsername(username) != null ? "DuplicatedUsername"
                : state.accounts.values().stream().anyMatch(a -> hkid.equals(a.hkid)) ? "DuplicatedHKID"
                : state.accounts.values().stream().flatMap(a -> a.vehicles.stream())
                        .anyMatch(v -> v.license.equals(license)) ? "DuplicatedVehicleLicense"
                : null;
        ObjectNode reply = BackendServer.JSON.createObjectNode().put("Success", fail == null);
        if (fail != null) {
            r.json(reply.put("FailReason", fail));
            return;
        }
        state.registrationTokens.remove(r.text("IdmToken"));
        State.Account account = new State.Account();
        account.id = state.nextId();
        account.username = username;
        account.password = r.text("Password");
        account.fullName = r.text("Fullname");
        account.nickName = r.text("Nickname");
        account.phoneNumber = r.text("PhoneNumber");
        account.hkid = hkid;
        account.clientCarrier = carrier.carrierId;
        account.code = Rules.newCode(state);
        State.CarrierRelation relation = new State.CarrierRelation();
        relation.carrierId = carrier.carrierId;
        relation.type = "Probation";
        relation.typeValidTo = state.now() + 90L * 24 * 3600;
        account.carrierRelations.add(relation);
        State.Vehicle vehicle = new State.Vehicle();
        vehicle.vehicleId = (int) state.nextId();
        vehicle.type = type;
        vehicle.license = license;
        vehicle.vehicleModelId = modelId;
        vehicle.manufactureYear = year;
        account.vehicles.add(vehicle);
        state.accounts.put(account.id, account);
        r.json(reply);
    }

    /** Wrong username or password answer 2002 (AuthorizationFailException); another role 2003. */
    private void auth(Request r) throws Exception {
        r.requireSignature();
        State.Account account = state.accountByUsername(r.text("Username"));
        if (account == null || !account.password.equals(r.text("Password")))
            throw new ApiError(ApiError.AUTHORIZATION_FAIL, "incorrect username or password");
        if (!account.role.equals(r.text("Role")))
            throw new ApiError(ApiError.PERMISSION_DENIED, "not a " + r.text("Role") + " account");
        String refreshToken = state.randomToken();
        State.Token token = state.issueTokens(account, refreshToken);
        r.json(BackendServer.JSON.createObjectNode().put("Token", token.accessToken).put("RefreshToken", refreshToken)
                .put("ExpireIn", token.expiresAt - state.now()).put("RepresentId", account.id));
    }

    /** A refresh token is used once: it is replaced together with the access token. */
    private void refresh(Request r) throws Exception {
        r.requireSignature();
        Long accountId = state.refreshTokens.remove(r.text("RefreshToken"));
        if (accountId == null || !state.accounts.containsKey(accountId))
            throw new ApiError(ApiError.REFRESH_TOKEN_INCORRECT, "refresh token incorrect");
        String refreshToken = state.randomToken();
        State.Token token = state.issueTokens(state.accounts.get(accountId), refreshToken);
        r.json(BackendServer.JSON.createObjectNode().put("Token", token.accessToken).put("RefreshToken", refreshToken)
                .put("ExpireIn", token.expiresAt - state.now()));
    }

    /** The same app on the same device keeps its id. */
    private void addDevice(Request r) throws Exception {
        State.Account account = r.account();
        String type = r.text("DeviceType"), app = r.text("AppIdentifier"), unique = r.text("UniqueDeviceId");
        State.Device device = state.devices.values().stream()
                .filter(d -> d.accountId == account.id && d.appIdentifier.equals(app) && d.uniqueDeviceId.equals(unique))
                .findFirst().orElse(null);
        if (device == null) {
            device = new State.Device();
            device.id = state.nextId();
            device.accountId = account.id;
            device.appIdentifier = app;
            device.uniqueDeviceId = unique;
            state.devices.put(device.id, device);
        }
        device.deviceType = type;
        r.json(BackendServer.JSON.createObjectNode().put("MobileDevice_Id", device.id));
    }

    private State.Device device(Request r, State.Account account) {
        State.Device device = state.devices.get(r.longValue("MobileDeviceId"));
        if (device == null || device.accountId != account.id)
            throw new ApiError(ApiError.PARAMETERS_INCORRECT, "unknown MobileDeviceId");
        return device;
    }

    private void updateDevice(Request r) throws Exception {
        State.Device device = device(r, r.account());
        device.deviceType = r.text("DeviceType");
        device.appIdentifier = r.text("AppIdentifier");
        device.uniqueDeviceId = r.text("UniqueDeviceId");
        device.pushToken = r.text("NewPushToken");
        r.success(true);
    }

    /** One driver session per account: opening one ends the earlier. */
    private void openDriverSession(Request r) throws Exception {
        State.Account account = r.account();
        int vehicleId = r.intValue("VehicleId");
        State.Vehicle vehicle = account.vehicles.stream().filter(v -> v.vehicleId == vehicleId).findFirst()
                .orElseThrow(() -> new ApiError(ApiError.PARAMETERS_INCORRECT, "not your vehicle"));
        State.Device device = device(r, account);
        state.sessions.values().removeIf(s -> s.accountId == account.id && s.role.equals(State.Session.DRIVER));
        State.Session session = newSession(account, device, State.Session.DRIVER);
        session.vehicleId = vehicle.vehicleId;
        session.vehicleType = vehicle.type;
        r.json(BackendServer.JSON.createObjectNode().put("SessionId", session.id));
    }

    /** Keep-alive; a zero position means no fix and keeps the last one. */
    private void keepDriverSession(Request r) throws Exception {
        State.Session session = r.driverSession();
        double lat = r.doubleValue("GPSLatitude"), lng = r.doubleValue("GPSLongitude"), accuracy = r.doubleValue("GPSAccuracy");
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || accuracy < 0)
            throw new ApiError(ApiError.PARAMETERS_INCORRECT, "GPS position out of range");
        if (lat != 0 || lng != 0) {
            speeding(session, lat, lng);
            session.latitude = lat;
            session.longitude = lng;
            session.accuracy = accuracy;
            session.locatedAt = state.now();
        }
        r.success(true);
    }

    /**
     * A fix farther from the session's last one than ordering.speedingKmh allows in the time between
     * them makes a traffic speeding report, pushed to the device to forward to the association.
     */
    private void speeding(State.Session session, double lat, double lng) {
        long seconds = state.now() - session.locatedAt;
        if (session.latitude == null || seconds <= 0) return;
        double kmh = Geo.distance(session.latitude, session.longitude, lat, lng) / seconds * 3.6;
        if (kmh <= state.seed.path("ordering").path("speedingKmh").asDouble()) return;
        String report = BackendServer.JSON.createObjectNode().put("DriverSessionId", session.id).put("SpeedKmh", Math.round(kmh))
                .put("Latitude", lat).put("Longitude", lng).put("Time", state.now()).toString();
        state.speedingReports.put(report, false);
        state.dispatch.pushes.push(state, session.mobileDeviceId, "TrafficSpeedingReport", null, Map.of("Message", report));
    }

    /** The association takes a report the stand-in pushed; one forwarded before answers Duplicated. */
    private void forwardSpeeding(Request r) throws Exception {
        r.account();
        Boolean forwarded = state.speedingReports.get(r.text("RawMessage"));
        if (forwarded == null) throw new ApiError(ApiError.PARAMETERS_INCORRECT, "no such report");
        state.speedingReports.put(r.text("RawMessage"), true);
        r.json(BackendServer.JSON.createObjectNode().put("Result", forwarded ? "Duplicated" : "Accepted"));
    }

    private void openClientSession(Request r) throws Exception {
        State.Account account = r.account();
        State.Device device = device(r, account);
        state.sessions.values().removeIf(s -> s.mobileDeviceId == device.id && s.role.equals(State.Session.GUEST));
        r.json(BackendServer.JSON.createObjectNode().put("SessionId", newSession(account, device, State.Session.GUEST).id));
    }

    private State.Session newSession(State.Account account, State.Device device, String role) {
        State.Session session = new State.Session();
        session.id = state.nextId();
        session.role = role;
        session.accountId = account.id;
        session.mobileDeviceId = device.id;
        session.created = session.lastSeen = state.now();
        state.sessions.put(session.id, session);
        return session;
    }
}
