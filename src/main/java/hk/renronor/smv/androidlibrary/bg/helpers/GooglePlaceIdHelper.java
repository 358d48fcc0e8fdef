package hk.renronor.smv.androidlibrary.bg.helpers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of Google place ids found outside the service area, so later searches can leave
 * them out.
 */
public class GooglePlaceIdHelper {

    private static GooglePlaceIdHelper sInstance;

    public static synchronized GooglePlaceIdHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GooglePlaceIdHelper();
        }
        return sInstance;
    }

    /**
     * Add and contains are synchronized, but iterating needs synchronized(outOfRangePlaceIds).
     * Nothing here clears the set.
     */
    public final Set<String> outOfRangePlaceIds = Collections.synchronizedSet(new HashSet<String>());

    private GooglePlaceIdHelper() {
    }
}
