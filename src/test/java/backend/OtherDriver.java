package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * For the app's tests: a second driver of carrier 1 working through the stand-in's own driver
 * endpoints - queues at a start region, takes a guest order (auto-confirmed), asks to cancel it.
 * Its last fix, which the guest's tracking reads, is where the test puts it.
 */
public final class OtherDriver {

    private final BackendServer server;
    private final String token;
    private final long sessionId;

    public OtherDriver(BackendServer server, double latitude, double longitude) {
        this.server = server;
        State state = server.state;
        synchronized (state) {
            State.Account account = new State.Account();
            // The id is fixed at 2, so a second OtherDriver on the same server replaces this
            // account in the map.
            account.id = 2;
            account.username = "driver2";
            account.nickName = "Siu Ming";
            account.phoneNumber = "92345678";
            // Account 1's carrier relations are shared by reference, so both drivers belong to the
            // same carrier.
            account.carrierRelations = state.accounts.get(1L).carrierRelations;
            State.Vehicle van = new State.Vehicle();
            van.vehicleId = 2;
            van.type = "Van";
            van.license = "CD5678";
            van.vehicleModelId = 1;
            account.vehicles.add(van);
            state.accounts.put(account.id, account);
            token = state.issueTokens(account, state.randomToken()).accessToken;
            State.Session session = new State.Session();
            session.id = sessionId = state.nextId();
            session.accountId = account.id;
            session.role = State.Session.DRIVER;
            session.vehicleId = van.vehicleId;
            session.vehicleType = van.type;
            session.latitude = latitude;
            session.longitude = longitude;
            session.accuracy = 10.0;
            session.created = session.lastSeen = session.locatedAt = state.now();
            state.sessions.put(session.id, session);
        }
    }

    /** Queues at the start region for the target region, then claims the order; answers the accept result. */
    public String take(long orderId, int startRegionId, int targetRegionId) {
        // Queuing must come before the accept. %5B%5D is the percent-encoded "[]" of the array
        // parameter.
        call("POST", "driverQueue", "StartRegionId=" + startRegionId + "&TargetRegionIds%5B%5D=" + targetRegionId);
        call("PUT", "driverOrderAccept", "OrderId=" + orderId + "&AutoConfirm=true");
        // The PUT makes the claim and this GET reads its outcome. A missing Result field gives an
        // empty string.
        return call("GET", "driverOrderAccept", "OrderId=" + orderId + "&AutoConfirm=true").path("Result").asText();
    }

    /** Asks the customer to agree to cancel the order, with a DriverOrderCancelReason. */
    public boolean cancel(long orderId, String reason) {
        // The reason goes into the query unencoded, so it must already be URL-safe. A missing
        // Success field reads as false.
        return call("PUT", "driverOrderCancel", "OrderId=" + orderId + "&Reason=" + reason).path("Success").asBoolean();
    }

    private JsonNode call(String method, String endpointKey, String query) {
        try {
            // The endpoint path is looked up by key in the config's smvcommon section; an unknown
            // key gives an empty path.
            URL url = new URL(server.baseUrl() + server.state.config.path("smvcommon").path(endpointKey).asText()
                    + "?DriverSessionId=" + sessionId + "&" + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // For status 400 and above the error stream is read, so error bodies come back as JSON
            // rather than as an IOException.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return BackendServer.JSON.readTree(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
