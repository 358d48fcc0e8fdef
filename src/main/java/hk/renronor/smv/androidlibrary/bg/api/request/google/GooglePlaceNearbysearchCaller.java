/*
 * Runs Google Places Nearby Search requests directly against Google, with the caller supplying the
 * key on every call. One overload starts a search from a keyword, language, centre and radius. The
 * other fetches a further page using a token returned by an earlier search. Both only assemble
 * query arguments and hand them to the private fetch, which builds the URL, logs the bare endpoint
 * and issues a GET. The response text is stored in the bundle before successCallback runs, and any
 * failure goes to failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.google;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.Language;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.bg.utils.UrlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GooglePlaceNearbysearchCaller extends RequestCaller {

    private static final String LANGUAGE_ENG = "en";
    private static final String LANGUAGE_CHT = "zh-TW";

    public GooglePlaceNearbysearchCaller(final Bundle bundle) {
        super(bundle);
    }

    /**
     * Follow-up page request: only the token and key are sent, so the keyword, language and
     * location of the first search are not repeated here.
     */
    public void fetch(final String nextPageToken, final String apiKey) {
        List<NameValuePair> arguments;

        arguments = new ArrayList<NameValuePair>() {
            {
                add(new BasicNameValuePair("pagetoken", nextPageToken));
                add(new BasicNameValuePair("key", apiKey));
            }
        };

        fetch(arguments);
    }

    public void fetch(final String searchKeyword, final Language language, final double latitude,
            final double longitude, final int radius, final String apiKey) {
        List<NameValuePair> arguments = new ArrayList<NameValuePair>() {
            {
                add(new BasicNameValuePair("keyword", searchKeyword));
                // Only Language.CHT gives "zh-TW"; any other value, null included, gives "en",
                // since equals is called on the constant.
                add(new BasicNameValuePair("language", Language.CHT.equals(language) ? LANGUAGE_CHT
                        : LANGUAGE_ENG));
                // Locale.US keeps a dot as the decimal separator; for example, 22.3 and 114.17
                // become "22.300000,114.170000".
                add(new BasicNameValuePair("location", String.format(Locale.US, "%f,%f",
                        latitude, longitude)));
                add(new BasicNameValuePair("radius", String.valueOf(radius)));
                add(new BasicNameValuePair("key", apiKey));
            }
        };

        fetch(arguments);
    }

    /**
     * Unlike the other place callers, this class has no server route: the Google endpoint is fixed
     * and the key always travels in the query. Any exception raised while building or sending the
     * request is passed to failureCallback.
     */
    private void fetch(final List<NameValuePair> arguments) {
        try {
            final String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json";
            final String newUrl = UrlUtil.argumentsToUrl(url, arguments);
            // the full URL carries the API key, so only the endpoint is logged
            LogUtil.v(TAG, url);
            HttpRequest request = new HttpRequest(new HttpRequest.Listener() {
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
        return "API_GOOGLE_PLACE_NEARBYSEARCH";
    }

}
