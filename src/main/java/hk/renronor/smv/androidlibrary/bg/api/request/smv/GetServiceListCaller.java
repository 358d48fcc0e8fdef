/*
 * Fetches the service list with bearer authorization, keyed by a data revision. fetch creates a
 * Caller holding the revision and asks TokenCenter for tokens. In ready the Caller builds the URL
 * with a DataRevision parameter, sets the access token and sends a GET. On success the body goes
 * into the bundle before successCallback. Request errors go through SMVExceptionHelper's chain,
 * and setup exceptions or a cancel from TokenCenter become failures.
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

public class GetServiceListCaller extends RequestCaller {

	public GetServiceListCaller(Bundle args) {
		super(args);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETSERVICELIST";
	}

	// ===== request method ===================================================
	public void fetch(long dataRevision) {
		TokenCenter.getTokens(new Caller(dataRevision));
	}

	// ===== inner class ======================================================
	private final class Caller implements TokenCenter.TokenCallback {
		/**
		 * Held per Caller because the URL is built only inside ready; every ready call on this
		 * instance uses the same revision.
		 */
		private long mDataRevision;

		public Caller(long dataRevision) {
			mDataRevision = dataRevision;
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				// A revision of 100 yields the single pair (DataRevision, "100"), appended by
				// UrlUtil.argumentsToUrl to the service-list endpoint.
				String url = UrlUtil.argumentsToUrl(ServerConfiguration
						.getEndpoint(ServerConfiguration.getServerConfigDTO()
								.common.serviceList),
						new ArrayList<NameValuePair>() {
							{
								add(new BasicNameValuePair("DataRevision",
										String.valueOf(mDataRevision)));
							}
						});
				LogUtil.v(TAG, url);

				HttpRequestAuthorized httpRequest = new HttpRequestAuthorized(
						new HttpRequest.Listener() {

							@Override
							public void onSuccess(ResponseNetworkEntity entity) {
								addResponseToBundle(entity.getString());
								successCallback();
							}

							@Override
							public void onException(
									ResponseNetworkEntity entity) {
								// Order matters here: expired-token handling with this Caller
								// comes first, then authorization failure with the default action,
								// and only the last step reports to failureCallback.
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
			// Reports a token-center cancel as an OperationCanceledException so the caller still
			// gets a failure.
			failureCallback(new OperationCanceledException(
					"Token center return cancel"));
		}
	}

}
