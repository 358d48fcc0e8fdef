/*
 * Requests place suggestions for a typed keyword, either directly from the Google Places
 * Autocomplete web service or from a maps endpoint on the app server. The choice depends on a flag
 * read from the server configuration at construction. Each public fetch overload builds the query
 * arguments, adding the Google key only on the direct route, and passes them to the private fetch.
 * That method picks the endpoint, adds an X-API-KEY header on the server route and issues a GET.
 * The response text is stored in the bundle before successCallback runs, and failures go to
 * failureCallback.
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

public class GooglePlaceAutoCompleteCaller extends RequestCaller {

    /**
     * Language tags sent to the service: only Language.CHT selects the Traditional Chinese tag,
     * and any other value selects English.
     */
    private static final String LANGUAGE_ENG = "en";
    private static final String LANGUAGE_CHT = "zh-TW";

    private String mGoogleApiKey;
    private String mSMVApiKey;
    private boolean mUseSMVApi;

    public GooglePlaceAutoCompleteCaller(final String googleApiKey, final String smvApiKey,
            final Bundle bundle) {
        super(bundle);
        mGoogleApiKey = googleApiKey;
        mSMVApiKey = smvApiKey;
        // The flag is read once here, so a configuration change after construction does not affect
        // this instance. The same flag decides both whether the query carries the Google key and
        // which endpoint is used, which keeps the two in step.
        mUseSMVApi = ServerConfiguration.getServerConfigDTO().maps.enable;
    }

    /**
     * Keyword-only search with no location bias or language; the keyword is not checked, so an
     * empty or null value is sent as given.
     */
    public void fetch(final String searchKeyword) {
        final List<NameValuePair> arguments = new ArrayList<NameValuePair>() {
            {
                add(new BasicNameValuePair("input", searchKeyword));
            }
        };

        if (!mUseSMVApi) {
            arguments.add(new BasicNameValuePair("key", mGoogleApiKey));
        }

        fetch(arguments);
    }

    public void fetch(final String searchKeyword, final double latitude, final double longitude,
            final int radius) {
        final List<NameValuePair> arguments = new ArrayList<NameValuePair>() {
            {
                add(new BasicNameValuePair("input", searchKeyword));
                // Locale.US keeps the decimal separator a dot whatever the device locale; %f
                // prints six decimals, so 22.3 and 114.17 become "22.300000,114.170000".
                add(new BasicNameValuePair("location", String.format(Locale.US, "%f,%f",
                        latitude, longitude)));
                add(new BasicNameValuePair("radius", String.valueOf(radius)));
                // strictbounds asks for results only inside the circle set by location and radius,
                // not merely biased towards it.
                add(new BasicNameValuePair("strictbounds", "true"));
            }
        };

        if (!mUseSMVApi) {
            arguments.add(new BasicNameValuePair("key", mGoogleApiKey));
        }

        fetch(arguments);
    }

    public void fetch(final String searchKeyword, final Language language, final double latitude,
            final double longitude, final int radius) {
        final List<NameValuePair> arguments = new ArrayList<NameValuePair>() {
            {
                add(new BasicNameValuePair("input", searchKeyword));
                // Calling equals on the constant does not dereference language, so a null language
                // yields "en" instead of throwing.
                add(new BasicNameValuePair("language", Language.CHT.equals(language) ? LANGUAGE_CHT
                        : LANGUAGE_ENG));
                add(new BasicNameValuePair("location", String.format(Locale.US, "%f,%f",
                        latitude, longitude)));
                add(new BasicNameValuePair("radius", String.valueOf(radius)));
                add(new BasicNameValuePair("strictbounds", "true"));
            }
        };

        if (!mUseSMVApi) {
            arguments.add(new BasicNameValuePair("key", mGoogleApiKey));
        }

        fetch(arguments);
    }

    /**
     * Exceptions from building the request, the URL or the GET are caught and reported through
     * failureCallback rather than thrown back to the caller of fetch.
     */
    private void fetch(final List<NameValuePair> arguments) {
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
                        .getServerConfigDTO().maps.autoComplete);
                // On the server route the key travels as this header, and the query arguments
                // carry no Google key.
                request.addHeader(new BasicNameValuePair("X-API-KEY", mSMVApiKey));
            } else {
                url = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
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
        return "API_GOOGLE_PLACE_AUTOCOMPLETE";
    }

}
