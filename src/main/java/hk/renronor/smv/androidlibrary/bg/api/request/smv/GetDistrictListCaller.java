/*
 * Fetches the district list for a given data revision and stores the reply text in this caller's
 * result bundle. fetch hands a Caller to TokenCenter, and Caller.ready builds the URL with the
 * revision as a query argument, adds the access token as a bearer header and sends a GET. A good
 * reply goes to addResponseToBundle and then successCallback. Errors pass through
 * SMVExceptionHelper, and the fallback, the catch block and cancel each report through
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
import hk.renronor.smv.androidlibrary.bg.utils.UrlUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetDistrictListCaller extends RequestCaller {

	public GetDistrictListCaller(Bundle extras) {
		super(extras);
	}

	/**
	 * The revision is only held in the Caller here; for revision 15 the later URL carries
	 * DataRevision=15.
	 */
	public void fetch(long dataRevision) {
		TokenCenter.getTokens(new Caller(dataRevision));
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	/**
	 * Holds the revision between fetch and the token callback; ready may run later, after this
	 * method has returned.
	 */
	private final class Caller implements TokenCenter.TokenCallback {

		private long mDataRevision;

		public Caller(long dataRevision) {
			mDataRevision = dataRevision;
		}

		@Override
		public void ready(String accessToken, String refreshToken) {
			try {
				
				final String url = UrlUtil
						.argumentsToUrl(
								ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.districtList),
								new ArrayList<NameValuePair>() {
									{
										add(new BasicNameValuePair("DataRevision", 
												String.valueOf(mDataRevision)));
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
								// The chain has an expired-token step and an authorization-fail
								// action but no session-not-found action; other errors reach
								// failureCallback.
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
				hr.get(url);

			} catch (Exception e) {
				// Any exception while building the URL or starting the request becomes a failure
				// result rather than escaping from ready.
				failureCallback(e);
			}

		}

		@Override
		public void cancel() {
			// A cancel from TokenCenter ends the request as a failure, so callers get a result
			// even when no tokens were given.
			failureCallback(new OperationCanceledException(
					"Token center return cancel"));
		}
	}

	@Override
	public String getTag() {
		return "API_SMV_GETDISTRICTLIST";
	}

}
