/*
 * Looks up one or more orders of a client session with an authorized GET. Both fetch overloads
 * funnel into a Caller, which joins the order ids into one comma-separated string and is handed to
 * TokenCenter.getTokens. When ready gets an access token, it builds the query url with
 * ClientSessionId and OrderIds, attaches the bearer token and issues the GET. Success stores the
 * body and signals; errors go through the SMVExceptionHelper chain to failureCallback, as do
 * cancels and setup exceptions.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.text.TextUtils;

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
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetClientOrderCaller extends RequestCaller {

    //constructor
    public GetClientOrderCaller(Bundle params)
    {
        super(params);
    }

    //**************************************************
    //PUBLIC
    //**************************************************
    public void fetch(long clientSessionId, long orderId)
    {
        // The single id is boxed into a one-element list so both overloads share the same Caller.
        // For example, order 5 ends up as the string "5".
        TokenCenter.getTokens(new Caller(clientSessionId, Collections.singletonList(orderId)));
    }

    //**************************************************
    //PUBLIC
    //**************************************************
    public void fetch(long clientSessionId, List<Long> orderIds)
    {
        // The list form lets several orders go in one request, such as [12, 34, 56].
        TokenCenter.getTokens(new Caller(clientSessionId, orderIds));
    }

    //**************************************************
    //OVERRIDE
    //**************************************************

    @Override
    protected boolean addReplace(){return true;}

    /**
     * Constant tag string for this request type; it does not vary with the ids.
     */
    @Override
    public String getTag(){return "API_SMV_GETCLIENTORDER";}


    //**************************************************
    //PRIVATE CLASS
    //**************************************************
    private final class Caller implements TokenCenter.TokenCallback
    {
        /**
         * The session id is kept as a long and converted to text only when the url is built.
         */
        private long mClientSessionId;
        /**
         * The ids are stored already joined, so later changes to the caller's list do not affect
         * what is sent.
         */
        private String mOrderIds;


        //constructor
        public Caller(long clientSessionId, List<Long> orderIds)
        {
            mClientSessionId = clientSessionId;
            // TextUtils.join puts a comma between the elements' string forms, with no spaces. [12,
            // 34] becomes "12,34", and a single-element list yields just that id.
            mOrderIds = TextUtils.join(",", orderIds);
        }

        @Override
        public void ready(final String accessToken, String refreshToken)
        {
            try
            {
                // The url is built once tokens are available: the configured clientOrder endpoint
                // plus both pairs, through UrlUtil.argumentsToUrl.
                final String url = UrlUtil.argumentsToUrl(
                        ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.clientOrder),
                        new ArrayList<NameValuePair>() {
                            {
                                // The session id goes in as text, for example 900 becomes "900".
                                add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
                                // The joined ids go into one OrderIds parameter, for example
                                // OrderIds=12,34.
                                add(new BasicNameValuePair("OrderIds", mOrderIds));
                            }
                        }
                );

                LogUtil.v(TAG, url);

                HttpRequest.Listener listener = new HttpRequest.Listener() {
                    @Override
                    public void onSuccess(ResponseNetworkEntity response) {
                        // The body is saved before successCallback, so the result is in the bundle
                        // when callers are notified.
                        addResponseToBundle(response.getString());
                        successCallback();
                    }

                    @Override
                    public void onException(ResponseNetworkEntity response) {
                        // This Caller, still holding both the session id and the joined ids, is
                        // handed to refreshExpiredToken. The default actions follow for
                        // authorization failure and a missing session, and the handleOthers
                        // callback calls failureCallback.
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

                // The token must be on the request before get sends it.
                httpRequest.addBearerToken(accessToken);

                httpRequest.get(url);
            }
            catch (Exception ex)
            {
                // Exceptions from configuration, url building or sending are reported as a
                // failure.
                failureCallback(ex);
            }
        }

        @Override
        public void cancel()
        {
            // A token-center cancel means no request; an OperationCanceledException goes to
            // failureCallback.
            failureCallback(new OperationCanceledException("Token center return cancel"));
        }
    }

}
