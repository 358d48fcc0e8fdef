/*
 * Fetches the driver queue for one driver session through an authorized GET on the configured
 * driver-queue endpoint. fetch gives a Caller to TokenCenter.getTokens. When tokens arrive, ready
 * builds the DriverSessionId query, attaches the access token as a bearer token and issues the
 * request. A successful body is stored before successCallback. Errors pass through
 * SMVExceptionHelper, ending in failureCallback, and token cancellation is reported as a failure.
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

public class GetDriverQueueCaller extends RequestCaller {

	public GetDriverQueueCaller(Bundle receiverBundle) {
		super(receiverBundle);
	}

	public void fetch(long driverSessionId) {
		TokenCenter.getTokens(new Caller(driverSessionId));
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETDRIVERQUEUE";
	}

	/**
	 * Carries the session id across the asynchronous token lookup so that ready can build the
	 * query once an access token is available.
	 */
	private final class Caller implements TokenCenter.TokenCallback {

		private long mDriverSessionId;

		public Caller(long driverSessionId) {
			mDriverSessionId = driverSessionId;
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				String url;
				url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverQueue);
				url = UrlUtil.argumentsToUrl(url, new ArrayList<NameValuePair>() {

					{
						// Reads mDriverSessionId from the enclosing Caller; session 7 becomes
						// DriverSessionId=7.
						add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
					}
				});
				LogUtil.v(TAG, url);
				HttpRequest request = new HttpRequestAuthorized(new HttpRequest.Listener() {

					@Override
					public void onSuccess(ResponseNetworkEntity entity) {
						// Storing the response before successCallback lets success handlers read
						// it immediately.
						addResponseToBundle(entity.getString());
						successCallback();
					}

					@Override
					public void onException(ResponseNetworkEntity entity) {
						// Handing this Caller to the expired-token handler keeps the session id
						// available to it.
						SMVExceptionHelper.read(entity)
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
				((HttpRequestAuthorized) request).addBearerToken(accessToken);
				// The bearer token must already be attached at this point, because get issues the
				// request.
				request.get(url);
			} catch (Exception e) {
				// Any exception thrown while building the URL or request becomes a failure
				// callback instead of escaping ready.
				failureCallback(e);
			}
		}

		@Override
		public void cancel() {
			// On cancellation from TokenCenter nothing is sent, and the caller gets an
			// OperationCanceledException.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}

	}

}
