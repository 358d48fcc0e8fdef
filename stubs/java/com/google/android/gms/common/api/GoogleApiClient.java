package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services API client (Play services only work with the Google Play
 * services app, which no machine here has). The code names it only as the type that
 * IGoogleApiClientProvider hands out; nothing makes or calls one.
 */
public abstract class GoogleApiClient {
}
