/*
 * Sends an HTTP PUT whose only form field is a driver session id to the configured driverCode
 * endpoint, authorized with a bearer access token. fetch wraps the id in an inner Caller and asks
 * TokenCenter for tokens. Caller.ready then builds and sends the request, while Caller.cancel
 * reports a cancelled token lookup as a failure. A successful response string is saved with
 * addResponseToBundle before successCallback. Error responses go through token refresh,
 * authorization-failure and session-not-found handlers, and what is left reaches failureCallback.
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

public class PutDriverCodeCaller extends RequestCaller {

    public PutDriverCodeCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * No request is sent here. The id waits in the Caller until TokenCenter supplies tokens or
     * cancels.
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
        return "API_SMV_PUTDRIVERCODE";
    }

    private final class Caller implements TokenCenter.TokenCallback {

        private long mDriverSessionId;

        public Caller(long driverSessionId) {
            mDriverSessionId = driverSessionId;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {

            try {

                final String endpoint = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverCode);

                // The id is written as a decimal string, so a driverSessionId of 1001 is sent as
                // the value "1001".
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {{
                    add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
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
                        // refreshExpiredToken receives this Caller, which still holds the session
                        // id. Authorization failures go to DefaultAuthorizationFailAction, a
                        // missing session to DefaultInvalidSessionAction, and anything else to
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
                httpRequest.put(endpoint, nameValuePairs);

            } catch (Exception e) {
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // A cancel from the token lookup becomes an OperationCanceledException passed to the
            // outer failureCallback, and no request is sent.
            PutDriverCodeCaller.this.failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }


}
