package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric kit loader (not served here): records in the Android log which kits
 * the app starts; the kits themselves (Crashlytics stand-in) log on their own.
 */
public class Fabric {
    private static Fabric sInstance;

    public static synchronized Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "kit started: " + kit.getClass().getSimpleName());
        }
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
