/*
 * Sends a driver's acceptance of an order, with a flag for automatic confirmation, and stores the
 * reply text in this caller's result bundle. fetch hands TokenCenter a Caller holding the three
 * values. When tokens are ready, the Caller builds a GET URL from them, adds the bearer token and
 * sets both timeout values to 300 before sending. A good reply goes to addResponseToBundle and
 * then successCallback. Errors pass through SMVExceptionHelper, and the fallback, the catch block
 * and cancel each end in failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.accounts.OperationCanceledException;
import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.action.DefaultAuthorizationFailAction;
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

public class GetDriverOrderAcceptCaller extends RequestCaller {

	public GetDriverOrderAcceptCaller(Bundle extras) {
		super(extras);
	}

	/**
	 * Only stores the arguments in a new Caller; the request is sent once TokenCenter calls ready.
	 */
	public void fetch(long driverSessionId, long orderId, boolean autoConfirm) {
		TokenCenter.getTokens(new Caller(driverSessionId, orderId, autoConfirm));
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	/**
	 * Holds session id, order id and flag from fetch until the token callback runs.
	 */
	private final class Caller implements TokenCenter.TokenCallback {

		private long mDriverSessionId;
		private long mOrderId;
		private boolean mAutoConfirm;

		public Caller(long driverSessionId, long orderId, boolean autoConfirm) {
			mDriverSessionId = driverSessionId;
			mOrderId = orderId;
			mAutoConfirm = autoConfirm;
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {

				final String url = UrlUtil
						.argumentsToUrl(
								ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverOrderAccept),
								new ArrayList<NameValuePair>() {
									{
										// For session 4, order 88 and autoConfirm true, the pairs
										// are DriverSessionId=4, OrderId=88 and AutoConfirm=true.
										add(new BasicNameValuePair("DriverSessionId", String
												.valueOf(mDriverSessionId)));
										add(new BasicNameValuePair("OrderId", String
												.valueOf(mOrderId)));
										// String.valueOf on a boolean yields the text true or
										// false.
										add(new BasicNameValuePair("AutoConfirm", String
												.valueOf(mAutoConfirm)));
									}
								});

				LogUtil.v(TAG, url);

				final HttpRequestAuthorized hr = new HttpRequestAuthorized(
						new HttpRequest.Listener() {

							@Override
							public void onSuccess(
									ResponseNetworkEntity responseNetworkEntity) {
								addResponseToBundle(responseNetworkEntity
										.getString());
								successCallback();
							}

							@Override
							public void onException(
									ResponseNetworkEntity responseNetworkEntity) {
								// This chain has expired-token and authorization-fail steps but no
								// session-not-found action; other errors reach failureCallback.
								SMVExceptionHelper
										.read(responseNetworkEntity)
										.refreshExpiredToken(Caller.this)
										.handleAuthorizationFail(
												new DefaultAuthorizationFailAction())
										.handleOthers(new SMVExceptionHelper.Callback() {
											@Override
											public void run(Exception e) {
												failureCallback(e);
											}
										});

							}
						}, true);
				hr.addBearerToken(accessToken);
				// Called on this request object before get(url), unlike the other callers, which
				// keep the default timeouts.
				hr.setTimeout(300, 300);
				hr.get(url);

			} catch (Exception e) {
				// Errors while building the URL or starting the request end as a failure result
				// instead of escaping from ready.
				failureCallback(e);
			}
		}

		@Override
		public void cancel() {
			// A cancel from TokenCenter ends the acceptance request as a failure with
			// OperationCanceledException.
			failureCallback(new OperationCanceledException(
					"Token center return cancel"));
		}
	}

	@Override
	public String getTag() {
		return "API_SMV_GETDRIVERORDERACCEPT";
	}

}
