package backend;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Backend stand-in: the input rules shared by registration and profile changes (lengths from seed
 * "limits", Hong Kong identity card check digit, Hong Kong phone numbers).
 */
final class Rules {

    private Rules() {
    }

    static boolean tooLong(State state, String field, String value) {
        return value.length() > state.seed.path("limits").path(field + "Max").asInt();
    }

    static boolean passwordTooShort(State state, String password) {
        return password.length() < state.seed.path("limits").path("passwordMin").asInt();
    }

    /** Eight digits, starting 2-9. */
    static boolean validPhone(String phone) {
        return phone.matches("[2-9][0-9]{7}");
    }

    /** One or two letters, six digits and the check digit (0-9 or A) of the weighted sum mod 11. */
    static boolean validHkid(String hkid) {
        if (!hkid.matches("[A-Z]{1,2}[0-9]{6}[0-9A]")) return false;
        String body = hkid.length() == 8 ? " " + hkid : hkid;
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            char c = body.charAt(i);
            int value = c == ' ' ? 36 : Character.isLetter(c) ? c - 'A' + 10 : c - '0';
            sum += value * (9 - i);
        }
        int check = (11 - sum % 11) % 11;
        char last = body.charAt(8);
        return check == (last == 'A' ? 10 : last - '0');
    }

    /** The vehicle model exists and belongs to the model class of the vehicle type. */
    static boolean modelFitsType(State state, int modelId, String type) {
        JsonNode info = state.seed.path("vehicleInformation");
        String modelClass = null;
        for (JsonNode t : info.path("VehicleTypeInformations"))
            if (t.path("Type").asText().equals(type)) modelClass = t.path("VehicleModelClass").asText();
        for (JsonNode m : info.path("VehicleModelInformations"))
            if (m.path("VehicleModel_Id").asInt() == modelId) return m.path("VehicleModelClass").asText().equals(modelClass);
        return false;
    }

    /** A six-digit driver code no other account holds. */
    static String newCode(State state) {
        while (true) {
            String code = String.format("%06d", Math.floorMod(state.randomToken().hashCode(), 1000000));
            if (state.accounts.values().stream().noneMatch(a -> code.equals(a.code))) return code;
        }
    }
}
