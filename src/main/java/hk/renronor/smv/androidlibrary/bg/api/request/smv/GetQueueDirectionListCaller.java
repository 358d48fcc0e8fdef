/*
 * Fetches the queue-direction list with bearer authorization, filtered by a data revision. fetch
 * hands the revision to a new Caller and asks TokenCenter for tokens. Caller.ready builds the URL
 * with a DataRevision query parameter, attaches the access token and sends a GET, storing the
 * response body in the bundle on success. Request errors go through SMVExceptionHelper's chain,
 * while setup exceptions and a token cancel end in failureCallback.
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

public class GetQueueDirectionListCaller extends RequestCaller {

	public GetQueueDirectionListCaller(Bundle args) {
		super(args);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETQUEUEDIRECTIONLIST";
	}

	// ===== request method ===================================================
	public void fetch(long dataRevision) {
		TokenCenter.getTokens(new Caller(dataRevision));
	}

	// ===== inner class ======================================================
	private final class Caller implements TokenCenter.TokenCallback {
		/**
		 * Kept on the Caller so each ready call on this instance, which is also handed to the
		 * expired-token step, builds the URL with the same revision.
		 */
		private long mDataRevision;

		public Caller(long dataRevision) {
			mDataRevision = dataRevision;
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				// For a revision of 42 the single pair is (DataRevision, "42"), which
				// UrlUtil.argumentsToUrl combines with the queue-direction endpoint from the
				// server config.
				String url = UrlUtil.argumentsToUrl(ServerConfiguration
						.getEndpoint(ServerConfiguration.getServerConfigDTO()
								.common.queueDirectionList),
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
								// Errors pass through the helper in order: expired-token handling
								// with this same Caller, authorization failure with the default
								// action, then a catch-all that calls failureCallback.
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
			// A cancel from TokenCenter becomes an OperationCanceledException failure, so no
			// request is sent.
			failureCallback(new OperationCanceledException(
					"Token center return cancel"));
		}
	}

}
