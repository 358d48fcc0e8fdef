/*
 * Fetches route options for each consecutive pair of stops in an order and reports them through a
 * listener. A change to the stops, vehicle type or booking date resets the pending set and starts
 * one lookup per segment. Each lookup reads a cache of earlier answers, or sends a network request
 * through a nested request helper that first obtains a session. Every answer or error goes through
 * one check that reports once all segments are resolved. The inputs and the last results can be
 * saved to JSON and restored.
 */
package hk.renronor.smv.androidlibrary.bg.models.geolocation;

import android.os.Bundle;

import com.fasterxml.jackson.core.JsonProcessingException;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostClientEnquiryRouteCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostClientEnquiryRouteParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostClientEnquiryRouteDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.OrderWhere;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RouteOptionModel {

    /**
     * Listener for the progress and outcome of a route lookup; calls may come from whatever thread
     * finishes the last request.
     */
    public interface Callback {

        void onRouteOptionInsufficientData();

        void onRouteOptionException();

        void onRouteOptionAwaiting();

        /**
         * Both lists are indexed by segment, then by route; selected holds one road id per route,
         * or null where no option is recommended. Both arguments are null when there are fewer
         * than two stops or no segment returned any route.
         */
        void onRouteOptionChanged(ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> allRoutes, ArrayList<ArrayList<Integer>> selected);

    }

    private Callback mCallback;

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    // Input
    private ArrayList<OrderWhere> mOrderWheres = null;
    private String mVehicleType = null;
    private Long mBookingDate = null;

    // Output
    private ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> mAllRoutes = new ArrayList<>();
    private ArrayList<ArrayList<Integer>> mSelected = new ArrayList<>();

    /**
     * Keys of the segments for the current inputs, in stop order; guarded by mLock and rebuilt on
     * every input change.
     */
    private ArrayList<String> mPendings = new ArrayList<>();
    /**
     * Cache of route answers by segment key; it is never cleared, so it persists across input
     * changes and a repeated segment skips the network.
     */
    private HashMap<String, ArrayList<PostClientEnquiryRouteDTO.Route>> mResponses = new HashMap<>();
    /**
     * Errors for the current inputs only; cleared on every input change.
     */
    private HashMap<String, Exception> mErrors = new HashMap<>();
    private final Object mLock = new Object();

    private UserRole mUserRole;
    private SessionProvider mSessionProvider;

    public RouteOptionModel(UserRole userRole, SessionProvider sessionProvider) {
        this.mUserRole = userRole;
        this.mSessionProvider = sessionProvider;
    }

    /**
     * Builds the cache key from both ends and the other inputs, for example district 3 at 22.3,
     * 114.17 gives "3-22.300000-114.170000" for that end. Coordinates are formatted to six
     * decimals with the default locale, so points closer than that share a key, while the request
     * itself sends only district ids.
     */
    private String getKey(
            OrderWhere origin,
            OrderWhere destination,
            String vehicleType,
            long bookingDate
    ) {
        return String.format(Locale.getDefault(),
                "%d-%f-%f_%d-%f-%f_%s_%d",
                origin.districtId, origin.latitude, origin.longitude,
                destination.districtId, destination.latitude, destination.longitude,
                vehicleType,
                bookingDate);
    }

    /**
     * Serializes inputs and results with Jackson; pending keys, cache and errors are not saved.
     */
    public String saveState() throws JsonProcessingException {
        StateContainer stateContainer = new StateContainer();
        stateContainer.orderWheres = this.mOrderWheres;
        stateContainer.vehicleType = this.mVehicleType;
        stateContainer.bookingDate = this.mBookingDate;
        stateContainer.allRoutes = this.mAllRoutes;
        stateContainer.selected = this.mSelected;
        return DefaultObjectMapper.get().writeValueAsString(stateContainer);
    }

    /**
     * Replaces inputs and results without starting requests or calling the listener; a null parse
     * result leaves the current state as it is.
     */
    public synchronized void restoreState(String state) throws IOException {
        StateContainer stateContainer = DefaultObjectMapper.get().readValue(state, StateContainer.class);
        if (stateContainer != null) {
            this.mOrderWheres = stateContainer.orderWheres;
            this.mVehicleType = stateContainer.vehicleType;
            this.mBookingDate = stateContainer.bookingDate;
            this.mAllRoutes = stateContainer.allRoutes;
            this.mSelected = stateContainer.selected;
        }
    }

    /**
     * Accepts a new selection only when the given routes equal the current ones by List.equals;
     * otherwise the call is ignored with no callback.
     */
    public synchronized void updateSelection(ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> allRoutes, ArrayList<ArrayList<Integer>> selected) {
        if (this.mAllRoutes != null && this.mAllRoutes.equals(allRoutes)) {
            this.mSelected = selected;
            if (this.mCallback != null) {
                this.mCallback.onRouteOptionChanged(this.mAllRoutes, this.mSelected);
            }
        }
    }

    /**
     * Skips the reload only when the current value is non-null and equal; when it is null, any
     * value, null included, triggers a reload, as do the two setters below.
     */
    public synchronized void changeWhere(ArrayList<OrderWhere> orderWheres) {
        if (this.mOrderWheres != null && this.mOrderWheres.equals(orderWheres)) return;
        this.mOrderWheres = orderWheres;
        inputChanged();
    }

    public synchronized void changeVehicleType(String vehicleType) {
        if (this.mVehicleType != null && this.mVehicleType.equals(vehicleType)) return;
        this.mVehicleType = vehicleType;
        inputChanged();
    }

    public synchronized void changeBookingDate(Long bookingDate) {
        if (this.mBookingDate != null && this.mBookingDate.equals(bookingDate)) return;
        this.mBookingDate = bookingDate;
        inputChanged();
    }

    /**
     * Each reload discards the pending keys and errors of the previous inputs, so answers that
     * arrive later for old keys only fill the cache and cannot complete the new lookup.
     */
    private synchronized void inputChanged() {
        synchronized (mLock) {
            mPendings.clear();
        }
        mSelected.clear();
        mErrors.clear();
        // All three inputs must be set before anything is requested.
        if (this.mOrderWheres == null || this.mVehicleType == null || this.mBookingDate == null) {
            if (this.mCallback != null) {
                this.mCallback.onRouteOptionInsufficientData();
            }
            return;
        }
        // Stops A, B, C give two segments, A to B and B to C, each with its own key.
        if (this.mOrderWheres.size() > 1) {
            if (this.mCallback != null) {
                this.mCallback.onRouteOptionAwaiting();
            }
            // The tasks are collected first and run only after every key is in mPendings, so a
            // cached segment that completes inline cannot see a partial pending list and report
            // the whole lookup as done too early.
            List<Runnable> runnables = new ArrayList<>();
            for (int i = 1; i < this.mOrderWheres.size(); i++) {
                OrderWhere origin = this.mOrderWheres.get(i - 1);
                OrderWhere destination = this.mOrderWheres.get(i);
                final String key = this.getKey(origin, destination, this.mVehicleType, this.mBookingDate);
                synchronized (mLock) {
                    mPendings.add(key);
                }
                runnables.add(() -> {
                    if (mResponses.containsKey(key)) {
                        requestSuccess(key, mResponses.get(key));
                    } else {
                        Request request = new Request(
                                mUserRole,
                                mSessionProvider,
                                origin.districtId,
                                destination.districtId,
                                mVehicleType,
                                mBookingDate
                        );
                        request.setCallback(new Request.Callback() {
                            @Override
                            public void onSuccess(Request sender, PostClientEnquiryRouteDTO data) {
                                requestSuccess(key, data.routes);
                            }

                            @Override
                            public void onException(Request sender, Exception exception) {
                                requestException(key, exception);
                            }
                        });
                        request.start();
                    }
                });
            }
            // Tasks run on the calling thread; a cached one calls processResponse right away,
            // while an uncached one only starts its request.
            for (Runnable runnable : runnables) {
                runnable.run();
            }
        } else {
            if (this.mCallback != null) {
                this.mCallback.onRouteOptionChanged(null, null);
            }
        }
    }

    private void requestSuccess(String key, List<PostClientEnquiryRouteDTO.Route> routes) {
        // Stores a copy, with a null route list stored as empty, so that segment still counts as
        // answered.
        mResponses.put(key, routes == null ? new ArrayList<>() : new ArrayList<>(routes));
        processResponse();
    }

    private void requestException(String key, Exception exception) {
        mErrors.put(key, exception);
        processResponse();
    }

    /**
     * Walks pending keys in stop order and stops at the first one that is unanswered or has an
     * error. An unanswered key means waiting; an error found before any unanswered key reports an
     * exception; otherwise results are built and reported.
     */
    private void processResponse() {
        synchronized (mLock) {
            // No pending keys means the inputs changed or were never complete, so there is nothing
            // to report.
            if (mPendings.size() == 0) return;
            boolean allResolved = true;
            boolean allException = false;
            for (String key : mPendings) {
                if (!(mErrors.containsKey(key) || mResponses.containsKey(key))) {
                    allResolved = false;
                    allException = false;
                    break;
                }
                // The first failed segment reports an error right away
                if (mErrors.containsKey(key)) {
                    allException = true;
                    break;
                }
            }
            if (allResolved) {
                if (allException) {
                    if (this.mCallback != null) {
                        this.mCallback.onRouteOptionException();
                    }
                } else {
                    try {
                        makeAllRoutes();
                        makeSelected();
                        // True when at least one segment has one or more routes; if every segment
                        // is empty the listener gets null lists.
                        boolean anyRouteExist = false;
                        for (ArrayList<PostClientEnquiryRouteDTO.Route> routes : mAllRoutes) {
                            for (PostClientEnquiryRouteDTO.Route route : routes) {
                                anyRouteExist = true;
                            }
                        }
                        if (this.mCallback != null) {
                            if (anyRouteExist) {
                                this.mCallback.onRouteOptionChanged(this.mAllRoutes, this.mSelected);
                            } else {
                                this.mCallback.onRouteOptionChanged(null, null);
                            }
                        }
                    } catch (NullPointerException ex) {
                        if (this.mCallback != null) {
                            this.mCallback.onRouteOptionException();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the route lists in pending-key order from the cache, so index i matches segment i.
     */
    private void makeAllRoutes() throws NullPointerException {
        ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> allRoutes = new ArrayList<>();
        synchronized (mLock) {
            for (String key : mPendings) {
                if (!mResponses.containsKey(key)) throw new NullPointerException();
                allRoutes.add(mResponses.get(key));
            }
        }
        mAllRoutes = allRoutes;
    }

    /**
     * For each route, picks the road id of its last option flagged recommended; options A (not
     * recommended) and B (recommended) give B's road id, and none flagged gives null.
     */
    private void makeSelected() {
        ArrayList<ArrayList<Integer>> selected = new ArrayList<>();
        for (int i = 0; i < mAllRoutes.size(); i++) {
            ArrayList<Integer> routeSelected = new ArrayList<>();
            ArrayList<PostClientEnquiryRouteDTO.Route> routes = mAllRoutes.get(i);
            for (int routeIndex = 0; routeIndex < routes.size(); routeIndex++) {
                Integer recommendedRoadId = null;
                PostClientEnquiryRouteDTO.Route route = routes.get(routeIndex);
                List<PostClientEnquiryRouteDTO.Route.Option> options = route.options;
                for (int optionIndex = 0; optionIndex < options.size(); optionIndex++) {
                    PostClientEnquiryRouteDTO.Route.Option option = options.get(optionIndex);
                    if (option.recommended) {
                        recommendedRoadId = option.roadId;
                    }
                }
                routeSelected.add(recommendedRoadId);
            }
            selected.add(routeSelected);
        }
        mSelected = selected;
    }

    /**
     * JSON shape written by saveState and read by restoreState.
     */
    private static class StateContainer {

        public ArrayList<OrderWhere> orderWheres;
        public String vehicleType;
        public Long bookingDate;

        public ArrayList<ArrayList<PostClientEnquiryRouteDTO.Route>> allRoutes;
        public ArrayList<ArrayList<Integer>> selected;

    }

    /**
     * One route request for a single segment: it gets a session, calls the endpoint, parses the
     * reply and reports the outcome to its own callback.
     */
    private static class Request implements RequestCaller.CallerCallback {

        private UserRole mUserRole;
        private SessionProvider mSessionProvider;
        private int mOriginDistrict;
        private int mDestinationDistrict;
        private String mVehicleType;
        private long mBookingDate;

        private Bundle mBundle;
        private PostClientEnquiryRouteCaller mPostClientEnquiryRouteCaller;
        private PostClientEnquiryRouteParser mPostClientEnquiryRouteParser;

        private Callback mCallback;

        void setCallback(Callback callback) {
            this.mCallback = callback;
        }

        Request(
                UserRole userRole,
                SessionProvider sessionProvider,
                int originDistrict,
                int destinationDistrict,
                String vehicleType,
                long bookingDate
        ) {
            this.mUserRole = userRole;
            this.mSessionProvider = sessionProvider;
            this.mOriginDistrict = originDistrict;
            this.mDestinationDistrict = destinationDistrict;
            this.mVehicleType = vehicleType;
            this.mBookingDate = bookingDate;
            setupApi();
        }

        @Override
        public void onSuccess(RequestCaller sender) {
            // Reacts only to its own caller; on success the shared Bundle is parsed, and the
            // parser callback delivers the result.
            if (sender.equals(mPostClientEnquiryRouteCaller)) {
                mPostClientEnquiryRouteParser.parseLast();
            }
        }

        @Override
        public void onFailure(RequestCaller sender, Exception exception) {
            if (sender.equals(mPostClientEnquiryRouteCaller)) {
                requestException(exception);
            }
        }

        /**
         * The caller and the parser share one Bundle, which links the fetch to the later parseLast
         * call.
         */
        private void setupApi() {
            mBundle = new Bundle();

            mPostClientEnquiryRouteCaller = new PostClientEnquiryRouteCaller(mBundle);
            mPostClientEnquiryRouteCaller.setCallerCallback(this);

            mPostClientEnquiryRouteParser = new PostClientEnquiryRouteParser(mBundle);
            mPostClientEnquiryRouteParser.setCallback(new PostClientEnquiryRouteParser.Callback() {
                @Override
                public void onSuccess(PostClientEnquiryRouteDTO dto) {
                    requestSuccess(dto);
                }

                @Override
                public void onFailure(Exception exception) {
                    exception.printStackTrace();
                    requestException(exception);
                }
            });
        }

        /**
         * The fetch starts only once the session provider supplies a session; nothing is sent
         * before then.
         */
        public void start() {
            mSessionProvider.getSessionGranted(mUserRole, new SessionProvider.SessionCallback() {
                @Override
                public void provide(Session session) {
                    mPostClientEnquiryRouteCaller.fetch(
                            session.sessionId,
                            mOriginDistrict,
                            mDestinationDistrict,
                            mVehicleType,
                            mBookingDate
                    );
                }
            });
        }

        private void requestSuccess(PostClientEnquiryRouteDTO dto) {
            if (this.mCallback != null) {
                this.mCallback.onSuccess(this, dto);
            }
        }

        private void requestException(Exception exception) {
            if (this.mCallback != null) {
                this.mCallback.onException(this, exception);
            }
        }

        /**
         * Per-request outcome, used by the model to store the answer or error under the segment
         * key.
         */
        interface Callback {

            void onSuccess(Request sender, PostClientEnquiryRouteDTO data);

            void onException(Request sender, Exception exception);

        }

    }

}
