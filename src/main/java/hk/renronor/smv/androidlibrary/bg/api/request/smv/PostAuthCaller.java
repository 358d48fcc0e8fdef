/*
 * Logs in by posting a role, username and password to the auth endpoint, without needing an
 * existing token. The three fields are signed with SignatureCalculator, then the key index and
 * signature are appended and the form is posted through HttpRequest. Success stores the response
 * in the receiver bundle before successCallback, and errors go through SMVExceptionHelper to
 * failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.SMVExceptionHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.security.smv.SignatureCalculator;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostAuthCaller extends RequestCaller {
	public PostAuthCaller(Bundle receiver) {
		super(receiver);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_POSTAUTH";
	}

	/**
	 * Any exception before or while starting the post, such as from the configuration lookup or
	 * signing, is caught below and reported through failureCallback instead of being thrown to the
	 * caller.
	 */
	public void fetch(final String role, final String username, final String password) {
		try {
			final String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.auth);

			List<NameValuePair> params = new ArrayList<NameValuePair>() {
				{
					add(new BasicNameValuePair("Role", role));
					add(new BasicNameValuePair("Username", username));
					add(new BasicNameValuePair("Password", password));
				}

			};
			// Computed before KeyIndex and Signature are appended, so only Role, Username and
			// Password are signed; only the URL is logged below, not the fields.
			String signature = SignatureCalculator.generateSingture(params);
			params.add(new BasicNameValuePair("KeyIndex", String.valueOf(11)));
			params.add(new BasicNameValuePair("Signature", signature));

			LogUtil.v(TAG, url);
			new HttpRequest(new HttpRequest.Listener() {

				@Override
				public void onSuccess(ResponseNetworkEntity e) {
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
