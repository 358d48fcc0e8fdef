/*
 * Fetches the driver-vehicle resource with bearer authorization. fetch only asks TokenCenter for
 * tokens. The inner Caller then builds the URL from the server configuration, attaches the access
 * token and sends a GET, storing the response body in the bundle on success. Request errors go
 * through SMVExceptionHelper's chain, while setup exceptions and a token cancel end in
 * failureCallback.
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
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

public class GetDriverVehicleCaller extends RequestCaller {

	public GetDriverVehicleCaller(Bundle args) {
		super(args);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETDRIVERVEHICLE";
	}

	// ===== request method ===================================================
	public void fetch() {
		// No request is sent here; the work happens when TokenCenter calls ready or cancel on the
		// new Caller.
		TokenCenter.getTokens(new Caller());
	}

	// ===== inner class ======================================================
	private final class Caller implements TokenCenter.TokenCallback {

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				String url = ServerConfiguration.getEndpoint(ServerConfiguration
						.getServerConfigDTO().common.driverVehicle);
				LogUtil.v(TAG, url);

				HttpRequestAuthorized httpRequest = new HttpRequestAuthorized(
						new HttpRequest.Listener() {

							@Override
							public void onSuccess(ResponseNetworkEntity entity) {
								// Stored before successCallback so the body is already in the
								// bundle when success is signalled.
								addResponseToBundle(entity.getString());
								successCallback();
							}

							@Override
							public void onException(
									ResponseNetworkEntity entity) {
								// Errors run through the helper's chain in order: expired-token
								// handling given this Caller, then authorization failure with the
								// default action, then a catch-all reporting to failureCallback.
								SMVExceptionHelper.read(entity)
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
				httpRequest.addBearerToken(accessToken);
				httpRequest.get(url);

			} catch (Exception e) {
				failureCallback(e);
			}
		}

		@Override
		public void cancel() {
			// Turns a token-center cancel into a failure, so the request still ends in a callback.
			failureCallback(new OperationCanceledException(
					"Token center return cancel"));
		}
	}

}
