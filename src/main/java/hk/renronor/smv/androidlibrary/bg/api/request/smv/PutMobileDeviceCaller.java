/*
 * Updates a registered mobile device's type, app identifier, unique id and push token through an
 * authorized HTTP PUT. fetch wraps the five values in a Caller for TokenCenter. ready builds the
 * form, attaches the access token as bearer and sends the PUT, putting the response body into the
 * bundle before successCallback. Errors pass through SMVExceptionHelper, which here has no
 * session-not-found handler, and no driver session id is sent.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PutMobileDeviceCaller extends RequestCaller {

	public PutMobileDeviceCaller(Bundle bundle) {
		super(bundle);
	}

	/**
	 * Does not validate the values. All five are always sent, so a null string goes straight into
	 * its pair.
	 */
	public void fetch(long mobileDeviceId, String deviceType, String appIdentifier, String uniqueDeviceId, String newPushToken) {
		TokenCenter.getTokens(new Caller(mobileDeviceId, deviceType, appIdentifier, uniqueDeviceId, newPushToken));
	}

	@Override protected boolean addReplace() {
		return true;
	}

	@Override public String getTag() {
		return "API_SMV_PUTMOBILEDEVICE";
	}

	/**
	 * Keeping the five values in fields lets ready rebuild the identical request whenever it is
	 * called with tokens.
	 */
	private final class Caller implements TokenCenter.TokenCallback {

		private long mMobileDeviceId;
		private String mDeviceType;
		private String mAppIdentifier;
		private String mUniqueDeviceId;
		private String mNewPushToken;

		public Caller(long mobileDeviceId, String deviceType, String appIdentifier, String uniqueDeviceId, String newPushToken) {
			mMobileDeviceId = mobileDeviceId;
			mDeviceType     = deviceType;
			mAppIdentifier  = appIdentifier;
			mUniqueDeviceId = uniqueDeviceId;
			mNewPushToken   = newPushToken;
		}

		@Override public void ready(String accessToken, String refreshToken) {
			try {
				String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.mobileDevice);
				List<NameValuePair> params = new ArrayList<NameValuePair>() {{
					// The id is sent as decimal text, so 1024 becomes "1024"; the four strings are
					// sent unchanged.
					add(new BasicNameValuePair("MobileDeviceId", String.valueOf(mMobileDeviceId)));
					add(new BasicNameValuePair("DeviceType",     mDeviceType));
					add(new BasicNameValuePair("AppIdentifier",  mAppIdentifier));
					add(new BasicNameValuePair("UniqueDeviceId", mUniqueDeviceId));
					add(new BasicNameValuePair("NewPushToken",   mNewPushToken));
				}};

				LogUtil.v(TAG, url);
				HttpRequestAuthorized request = new HttpRequestAuthorized(new HttpRequest.Listener() {
					@Override public void onSuccess(ResponseNetworkEntity response) {
						addResponseToBundle(response.getString());
						successCallback();
					}

					@Override public void onException(ResponseNetworkEntity response) {
						// The chain has three steps. This Caller goes to refreshExpiredToken,
						// authorization failure gets DefaultAuthorizationFailAction, and other
						// exceptions reach failureCallback. Unlike the driver requests, it
						// registers no DefaultInvalidSessionAction.
						SMVExceptionHelper.read(response)
							.refreshExpiredToken(Caller.this)
							.handleAuthorizationFail(new DefaultAuthorizationFailAction())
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
				// Any exception while building the form or sending the PUT ends the request as a
				// failure.
				failureCallback(e);
			}
		}

		@Override public void cancel() {
			// Cancellation from TokenCenter is reported as a failure carrying an
			// OperationCanceledException.
			failureCallback(new OperationCanceledException("Token center return cancel"));
		}
	}
}
