/*
 * Reports a driver session update, with GPS position and accuracy, as an authorized HTTP PUT. The
 * three shorter fetch overloads all lead into the five-argument one. Where omitted, they fill in
 * sessionTest as false and zero for latitude, longitude and accuracy. That overload hands a Caller
 * to TokenCenter, whose ready builds the form, sets the bearer token and sends the PUT. Success
 * stores the body and calls successCallback. Failures go through SMVExceptionHelper, whose set of
 * handlers depends on sessionTest.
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

public class PutDriverSessionCaller extends RequestCaller {

	public PutDriverSessionCaller(Bundle bundle) {
		super(bundle);
	}

	/**
	 * Sends no real position. For example, fetch(42) becomes a PUT with DriverSessionId=42,
	 * GPSLatitude, GPSLongitude and GPSAccuracy all 0.0, and sessionTest false.
	 */
	public void fetch(long driverSessionId) {
		fetch(
			driverSessionId,
			0.0,
			0.0,
			0.0f
		);
	}

	/**
	 * Uses the same zero position as the overload above but keeps the caller's sessionTest flag.
	 */
	public void fetch(boolean sessionTest, long driverSessionId) {
		fetch(
			sessionTest,
			driverSessionId,
			0.0,
			0.0,
			0.0f
		);
	}

	/**
	 * In this path sessionTest is false, so the error chain includes DefaultInvalidSessionAction.
	 */
	public void fetch(long driverSessionId, double gpsLatitude, double gpsLongitude, float gpsAccuracy) {
		fetch(
			false,
			driverSessionId,
			gpsLatitude,
			gpsLongitude,
			gpsAccuracy
		);
	}

	public void fetch(boolean sessionTest, long driverSessionId, double gpsLatitude, double gpsLongitude, float gpsAccuracy) {
		TokenCenter.getTokens(new Caller(
			sessionTest,
			driverSessionId,
			gpsLatitude,
			gpsLongitude,
			gpsAccuracy
		));
	}

	@Override protected boolean addReplace() {
		return true;
	}

	@Override public String getTag() {
		return "API_SMV_PUTDRIVERSESSION";
	}

	private final class Caller implements TokenCenter.TokenCallback {

		/**
		 * Selects which error chain onException uses; it does not change the request that is sent.
		 */
		private boolean mSessionTest;
		private long mDriverSessionId;
		private double mGPSLatitude;
		private double mGPSLongitude;
		private float mGPSAccuracy;

		public Caller(
			boolean sessionTest,
			long driverSessionId,
			double gpsLatitude,
			double gpsLongitude,
			float gpsAccuracy
		) {
			mSessionTest     = sessionTest;
			mDriverSessionId = driverSessionId;
			mGPSLatitude     = gpsLatitude;
			mGPSLongitude    = gpsLongitude;
			mGPSAccuracy     = gpsAccuracy;
		}

		@Override public void ready(String accessToken, String refreshToken) {
			try {
				String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverSession);
				// All four pairs are always sent. String.valueOf turns the float accuracy into
				// text, so 0.0f becomes 0.0 and 12.5f becomes 12.5.
				List<NameValuePair> params = new ArrayList<NameValuePair>() {{
					add(new BasicNameValuePair("DriverSessionId", String.valueOf(mDriverSessionId)));
					add(new BasicNameValuePair("GPSLatitude",     String.valueOf(mGPSLatitude)));
					add(new BasicNameValuePair("GPSLongitude",    String.valueOf(mGPSLongitude)));
					add(new BasicNameValuePair("GPSAccuracy",     String.valueOf(mGPSAccuracy)));
				}};

				LogUtil.v(TAG, url);
				HttpRequestAuthorized request = new HttpRequestAuthorized(new HttpRequest.Listener() {
					@Override public void onSuccess(ResponseNetworkEntity response) {
						addResponseToBundle(response.getString());
						successCallback();
					}

					@Override public void onException(ResponseNetworkEntity response) {
						// With sessionTest set, handleSessionNotFound is not registered, so
						// DefaultInvalidSessionAction never runs for this request. The rest of the
						// chain matches the else branch.
						if(mSessionTest) {
							SMVExceptionHelper.read(response)
								.refreshExpiredToken(Caller.this)
								.handleAuthorizationFail(new DefaultAuthorizationFailAction())
								.handleOthers(new SMVExceptionHelper.Callback() {
									@Override public void run(Exception e) {
										failureCallback(e);
									}
								});
						} else {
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
					}
				}, true);
				request.addBearerToken(accessToken);
				request.put(url, params);
			} catch(Exception e) {
				// Exceptions raised while building or sending are reported through failureCallback
				// instead of propagating out of ready.
				failureCallback(e);
			}
		}

		@Override public void cancel() {
			// Reached when TokenCenter cancels instead of supplying tokens, so no PUT is made.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}
}
