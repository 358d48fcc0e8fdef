/*
 * Requests driver registration data for an app id with a signed, unauthenticated GET on the
 * configured driver-registration endpoint. The signature is computed from the AppId parameter,
 * then a key index and the signature are appended to the query. The response body is stored before
 * successCallback. Errors go straight to failureCallback through SMVExceptionHelper's
 * handleOthers, and no token handling is involved.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.SMVExceptionHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.security.smv.SignatureCalculator;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.bg.utils.UrlUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetDriverRegistrationCaller extends RequestCaller {

	public GetDriverRegistrationCaller(Bundle receiverBundle) {
		super(receiverBundle);
	}

	/**
	 * appId is final because the anonymous list initializer below captures it.
	 */
	public void fetch(final int appId) {
		try {
			String urlNonQuery = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.driverRegistration);
			List<NameValuePair> params = new ArrayList<NameValuePair>() {

				{
					add(new BasicNameValuePair("AppId", String.valueOf(appId)));
				}
			};
			// The signature is computed while params holds only AppId, so KeyIndex and Signature,
			// added afterwards, are not part of the signed input; adding them earlier would change
			// the signature.
			String sign = SignatureCalculator.generateSingture(params);
			params.add(new BasicNameValuePair("KeyIndex", String.valueOf(11)));
			params.add(new BasicNameValuePair("Signature", sign));
			String url = UrlUtil.argumentsToUrl(urlNonQuery, params);
			LogUtil.v(TAG, url);
			new HttpRequest(new HttpRequest.Listener() {

				@Override
				public void onSuccess(ResponseNetworkEntity entity) {
					addResponseToBundle(entity.getString());
					successCallback();
				}

				@Override
				public void onException(ResponseNetworkEntity entity) {
					// Without a token there is no refresh or session handling here, only the
					// general handler.
					SMVExceptionHelper.read(entity).handleOthers(new SMVExceptionHelper.Callback() {

						@Override
						public void run(Exception exception) {
							failureCallback(exception);
						}

					});
				}

			}, true).get(url);
		} catch (Exception e) {
			// Endpoint lookup, signing or URL building failures are reported through
			// failureCallback.
			failureCallback(e);
		}
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETDRIVERREGISTRATION";
	}

}
