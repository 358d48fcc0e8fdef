/*
 * Confirms the cancellation of a client order by POSTing ClientSessionId, OrderId and FindAnother
 * to the clientOrderCancelConfirm endpoint. fetch wraps the three values in a Caller and requests
 * tokens from TokenCenter. ready then builds the form pairs, adds the access token as a bearer
 * token and posts them. The response body is stored with addResponseToBundle before
 * successCallback. Server errors pass through SMVExceptionHelper, which here also sends a
 * session-not-found error to DefaultInvalidSessionAction.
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

public class PostClientOrderCancelConfirmCaller extends RequestCaller {

    public PostClientOrderCancelConfirmCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * findAnother is sent as the text "true" or "false".
     */
    public void fetch(final long clientSessionId, final long orderId, final boolean findAnother) {
        // Only stores the arguments; the POST happens in Caller.ready once TokenCenter supplies
        // tokens.
        TokenCenter.getTokens(new Caller(clientSessionId, orderId, findAnother));
    }

    /**
     * Returns true regardless of the ids being confirmed.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }

    /**
     * Holds one confirmation's values until TokenCenter calls ready or cancel. It is also handed
     * to refreshExpiredToken on an expired-token error.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private long mClientSessionId;
        private long mOrderId;
        private boolean mFindAnother;

        public Caller(final long clientSessionId, final long orderId, final boolean findAnother) {
            this.mClientSessionId = clientSessionId;
            this.mOrderId = orderId;
            this.mFindAnother = findAnother;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {
            try {
                String targetUrl = ServerConfiguration.getEndpoint(
                        ServerConfiguration.getServerConfigDTO().common.clientOrderCancelConfirm);

                // Pairs are added in a fixed order, and ids are sent as decimal text, e.g. orderId
                // 42 becomes "42". A zero or negative id is sent as it is, with no check.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
                    add(new BasicNameValuePair("OrderId", String.valueOf(mOrderId)));
                    add(new BasicNameValuePair("FindAnother", String.valueOf(mFindAnother)));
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
                        // Handlers act on the parsed error in this order: expired token,
                        // authorization failure, session not found, then failureCallback for
                        // anything left over.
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
                // The bearer token is attached before post so that the sent request carries it.
                httpRequest.addBearerToken(accessToken);
                httpRequest.post(targetUrl, nameValuePairs);
            } catch (Exception e) {
                // Configuration or request-building errors go to failureCallback instead of
                // propagating out of ready.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // A cancellation from the token step becomes a failure callback carrying an
            // OperationCanceledException.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

    @Override
    public String getTag() {
        return "API_SMV_POSTCLIENTORDERCANCELCONFIRM";
    }
}
