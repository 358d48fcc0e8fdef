/*
 * Fetches the client vehicle type data for one client session and stores the reply text in this
 * caller's result bundle. fetch only asks TokenCenter for tokens, and the inner Caller does the
 * work once they arrive. It builds the GET URL with the session id, adds the access token as a
 * bearer header and sends the request. A good reply goes to addResponseToBundle and then
 * successCallback. An error reply is passed through SMVExceptionHelper, whose fallback, like the
 * local catch and cancel, ends in failureCallback.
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

public class GetClientVehicleTypeCaller extends RequestCaller {
	
	public GetClientVehicleTypeCaller(Bundle extras){
		super(extras);
	}

	/**
	 * Returns at once; no request is sent until TokenCenter calls ready or cancel on the new
	 * Caller.
	 */
	public void fetch(long clientSessionId){
		TokenCenter.getTokens(new Caller(clientSessionId));
	}
	
	@Override
	protected boolean addReplace() {
		return true;
	}

	/**
	 * Keeps the session id from fetch until tokens are ready; each fetch makes a new instance, so
	 * each request has its own callback.
	 */
	private final class Caller implements TokenCenter.TokenCallback{

		private long mClientSessionId;
		
		public Caller(long clientSessionId) {
			mClientSessionId = clientSessionId;
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				
 				// The double-brace list is an anonymous ArrayList subclass whose initializer reads
 				// mClientSessionId when it is built; for id 42 its one pair is ClientSessionId=42.
 				final String url = UrlUtil.argumentsToUrl(
						ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.clientVehicleType), 
						new ArrayList<NameValuePair>(){{
							add(new BasicNameValuePair("ClientSessionId", String.valueOf(mClientSessionId)));
						}});
				
				LogUtil.v(TAG, url);
				
				final HttpRequestAuthorized hr = new HttpRequestAuthorized(new HttpRequest.Listener() {
					
					@Override
					public void onSuccess(ResponseNetworkEntity responseNetworkEntity) {
						addResponseToBundle(responseNetworkEntity.getString());
						successCallback();
					}
					
					@Override
					public void onException(ResponseNetworkEntity responseNetworkEntity) {
						// Caller.this goes to the expired-token step, so that step holds the same
						// callback, with the same session id, that TokenCenter was given.
						SMVExceptionHelper
						.read(responseNetworkEntity)
						.refreshExpiredToken(Caller.this)
						.handleAuthorizationFail(new DefaultAuthorizationFailAction())
						.handleSessionNotFound(new DefaultInvalidSessionAction())
						.handleOthers(new SMVExceptionHelper.Callback() {
							@Override
							public void run(Exception e) {
								failureCallback(e);
							}
						});
						
					}
				}, true);
				hr.addBearerToken(accessToken);
				hr.get(url);
				
			} catch (Exception e) {
				// Covers URL building and starting the request, so a configuration or URL error
				// reaches failureCallback instead of escaping the token callback.
				failureCallback(e);
			}
			
		}

		@Override
		public void cancel() {
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}
	
	@Override
	public String getTag() {
		return "API_SMV_GETCLIENTVEHICLETYPE";
	} 
	
}
