/*
 * Sends an order activity, given as a type string and a time value, to the driverOrderActivity
 * endpoint as an authorized PUT. fetch stores the arguments in a Caller and passes it to
 * TokenCenter. ready builds and sends the request, while cancel reports a failure without sending.
 * On success the reply text is put in the bundle before successCallback runs, and
 * SMVExceptionHelper sorts failures into token refresh, authorization, missing-session and other
 * handling.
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

public class PutDriverOrderActivityCaller extends RequestCaller {

    public PutDriverOrderActivityCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * Nothing is sent here; the request waits until TokenCenter delivers tokens to the Caller.
     */
    public void fetch(long driverSessionId, long orderId, String type, long dateTime) {
        TokenCenter.getTokens(new Caller(driverSessionId, orderId, type, dateTime));
    }

    /**
     * Returns true for the base class's addReplace check on every call.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }

    /**
     * Holds one request's arguments for the token step, with a new instance made for each fetch.
     */
    private final class Caller implements TokenCenter.TokenCallback {
        private long mDriverSessionId;
        private long mOrderId;
        private String mType;
        private long mDateTime;

        public Caller(long driverSessionId, long orderId, String type, long dateTime) {
            this.mDriverSessionId = driverSessionId;
            this.mOrderId = orderId;
            this.mType = type;
            this.mDateTime = dateTime;
        }

        @Override
        public void ready(String accessToken, String refreshToken) {
            try {
                final String ENDPOINT = ServerConfiguration.getEndpoint(
                        ServerConfiguration.getServerConfigDTO().common.driverOrderActivity);
                // Type is sent as given, while the ids and DateTime are turned into decimal text;
                // for example, dateTime 1500 becomes DateTime=1500.
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>() {
                    {
                        add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
                        add(new BasicNameValuePair("OrderId", String.valueOf(mOrderId)));
                        add(new BasicNameValuePair("Type", mType));
                        add(new BasicNameValuePair("DateTime", String.valueOf(mDateTime)));
                    }
                };
                LogUtil.v(TAG, ENDPOINT);

                HttpRequestAuthorized httpRequest = null;

                httpRequest = new HttpRequestAuthorized(
                        new HttpRequest.Listener() {
                            @Override
                            public void onSuccess(ResponseNetworkEntity response) {
                                // Storing the reply first means the bundle holds it when
                                // successCallback runs.
                                addResponseToBundle(response.getString());
                                successCallback();
                            }

                            @Override
                            public void onException(final ResponseNetworkEntity responseNetworkEntity) {
                                // Caller.this goes to the expired-token step so it has this
                                // request's callback, and errors that none of the earlier steps
                                // match end in failureCallback.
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
                // No setTimeout call is made before this PUT, so the request keeps whatever
                // timeouts HttpRequestAuthorized starts with.
                httpRequest.put(ENDPOINT, nameValuePairs);

            } catch (Exception e) {
                // Exceptions from the configuration lookup, or from building or starting the
                // request, are reported as failures instead of being thrown out of ready.
                failureCallback(e);
            }
        }

        @Override
        public void cancel() {
            // TokenCenter gave no tokens, so the request is dropped and an
            // OperationCanceledException is reported.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }


    /**
     * A constant tag that names this request type.
     */
    @Override
    public String getTag() {
        return "API_SMV_PUTDRIVERORDERACTIVITY";
    }
}
