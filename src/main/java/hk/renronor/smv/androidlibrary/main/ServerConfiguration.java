package hk.renronor.smv.androidlibrary.main;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;

/**
 * Holds the server configuration document once it is fetched, and builds endpoint URLs from its
 * base URLs. Before setServerConfigDTO the document is null.
 */
public class ServerConfiguration {

    /**
     * volatile, so a configuration set on a background thread is seen by every reader.
     */
    private static volatile ServerConfigDTO sServerConfigDTO;

    public static ServerConfigDTO getServerConfigDTO() {
        return sServerConfigDTO;
    }

    /**
     * Called by whoever fetched the configuration (GetConfigParser's result).
     */
    public static void setServerConfigDTO(ServerConfigDTO serverConfigDTO) {
        sServerConfigDTO = serverConfigDTO;
    }

    /**
     * common.baseUrl followed by the given path of the common section.
     */
    public static String getEndpoint(String path) {
        // Throws NullPointerException until setServerConfigDTO has been called. The path is
        // appended as given, so its slash must match baseUrl.
        return sServerConfigDTO.common.baseUrl + path;
    }

    /**
     * maps.baseUrl followed by the given path of the maps section.
     */
    public static String getMapsEndpoint(String path) {
        return sServerConfigDTO.maps.baseUrl + path;
    }
}
