/*
 * Fetches one or more driver orders through an authorized GET on the configured driver-order
 * endpoint. A fetch call hands a Caller to TokenCenter.getTokens. When tokens arrive, ready builds
 * the query from the session id and the comma-joined order ids, attaches the access token and
 * sends the request. The response body is stored before successCallback runs, while errors and
 * token cancellation end in failureCallback or SMVExceptionHelper's handlers.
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

public class GetDriverOrderCaller extends RequestCaller {

	public GetDriverOrderCaller(Bundle receiverBundle) {
		super(receiverBundle);
	}

	/**
	 * Wraps the single id in a one-element list so both overloads share one Caller; order id 42
	 * becomes the query value "42".
	 */
	public void fetch(long driverSessionId, long orderId) {
		TokenCenter.getTokens(new Caller(driverSessionId, Collections.singletonList(orderId)));
	}

	public void fetch(long driverSessionId, List<Long> orderIdList) {
		TokenCenter.getTokens(new Caller(driverSessionId, orderIdList));
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETDRIVERORDER";
	}

	/**
	 * Holds the request arguments until TokenCenter supplies tokens; the ids are joined into a new
	 * string at construction, so later changes to the caller's list do not alter the query.
	 */
	private final class Caller implements TokenCenter.TokenCallback {

		private long mDriverSessionId;
		private String mOrderIds;

		public Caller(long driverSessionId, List<Long> orderIdList) {
			mDriverSessionId = driverSessionId;
			// For example, ids [12, 34] become "12,34", and an empty list yields an empty string
			// as the OrderIds value.
			mOrderIds = TextUtils.join(",", orderIdList);
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				String url;
				url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverOrder);
				url = UrlUtil.argumentsToUrl(url, new ArrayList<NameValuePair>() {

					{
						add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
						add(new BasicNameValuePair("OrderIds", mOrderIds));
					}
				});
				LogUtil.v(TAG, url);
				HttpRequest request = new HttpRequestAuthorized(new HttpRequest.Listener() {

					@Override
					public void onSuccess(ResponseNetworkEntity entity) {
						// Stores the body first so that code reacting to successCallback can
						// already read the stored response.
						addResponseToBundle(entity.getString());
						successCallback();
					}

					@Override
					public void onException(ResponseNetworkEntity entity) {
						// Passes this same Caller, which still holds the session id and order ids,
						// to the expired-token handler.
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
				// The bearer token is attached before get so the request carries it when sent; the
				// cast reaches addBearerToken through the base-typed variable.
				request.get(url);
			} catch (Exception e) {
				// An exception from endpoint lookup, URL building or request setup is reported as
				// a failure instead of propagating out of ready.
				failureCallback(e);
			}
		}

		@Override
		public void cancel() {
			// Cancellation from TokenCenter means no request is sent, and it surfaces as an
			// OperationCanceledException failure.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}

	}

}
