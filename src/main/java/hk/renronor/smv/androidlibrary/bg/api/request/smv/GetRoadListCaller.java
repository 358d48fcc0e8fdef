/*
 * Fetches the road list with bearer authorization for a given data revision. fetch stores the
 * revision in a new Caller and requests tokens from TokenCenter. When ready is called, the Caller
 * appends a DataRevision query parameter to the configured endpoint, adds the access token and
 * issues a GET. A successful body is written to the bundle before successCallback. Request errors
 * pass through SMVExceptionHelper, and setup exceptions or a token cancel reach failureCallback.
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

public class GetRoadListCaller extends RequestCaller {


	public GetRoadListCaller(Bundle args) {
		super(args);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETROADLIST";
	}

	// ===== request method ===================================================
	public void fetch(long dataRevision) {
		TokenCenter.getTokens(new Caller(dataRevision));
	}

	// ===== inner class ======================================================
	private final class Caller implements TokenCenter.TokenCallback {
		/**
		 * Stored so the revision survives until TokenCenter calls ready, and stays the same for
		 * any later ready call on this instance.
		 */
		private long mDataRevision;

		public Caller(long dataRevision) {
			mDataRevision = dataRevision;
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				// With a revision of 7, the list holds one pair (DataRevision, "7") joined to the
				// road-list endpoint by UrlUtil.argumentsToUrl.
				String url = UrlUtil.argumentsToUrl(ServerConfiguration
						.getEndpoint(ServerConfiguration.getServerConfigDTO()
								.common.roadList),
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
								// The chain handles an expired token using this Caller, then an
								// authorization failure with the default action, and sends
								// anything else to failureCallback.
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
				// Covers failures while resolving the endpoint or starting the request, reporting
				// them like network errors.
				failureCallback(e);
			}
		}

		@Override
		public void cancel() {
			failureCallback(new OperationCanceledException(
					"Token center return cancel"));
		}
	}
}
