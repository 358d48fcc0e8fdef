/*
 * Sends a signed anonymous-enrollment POST and reports the outcome through the RequestCaller base.
 * fetch reads the endpoint from the server configuration, builds the form fields and signs them
 * with SignatureCalculator. It then appends the key index and signature and posts through
 * HttpRequest. The listener copies a successful body into the receiver bundle and then calls
 * successCallback, while server errors pass through SMVExceptionHelper and end in failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.SMVExceptionHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.security.smv.KeyCalculator;
import hk.renronor.smv.androidlibrary.bg.security.smv.SignatureCalculator;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostAnonymousEnrollmentCaller extends RequestCaller {
	public PostAnonymousEnrollmentCaller(Bundle receiver) {
		super(receiver);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_POSTANONYMOUSENROLLMENT";
	}

	/**
	 * Runs without an access token, unlike the token-gated callers. An exception thrown while
	 * looking up the endpoint, deriving the secret, signing or starting the post skips the request
	 * and goes straight to failureCallback through the catch below.
	 */
	public void fetch(final int appId, final String username, final long dateTime) {
		try {
			final String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.anonymousEnrollment);

			// The initializer adds the fields in the order shown, and that ordered list is what
			// gets signed.
			List<NameValuePair> params = new ArrayList<NameValuePair>() {
				{
					add(new BasicNameValuePair("AppId", String.valueOf(appId)));
					add(new BasicNameValuePair("Client", String.valueOf(1)));
					add(new BasicNameValuePair("Secret", KeyCalculator.getKey("37577663485666706e44454445385038")));
					add(new BasicNameValuePair("Username", username));
					add(new BasicNameValuePair("DateTime", String.valueOf(dateTime)));
				}
			};
			// Signing happens before KeyIndex and Signature are added, so the signature covers
			// only the five fields above; moving the two appends earlier would change the signed
			// input.
			String signature = SignatureCalculator.generateSingture(params);
			params.add(new BasicNameValuePair("KeyIndex", String.valueOf(11)));
			params.add(new BasicNameValuePair("Signature", signature));

			LogUtil.v(TAG, url);
			new HttpRequest(new HttpRequest.Listener() {

				@Override
				public void onSuccess(ResponseNetworkEntity e) {
					// The body is stored first, so it is already in the bundle when
					// successCallback runs.
					addResponseToBundle(e.getString());
					successCallback();
				}

				@Override
				public void onException(ResponseNetworkEntity e) {
					SMVExceptionHelper.read(e).handleOthers(new SMVExceptionHelper.Callback() {

						@Override
						public void run(Exception exception) {
							failureCallback(exception);
						}
					});
				}
			}, true).post(url, params);
		} catch (Exception e) {
			failureCallback(e);
		}
	}
}
