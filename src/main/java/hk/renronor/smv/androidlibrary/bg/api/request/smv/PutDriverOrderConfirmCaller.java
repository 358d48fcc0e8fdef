/*
 * Confirms an order for a driver session with an authorized PUT. fetch passes the session and
 * order ids to TokenCenter inside a Caller. ready sends the request with both timeout values set
 * to 5 once tokens arrive, and cancel reports a failure without sending. The reply is put into the
 * bundle before successCallback runs, and errors are routed through SMVExceptionHelper.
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

public class PutDriverOrderConfirmCaller extends RequestCaller {

    public PutDriverOrderConfirmCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * The sessionId parameter is stored and sent as the DriverSessionId field; nothing is sent
     * until TokenCenter calls back.
     */
    public void fetch(long sessionId, long orderId) {
        TokenCenter.getTokens(new Caller(sessionId, orderId));
    }

    /**
     * Returns true for the base class's addReplace check on every call.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }

    /**
     * Keeps the two ids for the token step, with a new instance created for each fetch.
     */
    private final class Caller implements TokenCenter.TokenCallback {
        private long mDriverSessionId;
        private long mOrderId;

        public Caller(long driverSessionId, long orderId) {
            this.mDriverSessionId = driverSessionId;
            this.mOrderId = orderId;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {
            try {
                final String ENDPOINT = ServerConfiguration.getEndpoint(
                        ServerConfiguration.getServerConfigDTO().common.driverOrderConfirm);
                // Both ids are sent as decimal text; for example, sessionId 7 and orderId 42 give
                // DriverSessionId=7 and OrderId=42.
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {
                    {
                        add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
                        add(new BasicNameValuePair("OrderId", String.valueOf(mOrderId)));
                    }
                };
                LogUtil.v(TAG, ENDPOINT);

                HttpRequestAuthorized httpRequest = null;

                httpRequest = new HttpRequestAuthorized(
                        new HttpRequest.Listener() {
                            @Override
                            public void onSuccess(ResponseNetworkEntity response) {
                                // The reply is stored first so the bundle already has it when
                                // successCallback runs.
                                addResponseToBundle(response.getString());
                                successCallback();
                            }

                            @Override
                            public void onException(final ResponseNetworkEntity responseNetworkEntity) {
                                // Caller.this lets the expired-token step use this request's
                                // callback, and errors that no earlier step matches fall through
                                // to failureCallback.
                                SMVExceptionHelper.read(responseNetworkEntity)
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


                httpRequest.addBearerToken(accessToken);
                // Both timeout arguments are 5; their units are set by HttpRequest.setTimeout.
                httpRequest.setTimeout(5, 5);
                httpRequest.put(ENDPOINT, nameValuePairs);

            } catch (Exception e) {
                // Exceptions from the configuration lookup or the request setup become failures
                // instead of escaping ready.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // TokenCenter supplied no tokens, so an OperationCanceledException is reported and no
            // request is made.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }


    /**
     * A fixed tag that names this request type.
     */
    @Override
    public String getTag() {
        return "API_SMV_PUTDRIVERORDERCONFIRM";
    }
}
