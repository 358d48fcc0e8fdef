/*
 * Opens a driver session by POSTing a vehicle id and a mobile device id to the configured
 * driverSession endpoint with a bearer access token. fetch only asks TokenCenter for tokens,
 * handing it an inner Caller that keeps the two ids. The request itself is built and sent in
 * Caller.ready once tokens are supplied, and Caller.cancel turns a cancelled token lookup into a
 * failure. On success the response string goes into the bundle and successCallback runs. Error
 * responses pass through a chain of SMVExceptionHelper handlers, and the rest reach
 * failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.accounts.OperationCanceledException;
import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.action.DefaultAuthorizationFailAction;
import hk.renronor.smv.androidlibrary.bg.api.SMVExceptionHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.custom.HttpRequestAuthorized;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostDriverSessionCaller extends RequestCaller {

    public PostDriverSessionCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * Nothing is sent here. The arguments are parked in a Caller so that ready can build the
     * request after the token lookup.
     */
    public void fetch(final int vehicleId, final long mobileDeviceId) {
        TokenCenter.getTokens(new Caller(vehicleId, mobileDeviceId));
    }


    @Override
    protected boolean addReplace() {
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_POSTDRIVERSESSION";
    }

    /**
     * This is a non-static inner class, so ready and cancel can call the outer caller's
     * addResponseToBundle, successCallback and failureCallback. The two fields keep the ids
     * between the token request and the send.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private int mVehicleId;
        private long mMobileDeviceId;

        public Caller(int vehicleId, long mobileDeviceId) {
            mVehicleId = vehicleId;
            mMobileDeviceId = mobileDeviceId;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {

            try {

                final String endpoint = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverSession);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    add(new BasicNameValuePair("VehicleId", String.valueOf(mVehicleId)));
                    add(new BasicNameValuePair("MobileDeviceId", String.valueOf(mMobileDeviceId)));
                }};

                LogUtil.v(TAG, endpoint);
                HttpRequestAuthorized httpRequest = new HttpRequestAuthorized(new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity resp) {
                        addResponseToBundle(resp.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity resp) {
                        // Handlers are chained in this order. An expired token goes to
                        // refreshExpiredToken with this same Caller, which still holds both ids.
                        // Authorization failures go to DefaultAuthorizationFailAction, and
                        // remaining errors reach failureCallback.
                        SMVExceptionHelper.read(resp)
                                .refreshExpiredToken(Caller.this)
                                .handleAuthorizationFail(new DefaultAuthorizationFailAction())
                                .handleOthers(new SMVExceptionHelper.Callback() {
                                    @Override
                                    public void run(Exception e) {
                                        failureCallback(e);
                                    }
                                });
                    }
                }, true);
                // The access token is attached before post, since the post call is what sends the
                // request.
                httpRequest.addBearerToken(accessToken);
                httpRequest.post(endpoint, nameValuePairs);

            } catch (Exception e) {
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // No request is built on this path. The outer caller learns of the cancel as an
            // OperationCanceledException through failureCallback.
            PostDriverSessionCaller.this.failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }


}
