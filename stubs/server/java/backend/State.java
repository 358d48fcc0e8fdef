package backend;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: everything it keeps, in memory, seeded from backend/seed.json (the reference lists
 * stay JSON trees in the wire shape; accounts, carriers and the rest are objects). Changed only by
 * handlers, which hold this object's lock. Objects are written with capitalised JSON names
 * ({@link BackendServer#JSON}).
 */
public final class State {

    public static final String SEED = "backend/seed.json";

    public static final class Carrier {
        @JsonProperty("Carrier_Id")
        public int carrierId;
        public Map<String, String> name;
        public String phoneNumber;
        public boolean clientCarrierAvailable;
    }

    public static final class CarrierRelation {
        public int carrierId;
        public String type;
        public String typePrevious;
        public long typeValidTo;
        public String sign;
    }

    public static final class Vehicle {
        @JsonProperty("Vehicle_Id")
        public int vehicleId;
        public String type;
        public String license;
        public int vehicleModelId;
        public int manufactureYear;
    }

    /** A driver account (the only role that logs in to this app). */
    public static final class Account {
        public long id;
        public String role = "Driver";
        public String username, password, fullName, nickName, phoneNumber, hkid;
        public Integer clientCarrier;
        public List<Integer> blacklistCarriers = new ArrayList<>();
        public List<CarrierRelation> carrierRelations = new ArrayList<>();
        public List<Integer> acceptServices = new ArrayList<>();
        public String code;
        public List<Vehicle> vehicles = new ArrayList<>();
        /** Validation images received, by parameter name (HKIDPhoto, BodyPhoto, LicensePhoto): decoded size. */
        public Map<String, Integer> photos = new HashMap<>();
    }

    public static final class Token {
        public final String accessToken;
        public final long accountId;
        public long expiresAt;

        Token(String accessToken, long accountId, long expiresAt) {
            this.accessToken = accessToken;
            this.accountId = accountId;
            this.expiresAt = expiresAt;
        }
    }

    public static final class Device {
        public long id, accountId;
        public String deviceType, appIdentifier, uniqueDeviceId, pushToken;
    }

    public static final class Session {
        public static final String DRIVER = "Driver", GUEST = "Guest";
        public long id, accountId, mobileDeviceId, created, lastSeen;
        public String role;
        public Integer vehicleId;
        public String vehicleType;
        /** Last reported GPS fix; null before the first non-zero one. */
        public Double latitude, longitude, accuracy;
        public long locatedAt;
    }

    public final JsonNode seed;
    /** The configuration document without its base URLs. */
    public final ObjectNode config;
    public final Map<Integer, Carrier> carriers = new LinkedHashMap<>();
    public final Map<Long, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new HashMap<>();
    /** Refresh token to account id. */
    public final Map<String, Long> refreshTokens = new HashMap<>();
    public final Map<Long, Device> devices = new LinkedHashMap<>();
    public final Map<Long, Session> sessions = new LinkedHashMap<>();
    /** Registration tokens handed out by GET driverRegistration, each usable once. */
    public final Map<String, Integer> registrationTokens = new HashMap<>();
    public final List<Order> orders = new ArrayList<>();
    /** Traffic speeding reports pushed to devices (raw message), and whether one was forwarded yet. */
    public final Map<String, Boolean> speedingReports = new LinkedHashMap<>();
    /** Queue, rollback places, pushes and offer rules of the ordering handlers (Dispatch). */
    public final Dispatch dispatch = new Dispatch();
    public long tokenLifetimeSeconds;
    private final SecureRandom random = new SecureRandom();
    /** Static, so ids never repeat in one run: the app in the same process keeps what it was handed before. */
    private static long sLastId = 1000;

    private State(JsonNode seed) throws IOException {
        this.seed = seed;
        config = (ObjectNode) seed.get("config");
        tokenLifetimeSeconds = seed.path("tokenLifetimeSeconds").asLong(3600);
        for (JsonNode c : seed.path("carriers")) {
            Carrier carrier = BackendServer.JSON.treeToValue(c, Carrier.class);
            carriers.put(carrier.carrierId, carrier);
        }
        for (JsonNode a : seed.path("accounts")) {
            Account account = BackendServer.JSON.treeToValue(a, Account.class);
            accounts.put(account.id, account);
        }
    }

    static State load(String baseUrl) throws IOException {
        try (InputStream in = State.class.getClassLoader().getResourceAsStream(SEED)) {
            if (in == null) throw new IOException(SEED + " is not on the class path");
            return new State(BackendServer.JSON.readTree(in));
        }
    }

    /** How far the server's clock runs ahead of this machine's (a device with a wrong clock sees this). */
    public volatile long clockOffsetSeconds;

    /** Server time in seconds, the unit the app uses. */
    public long now() {
        return System.currentTimeMillis() / 1000L + clockOffsetSeconds;
    }

    public long nextId() {
        return ++sLastId;
    }

    public String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public int exceptionStatusCode() {
        return config.path("smvcommon").path("exceptionStatusCode").asInt(530);
    }

    public Account accountByUsername(String username) {
        for (Account a : accounts.values()) if (a.username.equalsIgnoreCase(username)) return a;
        return null;
    }

    /** Issues an access token and a refresh token for the account. */
    public Token issueTokens(Account account, String refreshToken) {
        Token token = new Token(randomToken(), account.id, now() + tokenLifetimeSeconds);
        tokens.put(token.accessToken, token);
        refreshTokens.put(refreshToken, account.id);
        return token;
    }

    /** The account of a live access token; 2002 if unknown, 2010 once expired. */
    public Account accountOfToken(String accessToken) {
        Token token = tokens.get(accessToken);
        if (token == null || !accounts.containsKey(token.accountId))
            throw new ApiError(ApiError.AUTHORIZATION_FAIL, "unknown token");
        if (now() >= token.expiresAt) throw new ApiError(ApiError.TOKEN_EXPIRED, "token expired");
        return accounts.get(token.accountId);
    }

    /** Drops every token and session of the account (its credentials changed). */
    public void signOut(long accountId) {
        tokens.values().removeIf(t -> t.accountId == accountId);
        refreshTokens.values().removeIf(id -> id == accountId);
        sessions.values().removeIf(s -> s.accountId == accountId);
    }
}
