/*
 * Fetches tracking data for one order in a client session using an authorized GET. fetch builds a
 * Caller with the session id and the order id and passes it to TokenCenter.getTokens. ready later
 * turns both into query parameters, adds the bearer token and sends the request. The listener
 * fills the bundle and signals success, or hands the error to the SMVExceptionHelper chain;
 * cancels and setup errors go to failureCallback.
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
import hk.renronor.smv.androidlibrary.bg.utils.UrlUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetClientOrderTrackingCaller extends RequestCaller {

    //constructor
    public GetClientOrderTrackingCaller(Bundle params) {
        super(params);
    }

    //**************************************************
    //PUBLIC
    //**************************************************
    public void fetch(long clientSessionId, long orderId) {
        // Both ids are captured now, but the request waits for TokenCenter to call ready.
        TokenCenter.getTokens(new Caller(clientSessionId, orderId));
    }

    //**************************************************
    //OVERRIDE
    //**************************************************

    @Override
    protected boolean addReplace() {
        // A fixed true answer to the RequestCaller addReplace hook, for every order and session.
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_GETCLIENTORDERTRACKING";
    }


    //**************************************************
    //PRIVATE CLASS
    //**************************************************
    private final class Caller implements TokenCenter.TokenCallback {

        /**
         * Read only by ready, when the query is assembled.
         */
        private long mClientSessionId;
        /**
         * A single order id; unlike the order-list call, nothing is joined here.
         */
        private long mOrderId;

        //constructor
        public Caller(long clientSessionId, long orderId) {
            mClientSessionId = clientSessionId;
            mOrderId = orderId;
        }


        @Override
        public void ready(final String accessToken, String refreshToken) {
            try {
                // Endpoint and arguments are combined through UrlUtil.argumentsToUrl at send time,
                // from the configured clientOrderTracking path.
                String url = UrlUtil.argumentsToUrl(
                        ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.clientOrderTracking),
                        new ArrayList<NameValuePair>() {
                            {
                                // Each long is turned into text with String.valueOf, for example
                                // session 10 becomes "10".
                                add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
                                // A single OrderId parameter is sent; order 42 is sent as
                                // OrderId=42.
                                add(new BasicNameValuePair("OrderId", String.valueOf(mOrderId)));
                            }
                        }
                );

                // The logged url includes both query parameters.
                LogUtil.v(TAG, url);

                HttpRequest.Listener listener = new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity response) {
                        // Saving the body before successCallback ensures it is available to
                        // whoever handles success.
                        addResponseToBundle(response.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity response) {
                        // This Caller, holding both ids, is given to refreshExpiredToken. The
                        // authorization-failure and session-not-found cases use the default
                        // actions, and handleOthers forwards remaining errors to failureCallback.
                        SMVExceptionHelper.read(response).
                                refreshExpiredToken(Caller.this).
                                handleAuthorizationFail(new DefaultAuthorizationFailAction()).
                                handleSessionNotFound(new DefaultInvalidSessionAction()).
                                handleOthers(new SMVExceptionHelper.Callback() {
                                    @Override
                                    public void run(Exception e) {
                                        failureCallback(e);
                                    }
                                });
                    }
                };
                HttpRequestAuthorized httpRequest = new HttpRequestAuthorized(listener,true);

                // Attached before get, because get dispatches the request.
                httpRequest.addBearerToken(accessToken);

                httpRequest.get(url);
            } catch (Exception ex) {
                // Any exception while building or sending becomes a failure callback rather than
                // propagating.
                failureCallback(ex);
            }
        }

        @Override
        public void cancel() {
            // If TokenCenter cancels, the order is never queried and an OperationCanceledException
            // is reported.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

}
