/*
 * Fetches the current order for a driver session, sending the ids of the previous orders as one
 * comma-joined query value, and stores the reply text in this caller's result bundle. Both fetch
 * overloads hand TokenCenter a Caller, which joins the ids once when it is built. Once tokens are
 * ready, the Caller builds the GET URL, adds the bearer token and sends the request. A good reply
 * goes to addResponseToBundle and then successCallback. Errors pass through SMVExceptionHelper,
 * and the fallback, the catch block and cancel all report through failureCallback.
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

public class GetDriverCurrentOrderCaller extends RequestCaller {
	
	public GetDriverCurrentOrderCaller(Bundle extras){
		super(extras);
	}

	/**
	 * The single id is autoboxed into a one-element list, so both overloads share one Caller; id
	 * 12 yields PreviousOrderId=12.
	 */
	public void fetch(long driverSessionId, long previousOrderId){
		TokenCenter.getTokens(new Caller(driverSessionId, Collections.singletonList(previousOrderId)));
	}
	
	/**
	 * TextUtils.join runs in the Caller constructor, outside ready's try block, so a null list
	 * throws from fetch itself rather than reaching failureCallback.
	 */
	public void fetch(long driverSessionId, List<Long> previousOrderIds){
		TokenCenter.getTokens(new Caller(driverSessionId, previousOrderIds));
	}
	
	
	@Override
	protected boolean addReplace() {
		return true;
	}

	private final class Caller implements TokenCenter.TokenCallback{

		private long mDriverSessionId;
		/**
		 * Stored already joined, so the string built at construction is the one every later call
		 * to ready sends.
		 */
		private String mPreviousOrderIds;
		
		public Caller(long driverSessionId, List<Long> previousOrderIds) {
			mDriverSessionId = driverSessionId;
			// Ids 5, 7 and 9 become "5,7,9"; an empty list gives an empty string.
			mPreviousOrderIds = TextUtils.join(",", previousOrderIds);
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				
 				final String url = UrlUtil.argumentsToUrl(
						ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverCurrentOrder), 
						new ArrayList<NameValuePair>(){{
							add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
							// The joined ids go out under the singular key PreviousOrderId as one
							// value.
							add(new BasicNameValuePair("PreviousOrderId", mPreviousOrderIds));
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
						// Caller.this lets the expired-token step use the same callback, with the
						// same session id and joined ids.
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
				// Exceptions from URL building or starting the request become a failure result.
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
		return "API_SMV_GETDRIVERCURRENTORDER";
	} 
	
}
