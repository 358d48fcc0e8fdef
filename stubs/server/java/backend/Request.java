package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: one request as a handler sees it - method, path, the query and form parameters in
 * the order sent, headers, the bearer account and the session a parameter names - and its answer.
 * Missing or malformed parameters end in {@link ApiError} 1001 / 1010.
 */
public final class Request {

    public final BackendServer server;
    public final State state;
    public final String method, path;
    /** Raw body (form bodies are also parsed into {@link #params()}). */
    public final String body;
    private final HttpExchange exchange;
    private final List<Map.Entry<String, String>> params = new ArrayList<>();

    Request(BackendServer server, HttpExchange exchange) throws IOException {
        this.server = server;
        this.state = server.state;
        this.exchange = exchange;
        method = exchange.getRequestMethod().toUpperCase();
        path = exchange.getRequestURI().getRawPath();
        parse(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            body = out.toString(StandardCharsets.UTF_8);
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body);
    }

    private void parse(String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!name.isEmpty()) params.add(new AbstractMap.SimpleEntry<>(name, eq < 0 ? "" : decode(pair.substring(eq + 1))));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** All parameters, query first, in the order sent. */
    public List<Map.Entry<String, String>> params() {
        return params;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The first value of a parameter, or null. */
    public String opt(String name) {
        for (Map.Entry<String, String> e : params) if (e.getKey().equals(name)) return e.getValue();
        return null;
    }

    /** Values of "name" and "name[]", in order. */
    public List<String> list(String name) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> e : params)
            if (e.getKey().equals(name) || e.getKey().equals(name + "[]")) values.add(e.getValue());
        return values;
    }

    public String text(String name) {
        String value = opt(name);
        if (value == null) throw new ApiError(ApiError.INPUT_INCORRECT, name + " is missing");
        return value;
    }

    public long longValue(String name) {
        try {
            return Long.parseLong(text(name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.DATA_TYPE_CONVERSION_FAIL, name + " is not a number");
        }
    }

    public int intValue(String name) {
        long value = longValue(name);
        if (value != (int) value) throw new ApiError(ApiError.DATA_TYPE_CONVERSION_FAIL, name + " is out of range");
        return (int) value;
    }

    public double doubleValue(String name) {
        try {
            return Double.parseDouble(text(name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.DATA_TYPE_CONVERSION_FAIL, name + " is not a number");
        }
    }

    public boolean bool(String name) {
        String value = text(name).trim();
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        throw new ApiError(ApiError.DATA_TYPE_CONVERSION_FAIL, name + " is not true/false");
    }

    public List<Integer> intList(String name) {
        List<Integer> values = new ArrayList<>();
        try {
            for (String v : list(name)) values.add(Integer.parseInt(v.trim()));
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.DATA_TYPE_CONVERSION_FAIL, name + " holds a non-number");
        }
        return values;
    }

    /** Checks KeyIndex and Signature over the other parameters, in the order sent. */
    public void requireSignature() {
        List<Map.Entry<String, String>> signed = new ArrayList<>();
        for (Map.Entry<String, String> e : params)
            if (!e.getKey().equals("KeyIndex") && !e.getKey().equals("Signature")) signed.add(e);
        if (!Signature.verify(opt("KeyIndex"), signed, opt("Signature")))
            throw new ApiError(ApiError.SIGNATURE_INCORRECT, "signature incorrect");
    }

    /** The account the bearer token belongs to; 2002 without a known token, 2010 once it expired. */
    public State.Account account() {
        String auth = header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) throw new ApiError(ApiError.AUTHORIZATION_FAIL, "bearer token required");
        return state.accountOfToken(auth.substring("Bearer ".length()).trim());
    }

    /** The caller's session that the DriverSessionId parameter names, or 2025. */
    public State.Session driverSession() {
        return session("DriverSessionId", State.Session.DRIVER);
    }

    /** The caller's session that the ClientSessionId parameter names, or 2025. */
    public State.Session clientSession() {
        return session("ClientSessionId", State.Session.GUEST);
    }

    private State.Session session(String param, String role) {
        State.Account account = account();
        State.Session session = state.sessions.get(longValue(param));
        if (session == null || session.accountId != account.id || !session.role.equals(role))
            throw new ApiError(ApiError.SESSION_NOT_FOUND, param + " not found");
        session.lastSeen = state.now();
        return session;
    }

    /** Answers 200 with the value as JSON. */
    public void json(Object value) throws IOException {
        reply(200, value);
    }

    /** Answers a BooleanResultDTO. */
    public void success(boolean success) throws IOException {
        json(BackendServer.JSON.createObjectNode().put("Success", success));
    }

    public void error(int code, String message) throws IOException {
        reply(state.exceptionStatusCode(), BackendServer.JSON.createObjectNode()
                .put("ErrorCode", code).put("ErrorMessage", message));
    }

    public void reply(int status, Object value) throws IOException {
        byte[] bytes = BackendServer.JSON.writeValueAsBytes(value);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
