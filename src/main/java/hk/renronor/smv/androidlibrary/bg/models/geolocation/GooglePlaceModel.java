/*
 * Wraps three Google web requests (place autocomplete, reverse geocoding and place details) behind
 * callback-based methods, each with its own in-memory cache and a one-deep queue. A public request
 * method stores its input and callback in a pending slot and calls the matching execute method.
 * That method moves pending to current and either serves it from cache or fires the caller. The
 * caller reports back through onSuccess or onFailure, the parser callback hands a DTO to the
 * ...Success method, and every success, cached or failure path clears the running flag and calls
 * execute again to start whatever became pending meanwhile.
 */
package hk.renronor.smv.androidlibrary.bg.models.geolocation;

import android.os.Bundle;

import hk.renronor.gws.android.sclick.SClick;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.google.GoogleGeocodeReverseCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.google.GooglePlaceAutoCompleteCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.google.GooglePlaceDetailsCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.google.GoogleGeocodeReverseParser;
import hk.renronor.smv.androidlibrary.bg.api.response.google.GooglePlaceAutoCompleteParser;
import hk.renronor.smv.androidlibrary.bg.api.response.google.GooglePlaceDetailsParser;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.google.GoogleGeocodeReverseDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.google.GooglePlaceAutoCompleteDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.google.GooglePlaceDetailsDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * Acts as the callback for all three callers, so its onSuccess and onFailure must tell them apart
 * by identity.
 */
public class GooglePlaceModel implements RequestCaller.CallerCallback {

    /**
     * Statuses treated as success by all three ...Success methods; ZERO_RESULTS counts, so an
     * empty result is delivered and cached like any other.
     */
    private static final String[] API_SUCCESS_RESULTS = new String[] {
            "OK",
            "ZERO_RESULTS"
    };

    /**
     * Only the geocode path checks this status, to decide whether a next-page fetch is retried.
     */
    private static final String API_INVALID_REQUEST_RESULT = "INVALID_REQUEST";

    private static final String SCLICK_SESSION_KEY = "googleplacemodel.search.session.lock";
    /**
     * Hourly start limit, counted in the static field below, which every instance and all three
     * request kinds share.
     */
    private static final int SESSION_CAP_PRE_HOUR = 240;
    private static int sSessionCapUsed = 0;

    // Counts requests within the current hourly SClick window; the counter resets when a new window starts
    private static boolean checkSessionCap() {
        // A true return starts a fresh count at zero; a false one adds a start to the current
        // window. Example: the resetting call passes with 0, the next 239 calls reach 1 to 239 and
        // pass, and the one after reaches 240 and is refused, so 240 starts fit in a window. The
        // execute methods call this only while their kind is idle, because the && short-circuits.
        if (SClick.check(SCLICK_SESSION_KEY, 60 * 60 * 1000)) {
            sSessionCapUsed = 0;
        }
        else {
            sSessionCapUsed += 1;
        }

        // Refused starts still raised the counter, so it keeps climbing until the next reset; a
        // refused request stays in its pending slot until something calls its execute method
        // again.
        return sSessionCapUsed < SESSION_CAP_PRE_HOUR;
    }

    private String mSMVKey;
    private String mGoogleApisKey;
    private Coordinate mTargetCoordinate;
    private int mTargetRadius;
    private Language mLanguage;

    /**
     * Keyed by the exact query text; values are lists of AutoCompleteResult, held as raw List
     * because the cache is typed by List.class.
     */
    private Cache<String, List> mAutoCompleteCache;
    /**
     * True from the moment a query moves to current until its success, cached or failure path
     * ends, so only one autocomplete runs at a time.
     */
    private boolean mAutoCompleteRunning;
    private AutoCompleteCallback mCurrentAutoCompleteCallback;
    private String mCurrentAutoComplete;
    /**
     * Single pending slot: a later autoComplete call overwrites an earlier query that has not
     * started, and that earlier callback is never called.
     */
    private AutoCompleteCallback mPendingAutoCompleteCallback;
    private String mPendingAutoComplete;
    private GooglePlaceApiStatusCallback mAutoCompleteStatusCallback;

    /**
     * Keyed by Coordinate.toString() of the queried point, holding the full list gathered over all
     * pages.
     */
    private Cache<String, List> mGeocodeReverseCache;
    private boolean mGeocodeQueryRunning;
    private GeocodeQueryCallback mCurrentGeocodeQueryCallback;
    private Coordinate mCurrentGeocodeQuery;
    /**
     * Collects results across the pages of one query; replaced by a new list each time a query
     * starts.
     */
    private List<GeocodeQueryResult> mGeocodeQueryResults;
    /**
     * Stays empty until the first next-page fetch, which is how geocodeQuerySuccess tells a
     * first-page INVALID_REQUEST (fails at once) from a next-page one (retried).
     */
    private String mGeocodeQueryNextPageToken;
    /**
     * Counts every next-page fetch of the current query, both fresh tokens and retries.
     */
    private int mGeocodeQueryNextPageTried;
    private GeocodeQueryCallback mPendingGeocodeQueryCallback;
    private Coordinate mPendingGeocodeQuery;
    /**
     * Bound on mGeocodeQueryNextPageTried for retries; successful page hops also count toward it.
     */
    private final int MAX_NEXTPAGE_ATTEMP = 15;

    /**
     * Keyed by place id, one result per place.
     */
    private Cache<String, PlaceDetailsResult> mPlaceDetailsCache;
    private boolean mPlaceDetailRunning;
    private PlaceDetailsCallback mCurrentPlaceDetailsCallback;
    private String mCurrentPlaceDetailsId;
    private PlaceDetailsCallback mPendingPlaceDetailsCallback;
    private String mPendingPlaceDetailsId;

    private GooglePlaceAutoCompleteCaller mGooglePlaceAutoCompleteCaller;
    private GooglePlaceAutoCompleteParser mGooglePlaceAutoCompleteParser;
    private GoogleGeocodeReverseCaller mGoogleGeocodeReverseCaller;
    private GoogleGeocodeReverseParser mGoogleGeocodeReverseParser;
    private GooglePlaceDetailsCaller mGooglePlaceDetailsCaller;
    private GooglePlaceDetailsParser mGooglePlaceDetailsParser;


    /**
     * Caches and callers are built here, so each instance gets its own caches but shares the
     * static hourly counter.
     */
    public GooglePlaceModel(String apisKey, String smvKey, Coordinate targetCoordinate, int targetRadius, Language language) {
        mGoogleApisKey = apisKey;
        mSMVKey = smvKey;
        mTargetCoordinate = targetCoordinate;
        mTargetRadius = targetRadius;
        mLanguage = language;

        setupCache();
        setupApi();
    }

    @Override
    public void onSuccess(RequestCaller requestCaller) {
        // Each fetch result goes to the matching parser, whose callback from setupApi then calls
        // the ...Success or ...Failure method; a caller matching no field is ignored.
        if (requestCaller.equals(mGooglePlaceAutoCompleteCaller)) mGooglePlaceAutoCompleteParser.parseLast();
        else if (requestCaller.equals(mGoogleGeocodeReverseCaller)) mGoogleGeocodeReverseParser.parseLast();
        else if (requestCaller.equals(mGooglePlaceDetailsCaller)) mGooglePlaceDetailsParser.parseLast();
    }

    @Override
    public void onFailure(RequestCaller requestCaller, Exception e) {
        // Transport failures skip the parser and go straight to the failure path, which also
        // releases the running flag.
        if (requestCaller.equals(mGooglePlaceAutoCompleteCaller)) autoCompleteFailure(e);
        else if (requestCaller.equals(mGoogleGeocodeReverseCaller)) geocodeQueryFailure(e);
        else if (requestCaller.equals(mGooglePlaceDetailsCaller)) placeDetailsFailure(e);
    }

    /**
     * Only autocomplete reports status; the geocode and details paths have no such hook.
     */
    public void setAutoCompleteStatusCallback(GooglePlaceApiStatusCallback callback) {
        mAutoCompleteStatusCallback = callback;
    }

    /**
     * An empty or null query here replaces any pending query and fires onCompleted, leaving a
     * running query untouched.
     */
    public void autoComplete(String autoComplete, AutoCompleteCallback callback) {
        mPendingAutoComplete = autoComplete;
        mPendingAutoCompleteCallback = callback;
        executeAutoComplete();
    }

    private synchronized void executeAutoComplete() {
        // Reached both on empty input and whenever a finished query finds nothing queued, so
        // onCompleted signals that the queue has drained.
        if (StringUtils.isEmpty(mPendingAutoComplete)) {
            if (mAutoCompleteStatusCallback != null) mAutoCompleteStatusCallback.onCompleted();
            return;
        }

        // While a query runs, the new one waits in the pending slot; the running one's completion
        // calls this method again to pick it up.
        if (mAutoCompleteRunning == false && checkSessionCap()) {
            // onPending fires before the cache check, so a cache hit also reports pending and
            // then, through autoCompleteCached, completed.
            if (mAutoCompleteStatusCallback != null) mAutoCompleteStatusCallback.onPending();
            mAutoCompleteRunning = true;
            mCurrentAutoComplete = mPendingAutoComplete;
            mCurrentAutoCompleteCallback = mPendingAutoCompleteCallback;
            // Clearing pending before the fetch lets a new autoComplete call queue behind this one
            // instead of starting it twice.
            mPendingAutoComplete = null;
            mPendingAutoCompleteCallback = null;

            List<AutoCompleteResult> cache = mAutoCompleteCache.get(mCurrentAutoComplete);
            if (cache == null) {
                // Results are biased to the target point and radius given to the constructor;
                // language is not sent on this path.
                mGooglePlaceAutoCompleteCaller.fetch(
                        mCurrentAutoComplete,
                        mTargetCoordinate.latitude,
                        mTargetCoordinate.longitude,
                        mTargetRadius
                );
            }
            else autoCompleteCached(cache);
        }
    }

    public void geocodeQuery(Coordinate coordinate, GeocodeQueryCallback callback) {
        mPendingGeocodeQuery = coordinate;
        mPendingGeocodeQueryCallback = callback;
        executeGeocodeQuery();
    }

    private synchronized void executeGeocodeQuery() {
        // Unlike autocomplete, a null pending point just returns with no status callback.
        if (mPendingGeocodeQuery != null && mGeocodeQueryRunning == false && checkSessionCap()) {
            mGeocodeQueryRunning = true;
            mCurrentGeocodeQuery = mPendingGeocodeQuery;
            mCurrentGeocodeQueryCallback = mPendingGeocodeQueryCallback;
            mPendingGeocodeQuery = null;
            mPendingGeocodeQueryCallback = null;
            // Reset per query so pages of an earlier query never mix in; the empty token marks
            // that no next page has been fetched yet.
            mGeocodeQueryResults = new ArrayList<>();
            mGeocodeQueryNextPageToken = "";
            mGeocodeQueryNextPageTried = 0;

            // Cached lists hold every page, so a hit delivers the full result in one callback.
            List<GeocodeQueryResult> cache = mGeocodeReverseCache.get(mCurrentGeocodeQuery.toString());
            if (cache == null) {
                mGoogleGeocodeReverseCaller.fetch(
                        mCurrentGeocodeQuery.latitude,
                        mCurrentGeocodeQuery.longitude,
                        mLanguage
                );
            }
            else geocodeQueryCached(cache);
        }
    }

    /**
     * Leaves the running flag set, so a new geocodeQuery waits until paging ends; the session cap
     * is not checked for page fetches.
     */
    private void executeGeocodeQueryNextPage(String nextPageToken) {
        mGeocodeQueryNextPageToken = nextPageToken;
        mGeocodeQueryNextPageTried++;

        // Page fetches send only the token, without coordinates or language.
        mGoogleGeocodeReverseCaller.fetch(mGeocodeQueryNextPageToken);
    }

    public void placeDetails(String placeId, PlaceDetailsCallback callback) {
        mPendingPlaceDetailsId = placeId;
        mPendingPlaceDetailsCallback = callback;
        executePlaceDetails();
    }

    private synchronized void executePlaceDetails() {
        // Null and empty ids are both ignored, leaving any running lookup alone.
        if (StringUtils.isEmpty(mPendingPlaceDetailsId) == false && mPlaceDetailRunning == false && checkSessionCap()) {
            mPlaceDetailRunning = true;
            mCurrentPlaceDetailsId = mPendingPlaceDetailsId;
            mCurrentPlaceDetailsCallback = mPendingPlaceDetailsCallback;
            mPendingPlaceDetailsId = null;
            mPendingPlaceDetailsCallback = null;

            PlaceDetailsResult cache = mPlaceDetailsCache.get(mCurrentPlaceDetailsId);
            if (cache == null) {
                mGooglePlaceDetailsCaller.fetch(mCurrentPlaceDetailsId, mLanguage);
            }
            else placeDetailsCached(cache);
        }
    }

    /**
     * Each cache holds at most the given number of heap entries (500, 25, 500); the manager is
     * local and not kept in a field.
     */
    private void setupCache() {
        CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder().build();
        cacheManager.init();

        mAutoCompleteCache = cacheManager.createCache(
                "AutoCompleteCache",
                CacheConfigurationBuilder.newCacheConfigurationBuilder(
                        String.class,
                        List.class,
                        ResourcePoolsBuilder.heap(500)
                ).build()
        );

        mGeocodeReverseCache = cacheManager.createCache(
                "GeocodeReverseCache",
                CacheConfigurationBuilder.newCacheConfigurationBuilder(
                        String.class,
                        List.class,
                        ResourcePoolsBuilder.heap(25)
                ).build()
        );

        mPlaceDetailsCache = cacheManager.createCache(
                "PlaceDetailsCache",
                CacheConfigurationBuilder.newCacheConfigurationBuilder(
                        String.class,
                        PlaceDetailsResult.class,
                        ResourcePoolsBuilder.heap(500)
                ).build()
        );
    }

    private void setupApi() {
        // One Bundle instance is handed to all three callers and all three parsers.
        Bundle requestExtra = new Bundle();

        mGooglePlaceAutoCompleteCaller = new GooglePlaceAutoCompleteCaller(mGoogleApisKey, mSMVKey, requestExtra);
        mGooglePlaceAutoCompleteCaller.setCallerCallback(this);

        mGoogleGeocodeReverseCaller = new GoogleGeocodeReverseCaller(mGoogleApisKey, mSMVKey, requestExtra);
        mGoogleGeocodeReverseCaller.setCallerCallback(this);

        mGooglePlaceDetailsCaller = new GooglePlaceDetailsCaller(mGoogleApisKey, mSMVKey, requestExtra);
        mGooglePlaceDetailsCaller.setCallerCallback(this);

        mGooglePlaceAutoCompleteParser = new GooglePlaceAutoCompleteParser(requestExtra);
        mGooglePlaceAutoCompleteParser.setCallback(new GooglePlaceAutoCompleteParser.Callback() {
            @Override
            public void onSuccess(GooglePlaceAutoCompleteDTO dto) {
                // The parsed DTO goes to the success path, which still checks the API status
                // itself.
                autoCompleteSuccess(dto.status, dto.results);
            }

            @Override
            public void onFailure(Exception e) {
                autoCompleteFailure(e);
            }
        });

        mGoogleGeocodeReverseParser = new GoogleGeocodeReverseParser(requestExtra);
        mGoogleGeocodeReverseParser.setCallback(new GoogleGeocodeReverseParser.Callback() {
            @Override
            public void onSuccess(GoogleGeocodeReverseDTO dto) {
                geocodeQuerySuccess(dto.status, dto.results, dto.nextPageToken);
            }

            @Override
            public void onFailure(Exception e) {
                geocodeQueryFailure(e);
            }
        });

        mGooglePlaceDetailsParser = new GooglePlaceDetailsParser(requestExtra);
        mGooglePlaceDetailsParser.setCallback(new GooglePlaceDetailsParser.Callback() {
            @Override
            public void onSuccess(GooglePlaceDetailsDTO dto) {
                placeDetailsSuccess(dto.status, dto.result);
            }

            @Override
            public void onFailure(Exception e) {
                placeDetailsFailure(e);
            }
        });
    }

    /**
     * Builds results from the parsed list, notifies the current callback, then caches under the
     * query text; any status outside API_SUCCESS_RESULTS becomes a failure whose exception message
     * is the status.
     */
    private void autoCompleteSuccess(String status, List<GooglePlaceAutoCompleteDTO.Result> results) {
        boolean successfulResponse = false;
        for (String availableStatus : API_SUCCESS_RESULTS) {
            if (availableStatus.equals(status)) successfulResponse = true;
        }

        if (successfulResponse) {
            List<AutoCompleteResult> autoCompleteResultList = new ArrayList<>();

            for (GooglePlaceAutoCompleteDTO.Result result : results) {
                String name;
                String description;

                // Uses the split main and secondary text when present; otherwise the whole
                // description becomes the name and the description is empty.
                if (result.structuredFormatting != null) {
                    name = result.structuredFormatting.mainText;
                    description = result.structuredFormatting.secondaryText;
                }
                else {
                    name = result.description;
                    description = "";
                }

                autoCompleteResultList.add(new AutoCompleteResult(result.placeId, name, description));
            }

            // The callback runs before caching and before the running flag clears, so a new
            // autoComplete made from inside it is only queued.
            if (mCurrentAutoCompleteCallback != null) mCurrentAutoCompleteCallback.onAutoCompleteSuccess(mCurrentAutoComplete, autoCompleteResultList);

            mAutoCompleteCache.put(mCurrentAutoComplete, autoCompleteResultList);
        }
        else {
            autoCompleteFailure(new Exception(status));
            // Returns because autoCompleteFailure already clears the flag and runs the next query;
            // falling through would run executeAutoComplete a second time.
            return;
        }

        mAutoCompleteRunning = false;
        executeAutoComplete();
    }

    private void autoCompleteCached(List<AutoCompleteResult> autoCompleteResultList) {
        if (mCurrentAutoCompleteCallback != null) mCurrentAutoCompleteCallback.onAutoCompleteSuccess(mCurrentAutoComplete, autoCompleteResultList);

        mAutoCompleteRunning = false;
        executeAutoComplete();
    }

    private void autoCompleteFailure(Exception e) {
        if (mCurrentAutoCompleteCallback != null) mCurrentAutoCompleteCallback.onAutoCompleteFailure(mCurrentAutoComplete, e);

        mAutoCompleteRunning = false;
        executeAutoComplete();
    }

    /**
     * Handles each page of a reverse-geocode query. Example: a first page with 20 results and a
     * token calls back with 20 and fetches the next page; a second page with 5 and no token calls
     * back again with the same list, now 25, and caches it.
     */
    private void geocodeQuerySuccess(String status, List<GoogleGeocodeReverseDTO.Result> results, String nextPageToken) {
        boolean successfulResponse = false;
        for (String availableStatus : API_SUCCESS_RESULTS) {
            if (availableStatus.equals(status)) successfulResponse = true;
        }

        boolean invalidRequest = API_INVALID_REQUEST_RESULT.equals(status);

        if (successfulResponse) {
            for (GoogleGeocodeReverseDTO.Result result : results) {
                Coordinate coordinate = new Coordinate(result.geometry.location.lat, result.geometry.location.lng);
                mGeocodeQueryResults.add(new GeocodeQueryResult(result.placeId, result.formattedAddress, coordinate));
            }

            // Called once per page with the same growing list, so listeners see partial results
            // before paging ends.
            if (mCurrentGeocodeQueryCallback != null) mCurrentGeocodeQueryCallback.onGeocodeQuerySuccess(mCurrentGeocodeQuery, mGeocodeQueryResults);

            if (StringUtils.isNotEmpty(nextPageToken)) {
                executeGeocodeQueryNextPage(nextPageToken);
                return;
            }
            else {
                // Caching happens only when the last page arrives, so a paging run that fails
                // midway leaves nothing cached.
                mGeocodeReverseCache.put(mCurrentGeocodeQuery.toString(), mGeocodeQueryResults);
            }
        }
        // An INVALID_REQUEST on a next-page request is retried with the same token, up to MAX_NEXTPAGE_ATTEMP times
        else if (StringUtils.isNotEmpty(mGeocodeQueryNextPageToken) && invalidRequest && mGeocodeQueryNextPageTried < MAX_NEXTPAGE_ATTEMP) {
            // Example: page 2, fetched with the count at 1, returns INVALID_REQUEST, so the same
            // token is sent again with the count at 2. This repeats until the count reaches 15,
            // after which the next INVALID_REQUEST falls to failure.
            executeGeocodeQueryNextPage(mGeocodeQueryNextPageToken);
            return;
        }
        else {
            // Any other status, including INVALID_REQUEST on the first page, ends the query;
            // results already delivered from earlier pages stay with the listener and nothing is
            // cached.
            geocodeQueryFailure(new Exception(status));
            return;
        }

        // Reached only after the last page has been cached.
        mGeocodeQueryRunning = false;
        executeGeocodeQuery();
    }

    /**
     * A cache hit reaches the callback once, with the complete list.
     */
    private void geocodeQueryCached(List<GeocodeQueryResult> cache) {
        if (mCurrentGeocodeQueryCallback != null) mCurrentGeocodeQueryCallback.onGeocodeQuerySuccess(mCurrentGeocodeQuery, cache);

        mGeocodeQueryRunning = false;
        executeGeocodeQuery();
    }

    /**
     * Also reached from onFailure when a page fetch fails in transport midway, which ends paging.
     */
    private void geocodeQueryFailure(Exception e) {
        if (mCurrentGeocodeQueryCallback != null) mCurrentGeocodeQueryCallback.onGeocodeQueryFailure(mCurrentGeocodeQuery, e);

        mGeocodeQueryRunning = false;
        executeGeocodeQuery();
    }

    /**
     * A successful status yields one result built from name, address, vicinity and location,
     * passed to the callback and then cached under the place id.
     */
    private void placeDetailsSuccess(String status, GooglePlaceDetailsDTO.Result result) {
        boolean successfulResponse = false;
        for (String availableStatus : API_SUCCESS_RESULTS) {
            if (availableStatus.equals(status)) successfulResponse = true;
        }

        if (successfulResponse) {
            Coordinate coordinate = new Coordinate(result.geometry.location.lat, result.geometry.location.lng);
            PlaceDetailsResult placeDetailsResult = new PlaceDetailsResult(result.name, result.formattedAddress, result.vicinity, coordinate);

            if (mCurrentPlaceDetailsCallback != null) mCurrentPlaceDetailsCallback.onPlaceDetailsSuccess(mCurrentPlaceDetailsId, placeDetailsResult);

            mPlaceDetailsCache.put(mCurrentPlaceDetailsId, placeDetailsResult);
        }
        else {
            // Returns because placeDetailsFailure already releases the flag and starts the next
            // pending lookup.
            placeDetailsFailure(new Exception(status));
            return;
        }

        mPlaceDetailRunning = false;
        executePlaceDetails();
    }

    private void placeDetailsCached(PlaceDetailsResult result) {
        if (mCurrentPlaceDetailsCallback != null) mCurrentPlaceDetailsCallback.onPlaceDetailsSuccess(mCurrentPlaceDetailsId, result);

        mPlaceDetailRunning = false;
        executePlaceDetails();
    }

    private void placeDetailsFailure(Exception e) {
        if (mCurrentPlaceDetailsCallback != null) mCurrentPlaceDetailsCallback.onPlaceDetailsFailure(mCurrentPlaceDetailsId, e);

        mPlaceDetailRunning = false;
        executePlaceDetails();
    }


    /**
     * onPending fires when an autocomplete starts, cached or not; onCompleted fires when
     * executeAutoComplete finds no non-empty pending query.
     */
    public interface GooglePlaceApiStatusCallback {
        void onPending();
        void onCompleted();
    }

    /**
     * The query argument is the text that was looked up, so a listener can drop replies for text
     * that has since changed.
     */
    public interface AutoCompleteCallback {
        void onAutoCompleteSuccess(String query, List<AutoCompleteResult> autoCompleteResultList);
        void onAutoCompleteFailure(String query, Exception e);
    }

    /**
     * Success may arrive several times for one coordinate, once per page.
     */
    public interface GeocodeQueryCallback {
        void onGeocodeQuerySuccess(Coordinate coordinate, List<GeocodeQueryResult> geocodeQueryResultList);
        void onGeocodeQueryFailure(Coordinate coordinate, Exception e);
    }

    public interface PlaceDetailsCallback {
        void onPlaceDetailsSuccess(String id, PlaceDetailsResult placeDetailsResult);
        void onPlaceDetailsFailure(String id, Exception e);
    }


    /**
     * name and description come from structured formatting when present; otherwise description is
     * empty.
     */
    public static class AutoCompleteResult {
        public final String placeId;
        public final String name;
        public final String description;

        public AutoCompleteResult(String placeId, String name, String description) {
            this.placeId = placeId;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * coordinate is the location of each returned result, not the queried point.
     */
    public static class GeocodeQueryResult {
        public final String placeId;
        public final String formattedAddress;
        public final Coordinate coordinate;

        public GeocodeQueryResult(String placeId, String formattedAddress, Coordinate coordinate) {
            this.placeId = placeId;
            this.formattedAddress = formattedAddress;
            this.coordinate = coordinate;
        }
    }

    /**
     * Built only from successful details responses and reused from cache for repeated ids.
     */
    public static class PlaceDetailsResult {
        public final String name;
        public final String formattedAddress;
        public final String vicinity;
        public final Coordinate coordinate;

        public PlaceDetailsResult(String name, String formattedAddress, String vicinity, Coordinate coordinate) {
            this.name = name;
            this.formattedAddress = formattedAddress;
            this.vicinity = vicinity;
            this.coordinate = coordinate;
        }
    }

}
