/*
 * Fetches an order's latest tracking fix using a session for the given role, checks that the fix
 * is usable, reports the position, and in MODE_ALL also asks the Google Distance Matrix API for
 * the travel time from that fix to the destination. get builds a single-use instance and calls
 * track. Both callers and both parsers share one Bundle. The callers report to this object's
 * onSuccess and onFailure, which route a completed request to the matching parser's parseLast; the
 * parser callbacks then land in trackSuccess or distanceMatrixSuccess. The distance step reads the
 * tracking DTO stored by trackSuccess, so it runs only after that step has finished.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.google.GoogleDistanceMatrixCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetClientOrderTrackingCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.google.GoogleDistanceMatrixParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetClientOrderTrackingParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.google.GoogleDistanceMatrixDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetClientOrderTrackingDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;

public class ClientOrderTrackingModel implements RequestCaller.CallerCallback {
    // tracking callback
    public interface Callback {
        void trackingNotAvailable();
        void trackingLocationUpdate(Coordinate destination, Coordinate location, long locationTime);
        void trackingTimeUpdated(Coordinate destination, long duration, long locationTime);
        void trackingFailure(Exception e);
    }

    // tracking mode
    public static final int MODE_ALL = 1000;
    /**
     * Only MODE_ALL is tested for, so any other value, this one included, stops after the location
     * update.
     */
    public static final int MODE_LOCATION_ONLY = 1001;

    // valid result for google distance matrix api
    private static final String[] API_SUCCESS_RESULTS = {"OK", "ZERO_RESULTS"};
    /**
     * A fix is used only when its accuracy value is strictly below this.
     */
    private static final float REQUIRE_ACCURACY = 500;
    /**
     * A fix stays fresh while locationTime plus 120 is greater than the server time. For example,
     * a locationTime of 1000 is accepted until the server time reaches 1120.
     */
    private static final long REQUIRE_LOCATION_TIME = 2 * 60;

    /**
     * The caller keeps no reference to the instance; it is reached only through the callbacks it
     * registered.
     */
    public static void get(int mode, SessionProvider sessionProvider, Coordinate destination, Order order, UserRole userRole, final Callback callback) {
        new ClientOrderTrackingModel(mode, sessionProvider, destination, order, userRole, callback).track();
    }

    // callbacks
    private Callback mCallback;

    // session provider
    private SessionProvider mSessionProvider;

    // data
    private int mMode;
    private Coordinate mDestination;
    private Order mOrder;
    private UserRole mUserRole;
    /**
     * Stored by trackSuccess so that distanceMatrixSuccess can report the locationTime of the fix
     * it measured from.
     */
    private GetClientOrderTrackingDTO mGetClientOrderTrackingDTO;

    // api callers
    private GetClientOrderTrackingCaller mGetClientOrderTrackingCaller;
    private GoogleDistanceMatrixCaller mGoogleDistanceMatrixCaller;

    // parsers
    private GetClientOrderTrackingParser mGetClientOrderTrackingParser;
    private GoogleDistanceMatrixParser mGoogleDistanceMatrixParser;

    // bundle
    private Bundle mBundle;

    private ClientOrderTrackingModel(int mode, SessionProvider sessionProvider, Coordinate destination, Order order, UserRole userRole, final Callback callback) {
        mMode = mode;
        mSessionProvider = sessionProvider;
        mDestination = destination;
        mOrder = order;
        mUserRole = userRole;
        mCallback = callback;

        // One Bundle is passed to every caller and parser, so each parser's parseLast reads what
        // its caller produced.
        mBundle = new Bundle();

        mGetClientOrderTrackingCaller = new GetClientOrderTrackingCaller(mBundle);
        mGetClientOrderTrackingCaller.setCallerCallback(this);

        mGoogleDistanceMatrixCaller = new GoogleDistanceMatrixCaller(mBundle);
        mGoogleDistanceMatrixCaller.setCallerCallback(this);

        mGetClientOrderTrackingParser = new GetClientOrderTrackingParser(mBundle);
        mGetClientOrderTrackingParser.setCallback(new GetClientOrderTrackingParser.Callback() {
            @Override
            public void onSuccess(GetClientOrderTrackingDTO dto) {
                trackSuccess(dto);
            }
            @Override
            public void onFailure(Exception e) {
                trackFailure(e);
            }
        });

        mGoogleDistanceMatrixParser = new GoogleDistanceMatrixParser(mBundle);
        mGoogleDistanceMatrixParser.setCallback(new GoogleDistanceMatrixParser.Callback() {
            @Override
            public void onSuccess(GoogleDistanceMatrixDTO dto) {
                distanceMatrixSuccess(dto);
            }
            @Override
            public void onFailure(Exception e) {
                distanceMatrixFailure(e);
            }
        });
    }

    /**
     * Waits for a session of mUserRole before requesting the order's tracking data, so nothing is
     * sent until the provider calls back.
     */
    private void track() {
        mSessionProvider.getSessionGranted(mUserRole, new SessionProvider.SessionCallback() {
            @Override
            public void provide(Session session) {
                mGetClientOrderTrackingCaller.fetch(session.sessionId, mOrder.orderId);
            }
        });
    }

    private void trackSuccess(GetClientOrderTrackingDTO dto) {
        mGetClientOrderTrackingDTO = dto;

        // All three conditions must hold: the location is available, the accuracy is below
        // REQUIRE_ACCURACY, and the fix is fresh against server time. Otherwise
        // trackingNotAvailable is reported.
        if (mGetClientOrderTrackingDTO.locationAvailable
         && mGetClientOrderTrackingDTO.accuracy < REQUIRE_ACCURACY
         && (mGetClientOrderTrackingDTO.locationTime + REQUIRE_LOCATION_TIME) > ServerTime.getServerTime()) {

            // The position is reported before the distance request, so the location update arrives
            // even if the later step fails.
            if (mCallback != null) {
                Coordinate location = new Coordinate(mGetClientOrderTrackingDTO.latitude, mGetClientOrderTrackingDTO.longitude);
                mCallback.trackingLocationUpdate(mDestination, location, mGetClientOrderTrackingDTO.locationTime);
            }
            if (mMode == MODE_ALL) {

                // Measures from the tracked fix to mDestination, with the language set to CHT.
                mGoogleDistanceMatrixCaller.fetch(mGetClientOrderTrackingDTO.latitude, mGetClientOrderTrackingDTO.longitude, mDestination.latitude, mDestination.longitude, Language.CHT);
            }
        }
        else {
            // A stale, inaccurate or missing fix ends the flow here with no distance request.
            if (mCallback != null) {
                mCallback.trackingNotAvailable();
            }
        }
    }

    private void trackFailure(Exception e) {
        if (mCallback != null) {
            mCallback.trackingFailure(e);
        }
    }

    private void distanceMatrixSuccess(GoogleDistanceMatrixDTO dto) {
        boolean success = false;
        // Sets success when the status equals either accepted value.
        for (String result : API_SUCCESS_RESULTS) {
            if (result.equals(dto.status)) {
                success = true;
            }
        }
        if (success) {
            GoogleDistanceMatrixDTO.Row.Element element = null;
            // Only the first element of the first row is read. An empty rows list or an empty
            // elements list leaves element null.
            if (dto.rows.size() > 0 && dto.rows.get(0).elements.size() > 0) {
                element = dto.rows.get(0).elements.get(0);
            }

            // A missing element or a missing duration counts as not available rather than as a
            // failure.
            if (element != null && element.duration != null) {
                if (mCallback != null) {
                    mCallback.trackingTimeUpdated(mDestination, element.duration.value, mGetClientOrderTrackingDTO.locationTime);
                }
            }
            else {
                if (mCallback != null) {
                    mCallback.trackingNotAvailable();
                }
            }
        }
        else {
            if (mCallback != null) {
                mCallback.trackingFailure(new Exception(dto.status));
            }
        }
    }

    private void distanceMatrixFailure(Exception e) {
        if (mCallback != null) {
            mCallback.trackingFailure(e);
        }
    }

    @Override
    public void onSuccess(RequestCaller requestCaller) {
        // Decides which parser to run by comparing the reporting caller with the stored instances.
        if (requestCaller.equals(mGetClientOrderTrackingCaller)) {
            mGetClientOrderTrackingParser.parseLast();
        }
        else if (requestCaller.equals(mGoogleDistanceMatrixCaller)) {
            mGoogleDistanceMatrixParser.parseLast();
        }
    }

    @Override
    public void onFailure(RequestCaller requestCaller, Exception e) {
        if (requestCaller.equals(mGetClientOrderTrackingCaller)) {
            // A transport failure on either request goes straight to trackingFailure.
            trackFailure(e);
        }
        else if (requestCaller.equals(mGoogleDistanceMatrixCaller)) {
            distanceMatrixFailure(e);
        }
    }
}
