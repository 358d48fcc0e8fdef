/*
 * Replaces a driver's queue target regions through an authorized HTTP PUT. fetch wraps the session
 * id and the region list in a Caller and passes it to TokenCenter. ready then builds the form,
 * adds the access token as bearer and sends the PUT, storing the response body in the bundle
 * before successCallback. Cancellation and every error path end in failureCallback.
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

public class PutDriverQueueCaller extends RequestCaller {

	public PutDriverQueueCaller(Bundle bundle) {
		super(bundle);
	}

	public void fetch(long driverSessionId, List<Integer> targetRegionIds) {
		TokenCenter.getTokens(new Caller(driverSessionId, targetRegionIds));
	}

	@Override protected boolean addReplace() {
		return true;
	}

	@Override public String getTag() {
		return "API_SMV_PUTDRIVERQUEUE";
	}

	/**
	 * Holds the inputs in fields, so ready can build the request from them whenever tokens arrive,
	 * including after this Caller is passed to refreshExpiredToken.
	 */
	private final class Caller implements TokenCenter.TokenCallback {

		private long mDriverSessionId;
		private List<Integer> mTargetRegionIds;

		public Caller(long driverSessionId, List<Integer> targetRegionIds) {
			mDriverSessionId    = driverSessionId;
			mTargetRegionIds = targetRegionIds;
		}

		@Override public void ready(String accessToken, String refreshToken) {
			try {
				String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverQueue);
				List<NameValuePair> params = new ArrayList<NameValuePair>() {{
					add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
				}};
				// Each id becomes its own TargetRegionIds[] pair, in list order. For example, [5,
				// 9] sends DriverSessionId plus TargetRegionIds[]=5 and TargetRegionIds[]=9, and
				// an empty list sends only DriverSessionId. Because the loop unboxes to int, a
				// null element throws NullPointerException, as does a null list; the catch below
				// reports either through failureCallback.
				for(int targetRegionId: mTargetRegionIds)
					params.add(new BasicNameValuePair("TargetRegionIds[]", String.valueOf(targetRegionId)));

				LogUtil.v(TAG, url);
				HttpRequestAuthorized request = new HttpRequestAuthorized(new HttpRequest.Listener() {
					@Override public void onSuccess(ResponseNetworkEntity response) {
						addResponseToBundle(response.getString());
						successCallback();
					}

					@Override public void onException(ResponseNetworkEntity response) {
						// The chain registers this Caller for refreshExpiredToken and sets default
						// actions for authorization failure and session-not-found. Any remaining
						// exception reaches failureCallback.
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

		@Override public void cancel() {
			// Runs instead of ready when TokenCenter cancels, so the PUT is never issued.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}
}
