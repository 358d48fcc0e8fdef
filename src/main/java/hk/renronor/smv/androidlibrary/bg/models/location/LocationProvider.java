/*
 * Receives fused location updates as a process-wide singleton callback, keeps the latest fix and a
 * bounded history, and broadcasts each change over the default EventBus. Callers start continuous
 * delivery with subscribeUpdates and stop it with unsubscribeUpdates. The mode passed to
 * subscribeUpdates sets the priority and interval. triggerUpdate asks for one high-accuracy fix
 * through this same callback, while singleUpdate sends one fix to a caller-supplied callback
 * instead. Availability changes post or remove a sticky LocationUnavailableEvent, so subscribers
 * registering later still see the unavailable state. getLastKnownLocation serves the latest fix
 * only while it is under five minutes from server time.
 */
package hk.renronor.smv.androidlibrary.bg.models.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.common.collect.EvictingQueue;

import hk.renronor.smv.androidlibrary.bg.models.location.base.ILastKnownLocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;
import hk.renronor.smv.androidlibrary.bg.objects.events.LocationChangedEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.LocationUnavailableEvent;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LocationProvider extends LocationCallback implements ILastKnownLocationProvider {

    /**
     * Holds at most 1000 fixes; once full, each add evicts the oldest. getLocationHistory and
     * clearLocationHistory lock on this queue while reading or clearing it.
     */
    private final EvictingQueue<Location> mLocationHistory = EvictingQueue.create(1000);

    /**
     * Newest non-null fix delivered to this singleton callback; fixes from singleUpdate never
     * reach it, so they do not refresh it.
     */
    private Location mLastUpdateLocation;

    /**
     * Mode codes understood by buildLocationRequest; any other value yields a request with only
     * the max wait time set.
     */
    public static final int MODE_ON_DUTY = 1000;
    public static final int MODE_QUEUING = 1002;
    public static final int MODE_IDLE_FOREGROUND = 1003;
    public static final int MODE_IDLE_BACKGROUND = 1004;

    private static LocationProvider sLocationProvider;

    /**
     * Age limit for getLastKnownLocation, measured against server time rather than the device
     * clock.
     */
    private static final int LOCATION_VALID_TIME_MS = 300000; // 5 minutes

    /**
     * A 90 s max wait lets the fused provider batch fixes; working modes ask for 8 s intervals and
     * idle modes for 16 s.
     */
    private static final int MAX_WAIT_TIME_MS = 90000;
    private static final int INTERVAL_WORKING = 8000;
    private static final int INTERVAL_IDLE = 16000;

    /**
     * Lazy creation is synchronized so concurrent first calls share one instance. That instance is
     * itself the registered LocationCallback, so unsubscribeUpdates removes the same object that
     * was registered.
     */
    public static synchronized LocationProvider getInstance() {
        if(sLocationProvider == null)
            sLocationProvider = new LocationProvider();
        return sLocationProvider;
    }

    private LocationProvider() {
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Only the newest location of a possibly batched result is used; earlier ones in the batch
        // are dropped.
        Location lastLocation = locationResult.getLastLocation();
        if(lastLocation != null) {
            mLastUpdateLocation = lastLocation;
            // The broadcast coordinate carries the provider name, which getLastKnownLocation does
            // not include.
            EventBus.getDefault().post(new LocationChangedEvent(new CoordinateRange(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), lastLocation.getProvider())));
            mLocationHistory.add(lastLocation);
        }
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        // Removing the sticky event clears the unavailable state for subscribers that register
        // later.
        if(locationAvailability.isLocationAvailable()) {
            EventBus.getDefault().removeStickyEvent(LocationUnavailableEvent.class);
        }
        else {
            EventBus.getDefault().postSticky(new LocationUnavailableEvent());
        }
    }

    public List<Location> getLocationHistory() {
        synchronized (mLocationHistory) {
            // Returns a snapshot copy, so the caller can iterate while new fixes keep arriving.
            return new ArrayList(mLocationHistory);
        }
    }

    public void clearLocationHistory() {
        synchronized (mLocationHistory) {
            mLocationHistory.clear();
        }
    }

    @Override
    public CoordinateRange getLastKnownLocation() {
        // The absolute difference also accepts fixes stamped ahead of server time. Example: with
        // server time 1,000,000 ms, a fix at 800,000 gives 200,000 < 300,000 and is returned; a
        // fix at 650,000 gives 350,000 and yields null.
        if(mLastUpdateLocation != null && Math.abs(ServerTime.getServerTimeInMillis() - mLastUpdateLocation.getTime()) < LOCATION_VALID_TIME_MS) {
            return new CoordinateRange(mLastUpdateLocation.getLatitude(), mLastUpdateLocation.getLongitude(), mLastUpdateLocation.getAccuracy());
        }
        return null;
    }

    @Override
    public boolean isMockLocation() {
        // False until a first fix arrives.
        return mLastUpdateLocation != null && mLastUpdateLocation.isFromMockProvider();
    }

    public static boolean canMockLocation(Context context) {
        // True only on API 21 or lower when the ALLOW_MOCK_LOCATION setting is anything but "0";
        // on later versions this always returns false.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
    }

    @SuppressLint("MissingPermission")
    public void singleUpdate(Context context, final SingleUpdateCallback singleUpdateCallback) throws SecurityException {
        // One high-accuracy fix: setNumUpdates(1) ends the request after the first delivery.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setMaxWaitTime(MAX_WAIT_TIME_MS);
        locationRequest.setNumUpdates(1);
        // A separate anonymous callback is used, so this fix neither updates mLastUpdateLocation
        // nor posts events or history. A null Looper makes the client deliver on the calling
        // thread's Looper.
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location lastLocation = locationResult.getLastLocation();
                if(lastLocation != null) {
                    if(singleUpdateCallback != null) {
                        singleUpdateCallback.success(new CoordinateRange(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy()));
                    }
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // fail is reported whenever availability comes back false; success is reported
                // when a non-null fix arrives.
                if(!locationAvailability.isLocationAvailable()) {
                    if(singleUpdateCallback != null) {
                        singleUpdateCallback.fail();
                    }
                }
            }
        }, null);
    }

    // NOTE: Accurate mode for location only
    @SuppressLint("MissingPermission")
    public void triggerUpdate(Context context) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setMaxWaitTime(MAX_WAIT_TIME_MS);
        locationRequest.setNumUpdates(1);
        // Registering this shared callback replaces any earlier request made on it, including an
        // active subscribeUpdates subscription.
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, this, null);
    }

    @SuppressLint("MissingPermission")
    public void subscribeUpdates(Context context, int mode) {
        LocationRequest locationRequest = buildLocationRequest(mode);
        // Like triggerUpdate, this replaces whatever request this singleton callback already had.
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, this, null);
    }

    public void unsubscribeUpdates(Context context) {
        // Removes every request tied to this callback, whether from subscribeUpdates or
        // triggerUpdate.
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(this);
    }

    private LocationRequest buildLocationRequest(int mode) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setMaxWaitTime(MAX_WAIT_TIME_MS);
        // MODE_IDLE_FOREGROUND and MODE_IDLE_BACKGROUND currently build identical requests.
        switch (mode) {
            case MODE_ON_DUTY:
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(INTERVAL_WORKING);
                break;

            case MODE_QUEUING:
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setInterval(INTERVAL_WORKING);
                break;

            case MODE_IDLE_FOREGROUND:
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setInterval(INTERVAL_IDLE);
                break;

            case MODE_IDLE_BACKGROUND:
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setInterval(INTERVAL_IDLE);
                break;
        }
        return locationRequest;
    }

    /**
     * success receives a coordinate without a provider name; fail follows a report that location
     * is unavailable.
     */
    public interface SingleUpdateCallback {
        void success(CoordinateRange coordinateRange);
        void fail();
    }

    public interface ActionCallback {
        void result(boolean success);
    }
}
