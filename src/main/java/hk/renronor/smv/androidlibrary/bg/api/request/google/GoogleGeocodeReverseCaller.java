/*
 * Looks up addresses for a coordinate, or for a next-page token, through one of two backends.
 * Which one is used is read from the server configuration when the caller is constructed. The
 * Google backend gets the Google key as a query parameter. The configured maps endpoint gets the
 * other key in an X-API-KEY header instead. Results replace earlier ones in the bundle and are
 * reported through RequestCaller's callbacks.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.google;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.bg.utils.UrlUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoogleGeocodeReverseCaller extends RequestCaller {

    private String mGoogleApiKey;
    private String mSMVApiKey;
    private boolean mUseSMVApi;

    @Override
    public String getTag() {
        return "API_GOOGLE_GEOCODE_REVERSE";
    }

    public GoogleGeocodeReverseCaller(String googleApiKey, String smvApiKey, Bundle bundle) {
        super(bundle);
        mGoogleApiKey = googleApiKey;
        mSMVApiKey = smvApiKey;
        // The backend choice is fixed at construction; a configuration change later affects only
        // callers created afterwards.
        mUseSMVApi = ServerConfiguration.getServerConfigDTO().maps.enable;
    }
    
    /**
     * Sends only the page token, plus the key on the Google path, with no coordinates or language.
     */
    public void fetch(final String nextPageToken) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
            add(new BasicNameValuePair("pagetoken", nextPageToken));
        }};

        if (!mUseSMVApi)
            nameValuePairs.add(new BasicNameValuePair("key", mGoogleApiKey));

        fetch(nameValuePairs);
    }

    /**
     * On the Google path this sends latlng "22.300000,114.200000" for 22.3, 114.2, the language,
     * and key; on the configured path, the key is left out of the query.
     */
    public void fetch(final double latitude, final double longitude, final Language language) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(){{
            add(new BasicNameValuePair("latlng", String.format(Locale.US, "%f,%f", latitude, longitude)));
            add(new BasicNameValuePair("language", Language.CHT.equals(language) ? "zh-TW" : "en"));
        }};

        if (!mUseSMVApi)
            nameValuePairs.add(new BasicNameValuePair("key", mGoogleApiKey));

        fetch(nameValuePairs);
    }

    private void fetch(List<NameValuePair> nameValuePairs) {
        try {
            // The listener is built before the URL is chosen, so an exception while looking up the
            // configured endpoint is still reported through the catch block.
            HttpRequest httpRequest = new HttpRequest(new HttpRequest.Listener() {

                @Override
                public void onSuccess(ResponseNetworkEntity entity) {
                    addResponseToBundle(entity.getString());

                    successCallback();
                }

                @Override
                public void onException(ResponseNetworkEntity entity) {
                    failureCallback(entity.getException());
                }
            }, true);

            String url;
            // The configured path reads the geocode endpoint from the server configuration and
            // sends the key as a header rather than as a query parameter.
            if (mUseSMVApi) {
                url = ServerConfiguration.getMapsEndpoint(ServerConfiguration.getServerConfigDTO().maps.geocode);
                httpRequest.addHeader(new BasicNameValuePair("X-API-KEY", mSMVApiKey));
            } else {
                url = "https://maps.googleapis.com/maps/api/geocode/json";
            }
            url = UrlUtil.argumentsToUrl(url, nameValuePairs);
            LogUtil.v(TAG, url);
            httpRequest.get(url);
        } catch (Exception e) {
            failureCallback(e);
        }
    }

    private static final String LANGUAGE_CHT = "zh-TW";
    private static final String LANGUAGE_ENG = "en";

    /**
     * Returns true, so each lookup, including a next-page fetch, replaces the stored response
     * rather than adding to it.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }
}
