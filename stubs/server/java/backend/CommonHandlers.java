package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

/**
 * Backend stand-in: server time, data revisions and the reference lists (districts, services, roads,
 * tolls, queue directions, enum translations, vehicle information), each served for the revision it
 * is asked for.
 */
final class CommonHandlers {

    private final State state;

    CommonHandlers(BackendServer server) {
        state = server.state;
        server.api("GET", "time", r -> r.json(BackendServer.JSON.createObjectNode()
                .put("UtcTime", state.now())
                .put("TimeZoneOffset", state.seed.path("timeZoneOffset").asInt())));
        server.api("GET", "dataRevision", r -> {
            ArrayNode revisions = BackendServer.JSON.createArrayNode();
            for (Iterator<Map.Entry<String, JsonNode>> it = state.seed.path("revisions").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                revisions.addObject().put("Item", e.getKey())
                        .put("Revision", e.getValue().get(0).asLong())
                        .put("LastUpdate", e.getValue().get(1).asLong());
            }
            r.json(revisions);
        });
        list(server, "districtList", "DistrictList", true, "areas");
        list(server, "serviceList", "ServiceList", true, "serviceGroups");
        list(server, "roadList", "RoadList", true, "roads");
        list(server, "tollList", "TollList", true, "tolls");
        list(server, "queueDirectionList", "QueueDirectionList", true, "queueDirections");
        list(server, "vehicleInformation", "VehicleInformation", false, "vehicleInformation");
        server.api("GET", "enumTranslate", r -> {
            checkRevision(r, "EnumTranslate");
            r.json(enumTranslates());
        });
    }

    private void list(BackendServer server, String endpoint, String item, boolean bearer, String seedKey) {
        server.api("GET", endpoint, r -> {
            if (bearer) r.account();
            checkRevision(r, item);
            r.json(state.seed.get(seedKey));
        });
    }

    /** A client holding an older revision than the current one is told so (3010); a newer one is wrong (3001). */
    private void checkRevision(Request r, String item) {
        long asked = r.longValue("DataRevision");
        long current = state.seed.path("revisions").path(item).path(0).asLong();
        if (asked < current) throw new ApiError(ApiError.ANCIENT_DATA_REVISION, item + " revision " + asked + " is ancient");
        if (asked > current) throw new ApiError(ApiError.PARAMETERS_INCORRECT, item + " has no revision " + asked);
    }

    /** One entry per enum type, name and language, from seed "enums": type -> name -> [CHT, ENG]. */
    private ArrayNode enumTranslates() {
        ArrayNode out = BackendServer.JSON.createArrayNode();
        String[] languages = {"CHT", "ENG"};
        for (Iterator<Map.Entry<String, JsonNode>> types = state.seed.path("enums").fields(); types.hasNext(); ) {
            Map.Entry<String, JsonNode> type = types.next();
            for (Iterator<Map.Entry<String, JsonNode>> names = type.getValue().fields(); names.hasNext(); ) {
                Map.Entry<String, JsonNode> name = names.next();
                for (int i = 0; i < languages.length; i++) {
                    ObjectNode entry = out.addObject();
                    entry.put("Type", type.getKey()).put("Name", name.getKey())
                            .put("Language", languages[i]).put("Value", name.getValue().get(i).asText());
                }
            }
        }
        return out;
    }
}
