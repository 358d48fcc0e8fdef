/*
 * Replaces the list of services a driver accepts with an authorized HTTP PUT. fetch stores the
 * session id and service list in a Caller and gives it to TokenCenter. Once ready receives tokens,
 * it builds the form, sets the access token as bearer and sends the PUT. The response body is
 * stored in the bundle ahead of successCallback, and failures, including cancel, are reported
 * through failureCallback.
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
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PutDriverServiceCaller extends RequestCaller {

	public PutDriverServiceCaller(Bundle bundle) {
		super(bundle);
	}

	public void fetch(long driverSessionId, List<Integer> acceptServices) {
		TokenCenter.getTokens(new Caller(driverSessionId, acceptServices));
	}

	@Override protected boolean addReplace() {
		return true;
	}

	@Override public String getTag() {
		return "API_SMV_PUTDRIVERSERVICE";
	}

	/**
	 * The fields let ready rebuild the same request from scratch on each call, since the Caller
	 * itself is handed to refreshExpiredToken on error.
	 */
	private final class Caller implements TokenCenter.TokenCallback {

		private long mDriverSessionId;
		private List<Integer> mAcceptServices;

		public Caller(long driverSessionId, List<Integer> acceptServices) {
			mDriverSessionId = driverSessionId;
			mAcceptServices  = acceptServices;
		}

		@Override public void ready(String accessToken, String refreshToken) {
			try {
				String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverService);
				List<NameValuePair> params = new ArrayList<NameValuePair>() {{
					add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
				}};
				// Adds one AcceptServices[] pair per service, keeping order and duplicates, so [1,
				// 1, 4] sends three pairs. An empty list leaves DriverSessionId as the only pair.
				// The loop variable is an int, so a null element or a null list throws
				// NullPointerException inside the try and ends in failureCallback.
				for(int service: mAcceptServices)
					params.add(new BasicNameValuePair("AcceptServices[]", String.valueOf(service)));

				LogUtil.v(TAG, url);
				HttpRequestAuthorized request = new HttpRequestAuthorized(new HttpRequest.Listener() {
					@Override public void onSuccess(ResponseNetworkEntity response) {
						addResponseToBundle(response.getString());
						successCallback();
					}

					@Override public void onException(ResponseNetworkEntity response) {
						// The error response is read by SMVExceptionHelper, and this Caller is
						// passed to refreshExpiredToken. Authorization failure and
						// session-not-found get default actions, and any other exception goes to
						// failureCallback.
						SMVExceptionHelper.read(response)
							.refreshExpiredToken(Caller.this)
							.handleAuthorizationFail(new DefaultAuthorizationFailAction())
							.handleSessionNotFound(new DefaultInvalidSessionAction())
							.handleOthers(new SMVExceptionHelper.Callback() {
								@Override public void run(Exception e) {
									failureCallback(e);
								}
							});
					}
				}, true);
				request.addBearerToken(accessToken);
				request.put(url, params);
			} catch(Exception e) {
				failureCallback(e);
			}
		}

		/**
		 * TokenCenter gave no tokens, so the request is reported as cancelled.
		 */
		@Override public void cancel() {
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}
}
