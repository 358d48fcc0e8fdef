/*
 * Registers a mobile device by POSTing its device type, app identifier and unique device id to the
 * configured mobileDevice endpoint with a bearer access token. fetch stores the three values in an
 * inner Caller and requests tokens from TokenCenter. Caller.ready builds and sends the request,
 * and Caller.cancel turns a cancelled token lookup into a failure. The response string is added to
 * the bundle before successCallback. Errors pass through token refresh and authorization-failure
 * handlers, and the remaining ones reach failureCallback.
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

public class PostMobileDeviceCaller extends RequestCaller {

    public PostMobileDeviceCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * The three values are passed on unchecked, and nothing is sent until TokenCenter supplies
     * tokens or cancels.
     */
    public void fetch(final String DeviceType, final String AppIdentifier, final String UniqueDeviceId) {
        TokenCenter.getTokens(new Caller(DeviceType, AppIdentifier, UniqueDeviceId));
    }


    @Override
    protected boolean addReplace() {
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_POSTMOBILEDEVICE";
    }

    /**
     * Non-static inner class, so its callbacks report through the outer caller's bundle and
     * success or failure methods.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private String mDeviceType;
        private String mAppIdentifier;
        private String mUniqueDeviceId;

        /**
         * Constructor parameters are stored unchanged in the matching fields, so null values are
         * kept as well.
         */
        public Caller(String deviceType, String appIdentifier, String uniqueDeviceId) {
            this.mDeviceType = deviceType;
            this.mAppIdentifier = appIdentifier;
            this.mUniqueDeviceId = uniqueDeviceId;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {

            try {

                final String endpoint = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.mobileDevice);

                // All three pairs are always added, whether or not the stored value is null. There
                // is no per-field check as in requests with optional fields.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    add(new BasicNameValuePair("DeviceType", mDeviceType));
                    add(new BasicNameValuePair("AppIdentifier", mAppIdentifier));
                    add(new BasicNameValuePair("UniqueDeviceId", mUniqueDeviceId));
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
                        // This chain has no session-not-found step. An expired token goes to
                        // refreshExpiredToken with this Caller, which still holds the three
                        // values. Authorization failures go to DefaultAuthorizationFailAction, and
                        // the rest go to failureCallback.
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
                // The bearer token is set before post, so the authorized request carries it when
                // it is sent.
                httpRequest.addBearerToken(accessToken);
                httpRequest.post(endpoint, nameValuePairs);

            } catch (Exception e) {
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // Reports the cancelled token lookup through the outer class's failureCallback. No
            // request is built.
            PostMobileDeviceCaller.this.failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }


}
