/*
 * Retrieves client information for a client session through an authorized GET. fetch only
 * registers a Caller with TokenCenter.getTokens. The Caller's ready method builds the url, adds
 * the bearer token and sends the request, while cancel turns a token-center cancel into a failure.
 * The response body is pushed into the bundle before success is signalled, and error responses
 * pass through the SMVExceptionHelper handler chain.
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

public class GetClientInformationCaller extends RequestCaller {

    //constructor
    public GetClientInformationCaller(Bundle params) {
        super(params);
    }

    //**************************************************
    //PUBLIC
    //**************************************************
    public void fetch(long clientSessionId) {
        // A fresh Caller per fetch keeps each session id tied to its own token callback.
        TokenCenter.getTokens(new Caller(clientSessionId));
    }

    //**************************************************
    //OVERRIDE
    //**************************************************

    @Override
    protected boolean addReplace() {
        // Returns a fixed true for the base class's addReplace hook, independent of any request
        // data.
        return true;
    }

    @Override
    public String getTag() {
        return "API_SMV_GETCLIENTINFORMATION";
    }


    //**************************************************
    //PRIVATE CLASS
    //**************************************************
    private final class Caller implements TokenCenter.TokenCallback {

        /**
         * The session id supplied to fetch is read when ready builds the url.
         */
        private long mClientSessionId;

        //constructor
        public Caller(long clientSessionId) {
            mClientSessionId = clientSessionId;
        }



        @Override
        public void ready(final String accessToken, String refreshToken) {
            try {

                // The query url is built at send time from the configured clientInformation
                // endpoint plus the argument list, through UrlUtil.argumentsToUrl.
                String url = UrlUtil.argumentsToUrl(
                        ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.clientInformation),
                        new ArrayList<NameValuePair>() {
                            {
                                // A single ClientSessionId pair, added inside an anonymous list
                                // initialiser; an id of 8 is sent as "8".
                                add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
                            }
                        }
                );

                // Logs the complete url, with its query argument.
                LogUtil.v(TAG, url);

                HttpRequest.Listener listener = new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity response) {
                        // Storing the body before successCallback means listeners see the result
                        // as soon as they are told.
                        addResponseToBundle(response.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity response) {
                        // Error handling runs in chain order: expired-token refresh with this
                        // Caller, then the authorization-failure and session-not-found default
                        // actions, then handleOthers, whose callback is the only one here that
                        // calls failureCallback.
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

                // The bearer token is added first because get sends the request immediately.
                httpRequest.addBearerToken(accessToken);

                httpRequest.get(url);
            } catch (Exception ex) {
                // Setup errors, such as a configuration lookup or url build throwing, surface as a
                // failure callback rather than an uncaught exception.
                failureCallback(ex);
            }
        }

        @Override
        public void cancel() {
            // With no tokens, nothing is sent and an OperationCanceledException is passed to
            // failureCallback.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

}
