/*
 * Fetches details for one place id, in English or Traditional Chinese, from either the Google
 * Places Details web service or the app server's maps endpoint. A flag read from the server
 * configuration at construction decides which. fetch first creates the request and its listener,
 * then picks the URL and adds an X-API-KEY header on the server route. It appends place_id,
 * language and, only on the Google route, the Google key, then issues a GET. The response text
 * goes into the bundle before successCallback, and any failure reaches failureCallback.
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GooglePlaceDetailsCaller extends RequestCaller {

    private static final String LANGUAGE_ENG = "en";
    private static final String LANGUAGE_CHT = "zh-TW";

    private String mGoogleApiKey;
    private String mSMVApiKey;
    private boolean mUseSMVApi;

    public GooglePlaceDetailsCaller(final String googleApiKey, final String smvApiKey,
            final Bundle bundle) {
        super(bundle);
        mGoogleApiKey = googleApiKey;
        mSMVApiKey = smvApiKey;
        // Captured once, so later configuration changes are not seen by this instance; it controls
        // both the endpoint and whether the key goes in the query.
        mUseSMVApi = ServerConfiguration.getServerConfigDTO().maps.enable;
    }

    /**
     * placeId is not checked, so whatever is passed goes into the query, and any resulting error
     * comes back through the listener or the catch block.
     */
    public void fetch(final String placeId, final Language language) {
        try {
            final HttpRequest request = new HttpRequest(new HttpRequest.Listener() {
                @Override
                public void onSuccess(final ResponseNetworkEntity response) {
                    addResponseToBundle(response.getString());
                    successCallback();
                }

                @Override
                public void onException(final ResponseNetworkEntity response) {
                    failureCallback(response.getException());
                }
            }, true);

            final String url;

            if (mUseSMVApi) {
                url = ServerConfiguration.getMapsEndpoint(ServerConfiguration
                        .getServerConfigDTO().maps.placeDetail);
                request.addHeader(new BasicNameValuePair("X-API-KEY", mSMVApiKey));
            } else {
                url = "https://maps.googleapis.com/maps/api/place/details/json";
            }

            final List<NameValuePair> arguments = new ArrayList<NameValuePair>() {
                {
                    add(new BasicNameValuePair("place_id", placeId));
                    // Only Language.CHT maps to "zh-TW"; any other value, null included, sends
                    // "en", because equals is called on the constant.
                    add(new BasicNameValuePair("language", Language.CHT.equals(language) ? LANGUAGE_CHT
                            : LANGUAGE_ENG));
                }
            };

            if (!mUseSMVApi) {
                arguments.add(new BasicNameValuePair("key", mGoogleApiKey));
            }

            final String newUrl = UrlUtil.argumentsToUrl(url, arguments);
            // the full URL may carry the API key, so only the endpoint is logged
            LogUtil.v(TAG, url);
            request.get(newUrl);
        } catch (Exception e) {
            failureCallback(e);
        }
    }

    @Override
    protected boolean addReplace() {
        return true;
    }

    @Override
    public String getTag() {
        return "API_GOOGLE_PLACE_DETAILS";
    }

}
