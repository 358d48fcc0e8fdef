package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Backend stand-in for the outside hosts the app names in full, served over HTTPS on 127.0.0.1 (port
 * 443, or -Dbackend.httpsPort): api.github.com gist comments per notice id from seed "gists" (with an
 * ETag; If-None-Match on the current one answers 304), and maps.googleapis.com distance matrix and
 * directions computed from the coordinates sent (straight line times seed maps.roadFactor, at
 * maps.speedKmh). The run maps those names to 127.0.0.1 (-Djdk.net.hosts.file) and trusts this
 * listener's certificate by the JVM's standard key/trust store settings (javax.net.ssl.*). Under
 * Robolectric the default SSL context is Conscrypt's, which serves with that key store too.
 */
final class OutsideHosts {

    private static final ObjectMapper PLAIN = new ObjectMapper();
    private final State state;

    OutsideHosts(BackendServer server) {
        state = server.state;
        int port = Integer.getInteger("backend.httpsPort", 443);
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            https.createContext("/gists/", this::gistComments);
            https.createContext("/maps/api/distancematrix/json", this::distanceMatrix);
            https.createContext("/maps/api/directions/json", this::directions);
            https.start();
            server.onStop(() -> https.stop(0));
        } catch (IOException e) {
            // Another run holds the port: the rest of the stand-in still works, these hosts do not.
            System.err.println("backend stand-in: no HTTPS listener on port " + port + ": " + e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body, String etag) throws IOException {
        try (exchange) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
            byte[] bytes = body == null ? new byte[0] : PLAIN.writeValueAsBytes(body);
            exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** GET /gists/{id}/comments. */
    private void gistComments(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonNode comments = parts.length == 4 && parts[3].equals("comments") ? state.seed.path("gists").get(parts[2]) : null;
        if (comments == null || !exchange.getRequestMethod().equals("GET")) {
            send(exchange, 404, PLAIN.createObjectNode().put("message", "Not Found"), null);
            return;
        }
        ArrayNode body = PLAIN.createArrayNode();
        // Each comment keeps only id, body and times, with updated_at copying created_at; GitHub's
        // comments also carry the user, url and more.
        for (JsonNode c : comments)
            body.addObject().put("id", c.path("Id").asLong()).put("body", c.path("Body").asText())
                    .put("created_at", c.path("CreatedAt").asText()).put("updated_at", c.path("CreatedAt").asText());
        String etag;
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(PLAIN.writeValueAsBytes(body))) hex.append(String.format("%02x", b));
            etag = hex.append('"').toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        boolean unchanged = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
        send(exchange, unchanged ? 304 : 200, unchanged ? null : body, etag);
    }

    /** Road distance (m) and driving time (s) between two points. */
    private long[] drive(double[] from, double[] to) {
        // Google routes over roads; here the distance is the great-circle line times seed
        // maps.roadFactor (1 when absent), and the time is that distance at the constant seed
        // maps.speedKmh.
        double metres = Geo.distance(from[0], from[1], to[0], to[1]) * state.seed.path("maps").path("roadFactor").asDouble(1);
        return new long[]{Math.round(metres), Math.round(metres / (state.seed.path("maps").path("speedKmh").asDouble() / 3.6))};
    }

    private static ObjectNode measures(ObjectNode parent, long[] drive, boolean chinese) {
        parent.putObject("distance").put("value", drive[0]).put("text", String.format("%.1f %s", drive[0] / 1000.0, chinese ? "公里" : "km"));
        long minutes = Math.max(1, Math.round(drive[1] / 60.0));
        parent.putObject("duration").put("value", drive[1]).put("text", minutes + (chinese ? " 分鐘" : minutes == 1 ? " min" : " mins"));
        return parent;
    }

    private static List<double[]> points(String pipeJoined) {
        List<double[]> points = new ArrayList<>();
        if (pipeJoined != null) for (String p : pipeJoined.split("\\|")) points.add(Geo.parse(p));
        return points;
    }

    /** GET /maps/api/distancematrix/json?origins=&destinations=&language= */
    private void distanceMatrix(HttpExchange exchange) throws IOException {
        // No key parameter is checked here, whereas Google answers a request without a valid key
        // with REQUEST_DENIED.
        Map<String, String> q = query(exchange);
        List<double[]> origins = points(q.get("origins")), destinations = points(q.get("destinations"));
        boolean chinese = "CHT".equals(Geo.language(q.get("language")));
        ObjectNode reply = PLAIN.createObjectNode();
        if (origins.isEmpty() || destinations.isEmpty()) {
            send(exchange, 200, reply.put("status", "INVALID_REQUEST"), null);
            return;
        }
        ArrayNode rows = reply.put("status", "OK").putArray("rows");
        for (double[] o : origins) {
            ArrayNode elements = rows.addObject().putArray("elements");
            for (double[] d : destinations) {
                // Only "lat,lng" strings are read: an address or place name gives NOT_FOUND here,
                // where Google would geocode it.
                if (o == null || d == null) elements.addObject().put("status", "NOT_FOUND");
                else measures(elements.addObject().put("status", "OK"), drive(o, d), chinese);
            }
        }
        ArrayNode originAddresses = reply.putArray("origin_addresses"), destinationAddresses = reply.putArray("destination_addresses");
        // These lists echo the strings sent, where Google gives the formatted addresses it
        // resolved.
        for (String p : q.get("origins").split("\\|")) originAddresses.add(p);
        for (String p : q.get("destinations").split("\\|")) destinationAddresses.add(p);
        send(exchange, 200, reply, null);
    }

    /** GET /maps/api/directions/json?origin=&destination=&waypoints=a|b&language= : one route through the points in order. */
    private void directions(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        List<double[]> stops = points(q.get("origin"));
        stops.addAll(points(q.get("waypoints")));
        stops.addAll(points(q.get("destination")));
        ObjectNode reply = PLAIN.createObjectNode();
        if (q.get("origin") == null || q.get("destination") == null || stops.contains(null)) {
            send(exchange, 200, reply.put("status", q.get("origin") == null || q.get("destination") == null ? "INVALID_REQUEST" : "NOT_FOUND"), null);
            return;
        }
        ArrayNode waypoints = reply.put("status", "OK").putArray("geocoded_waypoints");
        ObjectNode route = reply.putArray("routes").addObject();
        // The polyline joins the stops with straight lines, where Google's follows the roads; each
        // leg below has only distance and duration, without Google's steps or addresses.
        route.putObject("overview_polyline").put("points", Geo.polyline(stops));
        ArrayNode legs = route.putArray("legs");
        for (int i = 0; i < stops.size(); i++) {
            waypoints.addObject().put("geocoder_status", "OK").putArray("types").add("street_address");
            if (i > 0) measures(legs.addObject(), drive(stops.get(i - 1), stops.get(i)), "CHT".equals(Geo.language(q.get("language"))));
        }
        send(exchange, 200, reply, null);
    }
}
