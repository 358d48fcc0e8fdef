/*
 * Cancels a client order by sending an HTTP PUT with the client session id, order id and reason to
 * the configured clientOrderCancel endpoint under a bearer access token. fetch hands these to an
 * inner Caller and asks TokenCenter for tokens. Caller.ready builds and sends the request, and
 * Caller.cancel reports a cancelled token lookup as a failure. Success stores the response string
 * through addResponseToBundle, then calls successCallback. Errors pass through token refresh,
 * authorization-failure and session-not-found handlers, with the rest going to failureCallback.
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

public class PutClientOrderCancelCaller extends RequestCaller {

    public PutClientOrderCancelCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * The reason is sent as given, null included. The two ids travel as decimal strings, so an
     * orderId of 42 becomes "42".
     */
    public void fetch(final long clientSessionId, final long orderId, final String reason) {
        TokenCenter.getTokens(new Caller(clientSessionId, orderId, reason));
    }


    @Override
    protected boolean addReplace() {
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_PUTCLIENTORDERCANCEL";
    }

    /**
     * Holds the three arguments between the token request and ready. As a non-static inner class
     * it reaches the outer caller's callbacks.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private long mClientSessionId;
        private long mOrderId;
        private String mReason;

        public Caller(long clientSessionId, long orderId, String reason) {
            mClientSessionId = clientSessionId;
            mOrderId = orderId;
            mReason = reason;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {

            try {

                final String endpoint = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.clientOrderCancel);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
                    add(new BasicNameValuePair("OrderId", String.valueOf(mOrderId)));
                    add(new BasicNameValuePair("Reason", mReason));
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
                        // refreshExpiredToken receives this Caller, which still holds the ids and
                        // reason. Authorization failures go to DefaultAuthorizationFailAction and
                        // a missing session to DefaultInvalidSessionAction, leaving the rest for
                        // failureCallback.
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
                // Sent with put rather than post. The bearer token must already have been added on
                // the line above.
                httpRequest.put(endpoint, nameValuePairs);

            } catch (Exception e) {
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            PutClientOrderCancelCaller.this.failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }


}
