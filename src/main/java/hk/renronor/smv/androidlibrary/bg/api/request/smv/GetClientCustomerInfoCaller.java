/*
 * Fetches customer info for a client session with an authorized GET. fetch passes a Caller holding
 * the session id to TokenCenter.getTokens. When ready receives an access token, it builds the
 * query url, attaches the bearer token and sends the request. The listener stores the response
 * body and signals success, or routes the error response through the SMVExceptionHelper chain,
 * which ends in failureCallback. A token cancel or a setup exception also ends in failureCallback.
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

public class GetClientCustomerInfoCaller extends RequestCaller {

    //constructor
    public GetClientCustomerInfoCaller(Bundle params) {
        super(params);
    }

    //**************************************************
    //PUBLIC
    //**************************************************
    public void fetch(long clientSessionId) {
        // Only the callback is registered here; the network call happens later in Caller.ready.
        TokenCenter.getTokens(new Caller(clientSessionId));
    }

    //**************************************************
    //OVERRIDE
    //**************************************************
    @Override
    protected boolean addReplace() {
        // This is a constant answer to the RequestCaller addReplace hook, so every instance
        // returns true whatever the session id.
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_GETCLIENTCUSTOMERINFO";
    }


    //**************************************************
    //PRIVATE CLASS
    //**************************************************
    private final class Caller implements TokenCenter.TokenCallback {

        /**
         * The session id is kept on the callback until TokenCenter delivers tokens.
         */
        private long mClientSessionId;

        //constructor
        public Caller(long clientSessionId) {
            mClientSessionId = clientSessionId;
        }



        @Override
        public void ready(final String accessToken, String refreshToken) {
            try {
                // UrlUtil.argumentsToUrl merges the configured endpoint with the argument list, so
                // the GET carries its parameters in the url itself.
                String url = UrlUtil.argumentsToUrl(
                        ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.clientCustomerInfo),
                        new ArrayList<NameValuePair>() {
                            {
                                // The long is turned into text, for example 57 becomes "57". The
                                // pair is added from an anonymous ArrayList's instance
                                // initialiser.
                                add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
                            }
                        }
                );

                // The logged url already includes the ClientSessionId parameter.
                LogUtil.v(TAG, url);

                HttpRequest.Listener listener = new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity response) {
                        // The body goes into the bundle first, so it is present when
                        // successCallback fires.
                        addResponseToBundle(response.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity response) {
                        // The handlers are chained in this order. refreshExpiredToken receives
                        // this Caller, which still holds the session id. Only the last callback
                        // reports through failureCallback.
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

                // The token must be attached before get, since get issues the request.
                httpRequest.addBearerToken(accessToken);

                httpRequest.get(url);
            } catch (Exception ex) {
                // Any exception thrown while building the url or starting the request is reported
                // as a failure and is not rethrown to TokenCenter.
                failureCallback(ex);
            }
        }

        @Override
        public void cancel() {
            // TokenCenter cancelled, so the request is never issued and an
            // OperationCanceledException is reported instead.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

}
