/*
 * Uploads driver validation data by POSTing a driver session id and up to three photo strings to
 * the configured driverValidation endpoint under a bearer access token. fetch hands the arguments
 * to an inner Caller and requests tokens from TokenCenter. Caller.ready builds the form pairs and
 * sends the request once tokens are supplied, and Caller.cancel reports a cancelled token lookup
 * as a failure. Successful responses are stored via addResponseToBundle before successCallback.
 * Errors go through token refresh, authorization-failure and session-not-found handlers before the
 * rest reach failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.accounts.OperationCanceledException;
import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.action.DefaultAuthorizationFailAction;
import hk.renronor.smv.androidlibrary.bg.action.DefaultInvalidSessionAction;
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

public class PostDriverValidationCaller extends RequestCaller {

    public PostDriverValidationCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * Any photo argument may be null to leave that field out of the request. The session id is
     * always sent.
     */
    public void fetch(final long driverSessionId,
                      final String HKIDPhoto,
                      final String BodyPhoto,
                      final String LicensePhoto) {

        TokenCenter.getTokens(new Caller(driverSessionId, HKIDPhoto, BodyPhoto, LicensePhoto));
    }


    @Override
    protected boolean addReplace() {
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_POSTDRIVERVALIDATION";
    }

    /**
     * Inner, non-static class that keeps the request arguments between the token lookup and the
     * send. It also reaches the outer caller's bundle and callbacks.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private long mDriverSessionId;
        private String mHKIDPhoto;
        private String mBodyPhoto;
        private String mLicensePhoto;

        public Caller(long driverSessionId,
                      String hKIDPhoto,
                      String bodyPhoto,
                      String licensePhoto) {
            mDriverSessionId = driverSessionId;
            mHKIDPhoto = hKIDPhoto;
            mBodyPhoto = bodyPhoto;
            mLicensePhoto = licensePhoto;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {

            try {

                final String endpoint = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverValidation);

                // DriverSessionId always goes first, followed by whichever photos are present, in
                // HKID, body, license order.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
                }};

                // Only null is skipped, so an empty string is still sent as an empty field. For
                // example, with only a license photo the list ends up as DriverSessionId then
                // LicensePhoto.
                if (mHKIDPhoto != null) {
                    nameValuePairs.add(new BasicNameValuePair("HKIDPhoto", mHKIDPhoto));
                }
                if (mBodyPhoto != null) {
                    nameValuePairs.add(new BasicNameValuePair("BodyPhoto", mBodyPhoto));
                }
                if (mLicensePhoto != null) {
                    nameValuePairs.add(new BasicNameValuePair("LicensePhoto", mLicensePhoto));
                }

                LogUtil.v(TAG, endpoint);
                HttpRequestAuthorized httpRequest = new HttpRequestAuthorized(new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity resp) {
                        addResponseToBundle(resp.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity resp) {
                        // Besides the refresh and authorization steps, this chain sends a
                        // session-not-found error to DefaultInvalidSessionAction. Errors none of
                        // the earlier handlers take end in failureCallback. refreshExpiredToken
                        // receives this Caller, which still holds the session id and photos.
                        SMVExceptionHelper.read(resp)
                                .refreshExpiredToken(Caller.this)
                                .handleAuthorizationFail(new DefaultAuthorizationFailAction())
                                .handleSessionNotFound(new DefaultInvalidSessionAction())
                                .handleOthers(new SMVExceptionHelper.Callback() {
                                    @Override
                                    public void run(Exception e) {
                                        failureCallback(e);
                                    }
                                });
                    }
                }, true);
                httpRequest.addBearerToken(accessToken);
                httpRequest.post(endpoint, nameValuePairs);

            } catch (Exception e) {
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            PostDriverValidationCaller.this.failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }


}
