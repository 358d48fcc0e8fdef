/*
 * Sends an authorised DELETE for one driver session and order to the configured
 * driver-order-accept endpoint. fetch only asks TokenCenter for tokens, and the work happens in
 * the inner Caller. Its ready builds a form body of DriverSessionId and OrderId, attaches the
 * access token as a bearer token and sends the request, while cancel reports an
 * OperationCanceledException. On success the response text is stored in the bundle before
 * successCallback. On error the response passes through an SMVExceptionHelper chain whose last
 * stage forwards exceptions to failureCallback.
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

public class DeleteDriverOrderAcceptCaller extends RequestCaller {

    public DeleteDriverOrderAcceptCaller(final Bundle bundle) {
        super(bundle);
    }

    /**
     * Returns at once; the DELETE is sent only when TokenCenter calls ready on the Caller, and
     * nothing is sent if it calls cancel instead.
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
        return "API_SMV_DELETEDRIVERORDERACCEPT";
    }

    /**
     * Carries the ids from fetch to the token callback, because ready receives only the tokens.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private long mDriverSessionId;
        private long mOrderId;

        public Caller(final long driverSessionId, final long orderId) {
            mDriverSessionId = driverSessionId;
            mOrderId = orderId;
        }

        @Override
        public void ready(final String accessToken, final String refreshToken) {
            try {
                final String url = ServerConfiguration.getEndpoint(ServerConfiguration
                        .getServerConfigDTO().common.driverOrderAccept);
                final ArrayList<NameValuePair> body = new ArrayList<NameValuePair>() {
                    {
                        // Ids are sent as decimal strings with no range check; for example, 1024
                        // becomes "1024" and a negative id keeps its minus sign.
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
                                // refreshExpiredToken receives this same Caller, which holds both
                                // ids. Authorization failures and missing sessions get the default
                                // actions, and handleOthers passes any other exception to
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

                // The bearer token has to be added before delete is called, or the request goes
                // out without it.
                request.addBearerToken(accessToken);
                request.delete(url, body);
            } catch (Exception e) {
                // Catching here means ready never throws back into TokenCenter; a bad endpoint or
                // request error becomes a failure callback instead.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // A cancelled token lookup is turned into a failure, so the caller hears back instead
            // of waiting with no result.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }

    }

}
