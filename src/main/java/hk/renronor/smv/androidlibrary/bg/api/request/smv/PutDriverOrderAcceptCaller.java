/*
 * Sends a driver's acceptance of an order as an authorized PUT. fetch only hands a Caller holding
 * the session id, order id and auto-confirm flag to TokenCenter. The request is built and sent
 * when TokenCenter calls ready with tokens, and it is reported as a failure if TokenCenter calls
 * cancel. The reply is stored in the bundle before successCallback runs, and errors go through
 * SMVExceptionHelper.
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

public class PutDriverOrderAcceptCaller extends RequestCaller {

    public PutDriverOrderAcceptCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * Returns at once. The arguments are kept in a new Caller so they are still there when
     * TokenCenter answers later.
     */
    public void fetch(long driverSessionId, long orderId, boolean autoConfirm) {
        TokenCenter.getTokens(new Caller(driverSessionId, orderId, autoConfirm));
    }

    @Override
    protected boolean addReplace() {
        return true;
    }

    /**
     * Each fetch makes its own Caller, so overlapping requests keep separate values.
     */
    private final class Caller implements TokenCenter.TokenCallback {
        private long mDriverSessionId;
        private long mOrderId;
        private boolean mAutoConfirm;

        public Caller(long driverSessionId, long orderId, boolean autoConfirm) {
            this.mDriverSessionId = driverSessionId;
            this.mOrderId = orderId;
            this.mAutoConfirm = autoConfirm;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {
            try {
                final String ENDPOINT = ServerConfiguration.getEndpoint(
                        ServerConfiguration.getServerConfigDTO().common.driverOrderAccept);
                // The long ids become decimal text and the flag becomes true or false; for
                // example, orderId 42 with autoConfirm true gives OrderId=42 and AutoConfirm=true.
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {
                    {
                        add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
                        add(new BasicNameValuePair("OrderId", String.valueOf(mOrderId)));
                        add(new BasicNameValuePair("AutoConfirm", String.valueOf(mAutoConfirm)));
                    }
                };
                LogUtil.v(TAG, ENDPOINT);

                HttpRequestAuthorized httpRequest = null;

                httpRequest = new HttpRequestAuthorized(
                        new HttpRequest.Listener() {
                            @Override
                            public void onSuccess(ResponseNetworkEntity response) {
                                // The reply text is stored before successCallback so listeners
                                // find it in the bundle.
                                addResponseToBundle(response.getString());
                                successCallback();
                            }

                            @Override
                            public void onException(final ResponseNetworkEntity responseNetworkEntity) {
                                // The handlers run as a chain. Caller.this gives the expired-token
                                // step this request's callback, and errors that no earlier step
                                // matches end in failureCallback.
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
                // Both timeout arguments are 5; their units are defined by HttpRequest.setTimeout.
                httpRequest.setTimeout(5, 5);
                httpRequest.put(ENDPOINT, nameValuePairs);

            } catch (Exception e) {
                // Any exception while reading the configuration or building and starting the
                // request becomes a failure instead of escaping ready.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // Without tokens the PUT is never sent, and the caller gets an
            // OperationCanceledException.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }


    @Override
    public String getTag() {
        return "API_SMV_PUTDRIVERORDERACCEPT";
    }
}
