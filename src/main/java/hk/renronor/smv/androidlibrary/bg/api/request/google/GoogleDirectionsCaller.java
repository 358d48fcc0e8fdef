/*
 * Asks the Google Directions web service for a route through an ordered list of coordinates. The
 * public fetch turns the points and language into query parameters. The private fetch builds the
 * URL, sends the GET, and stores the JSON body, replacing any earlier one, before reporting
 * through RequestCaller's callbacks.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.google;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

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

public class GoogleDirectionsCaller extends RequestCaller {

    @Override
    public String getTag() {
        return "API_GOOGLE_DIRECTIONS";
    }

    public GoogleDirectionsCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * The first point becomes origin, the last becomes destination, and those between are joined
     * with "|" as waypoints. For A, B, C, D that gives origin=A, waypoints=B|C, destination=D; a
     * single point sets only origin, and an empty list sets neither.
     */
    public void fetch(List<LatLng> latLngs, final Language language) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(){{
            // Only Language.CHT maps to zh-TW; every other value, including null, gives en.
            add(new BasicNameValuePair("language", Language.CHT.equals(language) ? "zh-TW" : "en"));
        }};

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < latLngs.size(); i++) {
            LatLng latLng = latLngs.get(i);
            if (i == 0) {  // 起點
                // Locale.US keeps the decimal point a dot whatever the device locale; %f prints
                // six decimals, so 22.3, 114.2 becomes "22.300000,114.200000".
                nameValuePairs.add(new BasicNameValuePair("origin", String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude)));
            } else if (i == latLngs.size() - 1) {  // 終點
                nameValuePairs.add(new BasicNameValuePair("destination", String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude)));
            } else {  // 中間
                if (sb.length() != 0) {
                    sb.append("|");
                }
                sb.append(String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude));
            }
        }

        if (sb.length() != 0) {
            nameValuePairs.add(new BasicNameValuePair("waypoints", sb.toString()));
        }

        fetch(nameValuePairs);
    }

    /**
     * Exceptions from building or sending the request go to failureCallback, so a caller in a
     * sequence is still told the request returned.
     */
    private void fetch(List<NameValuePair> nameValuePairs) {
        try {
            String url = UrlUtil.argumentsToUrl("https://maps.googleapis.com/maps/api/directions/json", nameValuePairs);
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

    @Override
    protected boolean addReplace() {
        return true;
    }
}
