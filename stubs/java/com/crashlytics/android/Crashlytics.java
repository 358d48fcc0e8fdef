package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting kit (not served here): what the app hands it
 * goes to the Android log under the tag "Crashlytics".
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        // The real kit logs under tag itself; here tag only prefixes the message under
        // "Crashlytics".
        Log.println(priority, TAG, tag + ": " + msg);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
