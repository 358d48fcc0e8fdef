/*
 * Sends an authorised DELETE for one driver session and order to the configured
 * driver-order-cancel endpoint. fetch just requests tokens from TokenCenter and passes an inner
 * Caller that holds the ids. When tokens arrive, ready builds a form body with DriverSessionId and
 * OrderId, sets the bearer token and sends the request. A cancelled token lookup is reported as an
 * OperationCanceledException. A success stores the response text in the bundle and then calls
 * successCallback, and errors run through an SMVExceptionHelper chain that ends in
 * failureCallback.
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteDriverOrderCancelCaller extends RequestCaller {

    public DeleteDriverOrderCancelCaller(final Bundle bundle) {
        super(bundle);
    }

    /**
     * Non-blocking: the request is sent later, from the Caller's ready, and is never sent if
     * TokenCenter calls cancel.
     */
    public void fetch(final long driverSessionId, final long orderId) {
        TokenCenter.getTokens(new Caller(driverSessionId, orderId));
    }

    @Override
    protected boolean addReplace() {
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_DELETEDRIVERORDERCANCEL";
    }

    /**
     * Keeps the ids across the asynchronous token lookup, since the callback methods receive only
     * tokens.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private long mDriverSessionId;
        private long mOrderId;

        public Caller(final long driverSessionId, final long orderId) {
            this.mDriverSessionId = driverSessionId;
            this.mOrderId = orderId;
        }

        @Override
        public void ready(final String accessToken, final String refreshToken) {
            try {
                final String url = ServerConfiguration.getEndpoint(ServerConfiguration
                        .getServerConfigDTO().common.driverOrderCancel);
                final ArrayList<NameValuePair> body = new ArrayList<NameValuePair>() {
                    {
                        // Both ids go out as plain decimal strings with no validation, for example
                        // session 7 and order 1024 become "7" and "1024".
                        add(new BasicNameValuePair("DriverSessionId", String
                                .valueOf(mDriverSessionId)));
                        add(new BasicNameValuePair("OrderId", String.valueOf(mOrderId)));
                    }
                };

                LogUtil.v(TAG, url);
                final HttpRequestAuthorized request = new HttpRequestAuthorized(
                        new HttpRequest.Listener() {
                            @Override
                            public void onSuccess(final ResponseNetworkEntity response) {
                                addResponseToBundle(response.getString());
                                successCallback();
                            }

                            @Override
                            public void onException(final ResponseNetworkEntity response) {
                                // refreshExpiredToken is handed this Caller, which still carries
                                // both ids. Authorization failure and session-not-found use the
                                // default actions, and handleOthers routes any other exception to
                                // failureCallback.
                                SMVExceptionHelper.read(response).refreshExpiredToken(Caller.this)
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

                // The access token is attached before delete is called, so the request is sent
                // with the bearer token in place.
                request.addBearerToken(accessToken);
                request.delete(url, body);
            } catch (Exception e) {
                // Any exception from reading the endpoint or sending the request ends here as a
                // failure callback, so ready does not throw into TokenCenter.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // Turns a cancelled token lookup into a failure, so the caller still gets a result.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }

    }

}
