/*
 * Asks the Google Distance Matrix web service for the travel distance and time between one origin
 * and one destination. The public fetch formats the coordinates and language as query parameters.
 * The private fetch sends the GET and stores the JSON body, replacing earlier ones, before calling
 * the success or failure callbacks.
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

public class GoogleDistanceMatrixCaller extends RequestCaller {

    @Override
    public String getTag() {
        return "API_GOOGLE_DISTANCEMATRIX";
    }

    public GoogleDistanceMatrixCaller(Bundle bundle) {
        super(bundle);
    }

    public void fetch(final double originLatitude,
                         final double originLongitude,
                         final double destinationLatitude,
                         final double destinationLongitude,
                         final Language language) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
            // Coordinates use Locale.US and %f, so latitude 22.28 prints as "22.280000" with a dot
            // on every device.
            add(new BasicNameValuePair("origins", String.format(Locale.US, "%f,%f", originLatitude, originLongitude)));
            add(new BasicNameValuePair("destinations", String.format(Locale.US, "%f,%f", destinationLatitude, destinationLongitude)));
            // Language.CHT gives zh-TW; any other value, null included, gives en.
            add(new BasicNameValuePair("language", Language.CHT.equals(language) ? "zh-TW" : "en"));
        }};

        fetch(nameValuePairs);
    }

    /**
     * Failures while building the URL or starting the request are reported through
     * failureCallback, like failures the HttpRequest listener reports.
     */
    private void fetch(List<NameValuePair> nameValuePairs) {
        try {
            String url = UrlUtil.argumentsToUrl("https://maps.googleapis.com/maps/api/distancematrix/json", nameValuePairs);
            LogUtil.v(TAG, url);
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

            httpRequest.get(url);
        } catch (Exception e) {
            failureCallback(e);
        }
    }

    private static final String LANGUAGE_CHT = "zh-TW";
    private static final String LANGUAGE_ENG = "en";

    /**
     * Returns true, so only the newest matrix response is kept under this caller's tag.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }
}
