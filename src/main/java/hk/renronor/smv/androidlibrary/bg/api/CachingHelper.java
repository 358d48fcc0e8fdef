/*
 * Keeps one process-wide cache of ETag and response body per request, keyed by the URL built from
 * the URI and arguments and held in a single Bundle. cache() stores both values, and getTag() and
 * getResponse() each read one back. The Bundle can be saved into and restored from instance state,
 * so the cache survives activity recreation.
 */
package hk.renronor.smv.androidlibrary.bg.api;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.utils.UrlUtil;

import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

/**
 * For general caching solution.
 */

public class CachingHelper {

    private static final String TAG_INSTANCE_STATE = "cachinghelper:bundle";

    private static CachingHelper sInstance;

    public static synchronized CachingHelper getInstance() {
        // The instance is created lazily under the class lock, so concurrent first calls share a
        // single instance.
        if ((sInstance == null)) {
            sInstance = new CachingHelper();
        }
        return sInstance;
    }

    private Bundle mBundle;

    private CachingHelper() {
        mBundle = new Bundle();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle(TAG_INSTANCE_STATE, mBundle);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        Bundle restored = savedInstanceState.getBundle(TAG_INSTANCE_STATE);
        // If the saved state lacks the bundle, the current cache is kept.
        if (restored != null) {
            mBundle = restored;
        }
    }

    public void cache(String uri, List<NameValuePair> arguments,
                      String tag, String json) {
        // Caching again under the same key overwrites both the earlier tag and the earlier
        // response.
        String cacheKey = UrlUtil.argumentsToUrl(uri, arguments);
        mBundle.putString(String.format(Locale.getDefault(), "%s-etag", cacheKey), tag);
        mBundle.putString(String.format(Locale.getDefault(), "%s-response", cacheKey), json);
    }

    public String getTag(String uri, List<NameValuePair> arguments) {
        String cacheKey = UrlUtil.argumentsToUrl(uri, arguments);
        return mBundle.getString(String.format(Locale.getDefault(), "%s-etag", cacheKey));
    }

    public String getResponse(String uri, List<NameValuePair> arguments) {
        String cacheKey = UrlUtil.argumentsToUrl(uri, arguments);
        return mBundle.getString(String.format(Locale.getDefault(), "%s-response", cacheKey));
    }
}
