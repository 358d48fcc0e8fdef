/*
 * Holds one lazily created instance whose map caches a GoogleDirectionsDTO per order id for the
 * life of the process.
 */
package hk.renronor.smv.androidlibrary.bg.helpers;

import hk.renronor.smv.androidlibrary.bg.objects.dtos.google.GoogleDirectionsDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of the Google directions found per order id.
 */
public class GoogleDirectionsHelper {

    private static GoogleDirectionsHelper sInstance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized GoogleDirectionsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleDirectionsHelper();
        }
        return sInstance;
    }

    /**
     * Collections.synchronizedMap locks single get and put calls; iterating still requires the
     * caller to hold the map's own lock.
     */
    public final Map<Long, GoogleDirectionsDTO> orderDirectionsMaps =
            Collections.synchronizedMap(new HashMap<Long, GoogleDirectionsDTO>());

    private GoogleDirectionsHelper() {
    }
}
