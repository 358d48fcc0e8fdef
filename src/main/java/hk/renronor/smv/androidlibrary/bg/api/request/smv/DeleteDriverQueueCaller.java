/*
 * Sends an authorised DELETE for one driver session to the configured driver-queue endpoint. fetch
 * hands an inner Caller holding the session id to TokenCenter. When tokens are ready, the Caller
 * builds a one-field form body, DriverSessionId, sets the access token as a bearer token and sends
 * the request. If the token lookup is cancelled, it reports an OperationCanceledException. On
 * success the response text is stored in the bundle before successCallback, and errors run through
 * an SMVExceptionHelper chain whose final stage calls failureCallback.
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

public class DeleteDriverQueueCaller extends RequestCaller {

    public DeleteDriverQueueCaller(final Bundle bundle) {
        super(bundle);
    }

    /**
     * Returns immediately; nothing is sent until TokenCenter calls ready, and nothing at all if it
     * calls cancel.
     */
    public void fetch(final long driverSessionId) {
        TokenCenter.getTokens(new Caller(driverSessionId));
    }

    @Override
    protected boolean addReplace() {
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_DELETEDRIVERQUEUE";
    }

    /**
     * Holds the session id until the token callback fires, because ready is given only the tokens.
     */
    private final class Caller implements TokenCenter.TokenCallback {

        private long mDriverSessionId;

        public Caller(final long driverSessionId) {
            this.mDriverSessionId = driverSessionId;
        }

        @Override
        public void ready(final String accessToken, final String refreshToken) {
            try {
                final String url = ServerConfiguration.getEndpoint(ServerConfiguration
                        .getServerConfigDTO().common.driverQueue);
                final ArrayList<NameValuePair> body = new ArrayList<NameValuePair>() {
                    {
                        // The id is sent as a decimal string with no range check, for example 42
                        // becomes "42".
                        add(new BasicNameValuePair("DriverSessionId", String
                                .valueOf(mDriverSessionId)));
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
                                // refreshExpiredToken receives this Caller together with its
                                // session id. Authorization failure and session-not-found get the
                                // default actions, and any other exception goes to failureCallback
                                // through handleOthers.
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

                // Setting the bearer token must come before delete is called, which sends the
                // request.
                request.addBearerToken(accessToken);
                request.delete(url, body);
            } catch (Exception e) {
                // Exceptions from building or sending the request become a failure callback rather
                // than propagating into TokenCenter.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }

    }

}
