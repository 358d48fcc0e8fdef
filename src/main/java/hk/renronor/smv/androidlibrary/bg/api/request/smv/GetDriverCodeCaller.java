/*
 * Fetches the driver code for one driver session and stores the reply text in this caller's result
 * bundle. fetch only asks TokenCenter for tokens, and the inner Caller sends the request once
 * ready is called. It builds a GET URL with the session id, adds the access token as a bearer
 * header and sends it. A good reply goes to addResponseToBundle and then successCallback. An error
 * reply goes through SMVExceptionHelper, whose fallback, like the catch block and cancel, ends in
 * failureCallback.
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

public class GetDriverCodeCaller extends RequestCaller {
	
	public GetDriverCodeCaller(Bundle extras){
		super(extras);
	}

	/**
	 * Nothing is sent here; the session id waits in the Caller until TokenCenter answers.
	 */
	public void fetch(long driverSessionId){
		TokenCenter.getTokens(new Caller(driverSessionId));
	}
	
	@Override
	protected boolean addReplace() {
		return true;
	}

	private final class Caller implements TokenCenter.TokenCallback{

		private long mDriverSessionId;
		
		public Caller(long driverSessionId) {
			mDriverSessionId = driverSessionId;
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				
 				// The anonymous ArrayList's initializer reads mDriverSessionId when the list is
 				// built; for id 7 the URL gets DriverSessionId=7.
 				final String url = UrlUtil.argumentsToUrl(
						ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverCode), 
						new ArrayList<NameValuePair>(){{
							add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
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
						// Caller.this is given to the expired-token step, so that step holds the
						// same callback and session id that TokenCenter received; authorization
						// and session-not-found errors get their default actions.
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
				// URL or configuration errors are caught here and reported through failureCallback
				// instead of escaping the token callback.
				failureCallback(e);
			}
			
		}

		@Override
		public void cancel() {
			// A cancel from TokenCenter ends the request as a failure with
			// OperationCanceledException.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}
	
	@Override
	public String getTag() {
		return "API_SMV_GETDRIVERCODE";
	} 
	
}
