/*
 * Gives the body text of either response kind, so callers need not check where a response came
 * from.
 */
package hk.renronor.smv.androidlibrary.bg.network.response.entity;

public class ResponseEntityHelper {

    public static String getStringFromEntity(ResponseEntity response) {
        // A network entity without a string yields "" rather than null. A cache entity returns its
        // data as stored, which is null if it was never set.
        if (response instanceof ResponseNetworkEntity) {
            ResponseNetworkEntity network = (ResponseNetworkEntity) response;
            if (!network.hasString()) {
                return "";
            } else {
                return network.getString();
            }
        } else if (response instanceof ResponseCacheEntity) {
            return ((ResponseCacheEntity) response).getCacheData();
        }
        // Null and any other ResponseEntity type fall through to an empty string.
        return "";
    }

}
