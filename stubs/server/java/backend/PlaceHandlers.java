package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Backend stand-in: place search for the map at the smvmaps paths, in Google's reply shapes - place
 * autocomplete (substring of a name or address, within the radius of the location when sent), place
 * details, and reverse geocode (places nearest the point, paged) - over the seed "places". The
 * X-API-KEY header must be one of seed "mapsApiKeys".
 */
final class PlaceHandlers {

    private final State state;

    PlaceHandlers(BackendServer server) {
        state = server.state;
        server.mapsApi("GET", "autoComplete", r -> answer(r, this::autoComplete));
        server.mapsApi("GET", "placeDetail", r -> answer(r, this::details));
        server.mapsApi("GET", "geocode", r -> answer(r, this::geocode));
    }

    private interface Search {
        ObjectNode run(Request r, String language);
    }

    private void answer(Request r, Search search) throws Exception {
        String key = r.header("X-API-KEY");
        boolean allowed = false;
        for (JsonNode k : state.seed.path("mapsApiKeys")) allowed |= k.asText().equals(key);
        r.json(allowed ? search.run(r, Geo.language(r.opt("language")))
                : BackendServer.JSON.createObjectNode().put("status", "REQUEST_DENIED").put("error_message", "API key not valid"));
    }

    private static ObjectNode status(ObjectNode reply, ArrayNode results) {
        return reply.put("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
    }

    private static ObjectNode location(ObjectNode parent, JsonNode place) {
        parent.putObject("geometry").putObject("location").put("lat", place.path("Latitude").asDouble()).put("lng", place.path("Longitude").asDouble());
        return parent;
    }

    private static double distance(JsonNode place, double[] p) {
        return Geo.distance(place.path("Latitude").asDouble(), place.path("Longitude").asDouble(), p[0], p[1]);
    }

    private ObjectNode autoComplete(Request r, String language) {
        String input = r.opt("input") == null ? "" : r.opt("input").trim().toLowerCase();
        ObjectNode reply = BackendServer.JSON.createObjectNode();
        if (input.isEmpty()) return reply.put("status", "INVALID_REQUEST");
        double[] at = Geo.parse(r.opt("location"));
        double radius = r.opt("radius") == null ? Double.MAX_VALUE : Double.parseDouble(r.opt("radius"));
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode place : state.seed.path("places")) {
            boolean matches = false;
            for (JsonNode text : List.of(place.path("Name"), place.path("Address")))
                for (JsonNode t : text) matches |= t.asText().toLowerCase().contains(input);
            if (matches && (at == null || distance(place, at) <= radius)) found.add(place);
        }
        if (at != null) found.sort(Comparator.comparingDouble(p -> distance(p, at)));
        ArrayNode predictions = reply.putArray("predictions");
        for (JsonNode place : found.subList(0, Math.min(found.size(), 5))) {
            String name = place.path("Name").path(language).asText(), address = place.path("Address").path(language).asText();
            ObjectNode p = predictions.addObject().put("description", name + ", " + address).put("place_id", place.path("PlaceId").asText());
            p.putArray("types").add("establishment");
            p.putObject("structured_formatting").put("main_text", name).put("secondary_text", address);
        }
        return status(reply, predictions);
    }

    private ObjectNode details(Request r, String language) {
        for (JsonNode place : state.seed.path("places")) {
            if (!place.path("PlaceId").asText().equals(r.opt("place_id"))) continue;
            ObjectNode result = BackendServer.JSON.createObjectNode().put("place_id", place.path("PlaceId").asText())
                    .put("name", place.path("Name").path(language).asText())
                    .put("formatted_address", place.path("Address").path(language).asText())
                    .put("vicinity", place.path("Address").path(language).asText());
            ObjectNode reply = BackendServer.JSON.createObjectNode().put("status", "OK");
            reply.set("result", location(result, place));
            return reply;
        }
        return BackendServer.JSON.createObjectNode().put("status", r.opt("place_id") == null ? "INVALID_REQUEST" : "NOT_FOUND");
    }

    /** Places within maps.geocodeRadiusMeters of latlng, nearest first, maps.pageSize a page; a page token is "lat,lng;offset". */
    private ObjectNode geocode(Request r, String language) {
        String token = r.opt("pagetoken");
        String[] paged = token == null ? new String[]{r.opt("latlng"), "0"} : token.split(";");
        double[] at = Geo.parse(paged[0]);
        ObjectNode reply = BackendServer.JSON.createObjectNode();
        if (at == null || paged.length != 2 || !paged[1].matches("\\d+")) return reply.put("status", "INVALID_REQUEST");
        int offset = Integer.parseInt(paged[1]), size = state.seed.path("maps").path("pageSize").asInt();
        List<JsonNode> near = new ArrayList<>();
        for (JsonNode place : state.seed.path("places"))
            if (distance(place, at) <= state.seed.path("maps").path("geocodeRadiusMeters").asDouble()) near.add(place);
        near.sort(Comparator.comparingDouble(p -> distance(p, at)));
        ArrayNode results = reply.putArray("results");
        for (JsonNode place : near.subList(Math.min(offset, near.size()), Math.min(offset + size, near.size())))
            location(results.addObject().put("place_id", place.path("PlaceId").asText())
                    .put("formatted_address", place.path("Address").path(language).asText()), place);
        if (offset + size < near.size()) reply.put("next_page_token", paged[0] + ";" + (offset + size));
        return status(reply, results);
    }
}
