/*
 * Posts a raw speeding-report message to an authorized endpoint once tokens are available. fetch
 * only hands a Caller holding the message to TokenCenter.getTokens. The work happens in
 * Caller.ready, which builds a single RawMessage field, attaches the access token as a bearer
 * token and posts. Success stores the body in the receiver bundle and calls successCallback.
 * Errors go first to the expired-token handling with this same Caller, and anything left over goes
 * to failureCallback, as does a cancel from the token center.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.accounts.OperationCanceledException;
import android.os.Bundle;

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

public class PostAssociationTrafficSpeedingReportCaller extends RequestCaller {
	public PostAssociationTrafficSpeedingReportCaller(Bundle receiver) {
		super(receiver);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_POSTASSOCATIONTRAFFICSPEEDINGREPORT";
	}

	public void fetch(String rawMessage) {
		// Returns without a result; the outcome arrives later through ready or cancel on the
		// Caller.
		TokenCenter.getTokens(new Caller(rawMessage));
	}

	/**
	 * Keeps the message so ready can build the request from it each time it is invoked with
	 * tokens.
	 */
	private final class Caller implements TokenCenter.TokenCallback {
		private String mRawMessage;

		public Caller(String rawMessage) {
			this.mRawMessage = rawMessage;
		}

		@Override
		public void ready(final String accessToken, String refreshToken) {
			try {
				final String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.associationTrafficSpeedingReport);

				List<NameValuePair> params = new ArrayList<NameValuePair>() {
					{
						// String.valueOf turns a null message into the text "null" rather than
						// leaving the field out.
						add(new BasicNameValuePair("RawMessage", String.valueOf(mRawMessage)));
					}
				};

				LogUtil.v(TAG, url);
				HttpRequestAuthorized request = new HttpRequestAuthorized(new HttpRequest.Listener() {

					@Override
					public void onSuccess(ResponseNetworkEntity e) {
						addResponseToBundle(e.getString());
						successCallback();
					}

					@Override
					public void onException(ResponseNetworkEntity e) {
						// Caller.this is the callback given to refreshExpiredToken; any ready call
						// it triggers rebuilds the request from the stored message with the tokens
						// it receives.
						SMVExceptionHelper.read(e).refreshExpiredToken(Caller.this).handleOthers(new SMVExceptionHelper.Callback() {

							@Override
							public void run(Exception exception) {
								failureCallback(exception);
							}
						});
					}
				}, true);
				request.addBearerToken(accessToken);

				request.post(url, params);
			} catch (Exception e) {
				failureCallback(e);
			}
		}

		@Override
		public void cancel() {
			// Reported as a failure, so the receiver is notified even when no request was sent.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}

}
