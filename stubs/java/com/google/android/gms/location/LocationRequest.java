package com.google.android.gms.location;

/**
 * Stand-in for the fused location request (see FusedLocationProviderClient): priority, interval,
 * batching wait and number of updates.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    long mInterval = 3600000;
    long mMaxWaitTime;
    int mNumUpdates = Integer.MAX_VALUE;

    /**
     * Unlike the real setters, these accept an unknown priority, a negative interval or a count
     * below one.
     */
    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        mMaxWaitTime = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }
}
