/*
 * Creates a client session by POSTing a single MobileDeviceId to the clientSession endpoint. fetch
 * only stores the id in a Caller and passes it to TokenCenter.getTokens. ready then builds the
 * one-pair form, sets the access token as a bearer token and posts it. The response text goes to
 * addResponseToBundle before successCallback. Server errors go through SMVExceptionHelper for an
 * expired token and an authorization failure, and anything else, including a cancel from
 * TokenCenter, reaches failureCallback.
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

public class PostClientSessionCaller extends RequestCaller {

    public PostClientSessionCaller(Bundle bundle) {
        super(bundle);
    }

    public void fetch(final long mobileDeviceId) {
        // The qualified name refers to this class's private inner Caller; nothing is sent until
        // its ready method runs.
        TokenCenter.getTokens(new PostClientSessionCaller.Caller(mobileDeviceId));
    }

    /**
     * Returns true for every device id.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }

    /**
     * Keeps the device id between fetch and ready, and is handed to refreshExpiredToken on an
     * expired-token error.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private long mMobileDeviceId;

        public Caller(final long mobileDeviceId) {
            this.mMobileDeviceId = mobileDeviceId;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {
            try {
                String targetUrl = ServerConfiguration.getEndpoint(
                        ServerConfiguration.getServerConfigDTO().common.clientSession);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    // The id is sent as decimal text, e.g. 1024 becomes "1024". A zero id is sent
                    // as "0" with no check.
                    add(new BasicNameValuePair("MobileDeviceId", String.valueOf(mMobileDeviceId)));
                }};

                LogUtil.v(TAG, targetUrl);

                HttpRequestAuthorized httpRequest = new HttpRequestAuthorized(new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity entity) {
                        addResponseToBundle(entity.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity entity) {
                        // Expired-token and authorization-failure errors get their own handlers;
                        // every other error reaches failureCallback through the final step.
                        SMVExceptionHelper.read(entity)
                                .refreshExpiredToken(Caller.this)
                                .handleAuthorizationFail(new DefaultAuthorizationFailAction())
                                .handleOthers(new SMVExceptionHelper.Callback() {
                                    @Override
                                    public void run(Exception exception) {
                                        failureCallback(exception);
                                    }
                                });
                    }
                }, true);
                // The token must be added before post for the request to carry it.
                httpRequest.addBearerToken(accessToken);
                httpRequest.post(targetUrl, nameValuePairs);
            } catch (Exception e) {
                // Any exception from the endpoint lookup or from starting the post is reported
                // here instead of escaping into TokenCenter.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // A cancel from TokenCenter becomes an OperationCanceledException on the failure path.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

    @Override
    public String getTag() {
        return "API_SMV_POSTCLIENTSESSION";
    }
}
