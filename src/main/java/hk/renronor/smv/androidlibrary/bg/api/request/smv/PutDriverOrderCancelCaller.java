/*
 * Sends a cancel for an order as an authorized PUT carrying the session id, the order id, a reason
 * and, optionally, a restart flag. Either fetch overload stores its arguments in a Caller and
 * hands it to TokenCenter. ready sends the request once tokens arrive, and cancel reports a
 * failure instead. The reply text goes into the bundle before successCallback runs, and errors are
 * sorted by SMVExceptionHelper.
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

public class PutDriverOrderCancelCaller extends RequestCaller {

    public PutDriverOrderCancelCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * Without restart the Caller keeps a null flag, so no Restart field is sent at all.
     */
    public void fetch(long driverSessionId, long orderId, String reason) {
        TokenCenter.getTokens(new Caller(driverSessionId, orderId, reason));
    }

    /**
     * Sends Restart explicitly, as true or false.
     */
    public void fetch(long driverSessionId, long orderId, String reason, boolean restart) {
        TokenCenter.getTokens(new Caller(driverSessionId, orderId, reason, restart));
    }

    @Override
    protected boolean addReplace() {
        return true;
    }

    private final class Caller implements TokenCenter.TokenCallback {
        private long mDriverSessionId;
        private long mOrderId;
        private String mReason;
        /**
         * Boxed so that null can mean not given, which is distinct from false.
         */
        private Boolean mRestart;
        public Caller(long driverSessionId, long orderId, String reason) {
            this.mDriverSessionId = driverSessionId;
            this.mOrderId = orderId;
            this.mReason = reason;
            this.mRestart = null;
        }

        public Caller(long driverSessionId, long orderId, String reason, boolean restart) {
            this.mDriverSessionId = driverSessionId;
            this.mOrderId = orderId;
            this.mReason = reason;
            this.mRestart = restart;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {
            try {
                final String ENDPOINT = ServerConfiguration.getEndpoint(
                        ServerConfiguration.getServerConfigDTO().common.driverOrderCancel);
                // The three fixed fields are always present. The ids become decimal text and the
                // reason is sent as given.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {
                    {
                        add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
                        add(new BasicNameValuePair("OrderId", String.valueOf(mOrderId)));
                        add(new BasicNameValuePair("Reason", mReason));
                    }
                };

                // For example, fetch(7, 42, reason) sends three fields, while fetch(7, 42, reason,
                // false) adds Restart=false as a fourth.
                if (mRestart != null){
                    nameValuePairs.add(new BasicNameValuePair("Restart", String.valueOf(mRestart)));
                }

                LogUtil.v(TAG, ENDPOINT);

                HttpRequestAuthorized httpRequest = null;

                httpRequest = new HttpRequestAuthorized(
                        new HttpRequest.Listener() {
                            @Override
                            public void onSuccess(ResponseNetworkEntity response) {
                                // The reply text is stored before successCallback so listeners can
                                // read it from the bundle.
                                addResponseToBundle(response.getString());
                                successCallback();
                            }

                            @Override
                            public void onException(final ResponseNetworkEntity responseNetworkEntity) {
                                // Caller.this gives the expired-token step this request's
                                // callback, and errors that no earlier handler matches go to
                                // failureCallback.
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
                // No timeout is set before this PUT, so the timeouts of HttpRequestAuthorized
                // apply.
                httpRequest.put(ENDPOINT, nameValuePairs);

            } catch (Exception e) {
                // Exceptions raised while preparing or starting the request are reported as
                // failures instead of leaving ready.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // Without tokens nothing is sent, and the caller receives an
            // OperationCanceledException.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }


    /**
     * A fixed tag that names this request type.
     */
    @Override
    public String getTag() {
        return "API_SMV_PUTDRIVERORDERCANCEL";
    }
}
