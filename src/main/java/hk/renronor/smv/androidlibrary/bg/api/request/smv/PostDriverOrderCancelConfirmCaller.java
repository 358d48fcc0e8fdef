/*
 * Confirms a driver-side order cancellation by POSTing DriverSessionId and OrderId to the
 * driverOrderCancelConfirm endpoint. fetch stores both ids in a Caller and asks TokenCenter for
 * tokens. ready builds the two-pair form, attaches the access token as a bearer token and posts
 * it. On success the body goes to addResponseToBundle and then successCallback. Errors pass
 * through SMVExceptionHelper's expired-token, authorization-failure and session-not-found handlers
 * before the rest reach failureCallback.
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

public class PostDriverOrderCancelConfirmCaller extends RequestCaller {

    public PostDriverOrderCancelConfirmCaller(Bundle bundle) {
        super(bundle);
    }

    public void fetch(final long driverSessionId, final long orderId) {
        // No request is made here; ready sends it after TokenCenter supplies tokens.
        TokenCenter.getTokens(new Caller(driverSessionId, orderId));
    }

    /**
     * Returns true no matter which order is confirmed.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }

    /**
     * Carries the two ids from fetch to ready, and is passed back to refreshExpiredToken when the
     * server reports an expired token.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private long mDriverSessionId;
        private long mOrderId;

        public Caller(final long driverSessionId, final long orderId) {
            this.mDriverSessionId = driverSessionId;
            this.mOrderId = orderId;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {
            try {
                String targetUrl = ServerConfiguration.getEndpoint(
                        ServerConfiguration.getServerConfigDTO().common.driverOrderCancelConfirm);

                // The session id goes first and the order id second, each as decimal text, e.g. 7
                // becomes "7". Neither is checked for zero.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
                    add(new BasicNameValuePair("OrderId", String.valueOf(mOrderId)));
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
                        // Handler order: expired token, authorization failure, session not found,
                        // then failureCallback for whatever remains.
                        SMVExceptionHelper.read(entity)
                                .refreshExpiredToken(Caller.this)
                                .handleAuthorizationFail(new DefaultAuthorizationFailAction())
                                .handleSessionNotFound(new DefaultInvalidSessionAction())
                                .handleOthers(new SMVExceptionHelper.Callback() {
                                    @Override
                                    public void run(Exception exception) {
                                        failureCallback(exception);
                                    }
                                });
                    }
                }, true);
                // Attaching the bearer token before post puts it on the outgoing request.
                httpRequest.addBearerToken(accessToken);
                httpRequest.post(targetUrl, nameValuePairs);
            } catch (Exception e) {
                // Setup errors, such as a failing endpoint lookup, are sent to failureCallback.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // A cancel from TokenCenter is turned into an OperationCanceledException failure.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

    @Override
    public String getTag() {
        return "API_SMV_POSTDRIVERORDERCANCELCONFIRM";
    }
}
