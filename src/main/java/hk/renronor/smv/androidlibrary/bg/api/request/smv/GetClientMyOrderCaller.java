/*
 * Loads the order list behind a client session with an authorized GET. fetch gives
 * TokenCenter.getTokens a Caller that remembers the session id. Its ready method forms the query
 * url, sets the bearer token and issues the call, with a listener that either saves the body and
 * signals success or passes the error to the SMVExceptionHelper chain. Cancellation and setup
 * exceptions are reported through failureCallback.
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

public class GetClientMyOrderCaller extends RequestCaller {

    //constructor
    public GetClientMyOrderCaller(Bundle params) {
        super(params);
    }

    //**************************************************
    //PUBLIC
    //**************************************************
    public void fetch(long clientSessionId) {
        // The request is deferred: it is only built once TokenCenter calls back into the Caller.
        TokenCenter.getTokens(new Caller(clientSessionId));
    }

    //**************************************************
    //OVERRIDE
    //**************************************************

    @Override
    protected boolean addReplace() {
        // Hard-coded true for RequestCaller's addReplace hook; no field influences it.
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_GETCLIENTMYORDER";
    }


    //**************************************************
    //PRIVATE CLASS
    //**************************************************
    private final class Caller implements TokenCenter.TokenCallback {

        /**
         * This is the only request input, and it is fixed when the Caller is constructed.
         */
        private long mClientSessionId;

        //constructor
        public Caller(long clientSessionId) {
            mClientSessionId = clientSessionId;
        }

        @Override
        public void ready(final String accessToken, String refreshToken) {
            try {
                // The url is assembled when tokens arrive, by adding the argument list to the
                // configured clientMyOrder endpoint.
                String url = UrlUtil.argumentsToUrl(
                        ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.clientMyOrder),
                        new ArrayList<NameValuePair>() {
                            {
                                // For example, session 300 produces ClientSessionId=300. The pair
                                // comes from the anonymous list's initialiser block.
                                add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
                            }
                        }
                );

                // The url is logged after the query is appended, so the log shows the id sent.
                LogUtil.v(TAG, url);

                HttpRequest.Listener listener = new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity response) {
                        // The response body is saved before success is announced, which keeps the
                        // bundle populated by the time callers react.
                        addResponseToBundle(response.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity response) {
                        // This Caller is passed on so a token refresh can call back into it with
                        // the same session id. The default actions cover authorization failure and
                        // a missing session, and the handleOthers callback forwards anything else
                        // to failureCallback.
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

                // The header goes on before get, because get sends the request.
                httpRequest.addBearerToken(accessToken);

                httpRequest.get(url);

            } catch (Exception ex) {
                // An exception anywhere in building or sending the request becomes a failure
                // callback.
                failureCallback(ex);
            }
        }

        @Override
        public void cancel() {
            // Nothing is requested after a token-center cancel; the failure is reported as an
            // OperationCanceledException.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

}
