package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the fused location client (Play services location only works with the Google Play
 * services app, which no machine here has); it hands on to android.location.LocationManager.
 * A request keeps the provider for its priority running (GPS for high accuracy, else network when
 * enabled, else GPS) and takes the fixes of every provider through the passive provider, so a fix
 * given to the location manager (e.g. Robolectric's ShadowLocationManager) reaches the callback.
 * On request the callback gets, on its looper, the availability (is that provider enabled) and
 * the newest last-known fix if there is one; availability is sent again when the provider is
 * switched on or off. One registration per callback, process-wide: requesting again replaces it;
 * it ends on removal or after the request's number of updates. Like the real client, a request
 * without a location permission throws SecurityException.
 */
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, Registration> sRegistrations = new HashMap<>();

    private final Context mContext;
    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A null looper means the calling thread's looper (the main looper if it has none). */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
        removeLocationUpdates(callback);
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        Registration registration = new Registration(request, callback, looper);
        synchronized (sRegistrations) {
            sRegistrations.put(callback, registration);
        }
        registration.start();
    }

    public void removeLocationUpdates(LocationCallback callback) {
        Registration registration;
        synchronized (sRegistrations) {
            registration = sRegistrations.remove(callback);
        }
        if (registration != null) {
            mLocationManager.removeUpdates(registration.mDriver);
            mLocationManager.removeUpdates(registration.mReceiver);
        }
    }

    private final class Registration {
        final LocationRequest mRequest;
        final LocationCallback mCallback;
        final Looper mLooper;
        final String mProvider;
        int mDelivered;

        /** Keeps the chosen provider running; its fixes arrive through mReceiver. */
        final LocationListener mDriver = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                sendAvailability();
            }

            @Override
            public void onProviderDisabled(String provider) {
                sendAvailability();
            }
        };

        final LocationListener mReceiver = this::deliver;

        Registration(LocationRequest request, LocationCallback callback, Looper looper) {
            mRequest = request;
            mCallback = callback;
            mLooper = looper;
            mProvider = request.mPriority != LocationRequest.PRIORITY_HIGH_ACCURACY
                    && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        }

        void start() {
            mLocationManager.requestLocationUpdates(mProvider, mRequest.mInterval, 0, mDriver, mLooper);
            // Every passive fix is passed on at once, so fixes are not held to the interval; the
            // real client limits how often it delivers.
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mReceiver, mLooper);
            Location last = null;
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            final Location lastKnown = last;
            new Handler(mLooper).post(() -> {
                sendAvailability();
                if (lastKnown != null) {
                    deliver(lastKnown);
                }
            });
        }

        private boolean isActive() {
            synchronized (sRegistrations) {
                return sRegistrations.get(mCallback) == this;
            }
        }

        void sendAvailability() {
            if (isActive()) {
                mCallback.onLocationAvailability(new LocationAvailability(mLocationManager.isProviderEnabled(mProvider)));
            }
        }

        void deliver(Location location) {
            if (!isActive()) {
                return;
            }
            mCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            if (++mDelivered >= mRequest.mNumUpdates) {
                removeLocationUpdates(mCallback);
            }
        }
    }
}
