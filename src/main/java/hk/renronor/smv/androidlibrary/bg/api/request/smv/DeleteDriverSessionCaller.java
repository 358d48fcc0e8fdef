/*
 * Deletes one driver session on the server. fetch wraps the session id in a Caller and hands it to
 * TokenCenter.getTokens. The Caller's ready method then sends an authorized DELETE, and its
 * listener reports back through addResponseToBundle, successCallback and failureCallback. A
 * token-center cancel, or any exception while setting up the request, ends as a failure callback.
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

public class DeleteDriverSessionCaller extends RequestCaller {

    //constructor
    public DeleteDriverSessionCaller(Bundle params)
    {
        super(params);
    }

    //**************************************************
    //PUBLIC METHOD
    //**************************************************
    public void fetch(long driverSessionId)
    {
        // Nothing is sent here; the id waits inside the Caller until TokenCenter answers through
        // ready or cancel.
        TokenCenter.getTokens(new Caller(driverSessionId));
    }

    //**************************************************
    //OVERRIDE
    //**************************************************
    @Override
    protected boolean addReplace(){return true;}

    @Override
    public String getTag(){return "API_SMV_DELETEDRIVERSESSION";}

    //**************************************************
    //PRIVATE CLASS
    //**************************************************
    private final class Caller implements TokenCenter.TokenCallback
    {
        /**
         * The session id is captured at fetch time, so it is still available when ready runs later
         * on the token callback.
         */
        private long mDriverSessionId;

        //constructor
        public Caller(long driverSessionId)
        {
            mDriverSessionId = driverSessionId;
        }

        @Override
        public void ready(final String accessToken, String refreshToken)
        {
            try
            {
                // The endpoint is read from the shared server configuration each time ready runs,
                // not when the Caller is built.
                String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverSession);

                //create arguments
                ArrayList<NameValuePair> arguments = new ArrayList<NameValuePair>() {
                    {
                        // Double-brace initialisation: an anonymous ArrayList subclass whose
                        // initialiser adds the one pair. For example, id 1001 becomes
                        // DriverSessionId=1001, which is handed to delete below and not folded
                        // into the url.
                        add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
                    }
                };

                // Only the bare endpoint is logged, because the id pair travels separately.
                LogUtil.v(TAG,url);

                HttpRequest.Listener listener = new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity response) {
                        // The body is stored before successCallback, so whoever is notified can
                        // already read it.
                        addResponseToBundle(response.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity response) {
                        // Caller.this, which still holds the id, is handed to the helper so it can
                        // call back into this same token callback. Only the final handleOthers
                        // callback forwards an exception to failureCallback.
                        SMVExceptionHelper.read(response).refreshExpiredToken(Caller.this).handleAuthorizationFail(new DefaultAuthorizationFailAction()).handleSessionNotFound(new DefaultInvalidSessionAction()).handleOthers(new SMVExceptionHelper.Callback() {
                            @Override
                            public void run(Exception exception) {
                                failureCallback(exception);
                            }
                        });
                    }
                };
                HttpRequestAuthorized httpRequest = new HttpRequestAuthorized(listener,true);

                // The bearer header has to be set before delete sends the request.
                httpRequest.addBearerToken(accessToken);

                httpRequest.delete(url, arguments);
            }
            catch (Exception ex)
            {
                // Errors from configuration lookup, argument building or starting the request
                // become a failure callback instead of escaping into TokenCenter.
                failureCallback(ex);
            }
        }

        @Override
        public void cancel()
        {
            // No tokens came back, so no request is sent, and the caller sees an
            // OperationCanceledException on the normal failure path.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }
}
