/*
 * Exchanges a refresh token by posting it to the refresh endpoint with a signature. The request is
 * built and sent like the login call: the single RefreshToken field is signed and KeyIndex and
 * Signature are appended after signing. The HttpRequest listener then stores the response in the
 * receiver bundle and calls successCallback, or routes errors through SMVExceptionHelper to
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

public class PostAuthRefreshCaller extends RequestCaller {
	public PostAuthRefreshCaller(Bundle receiver) {
		super(receiver);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_POSTAUTHREFRESH";
	}

	/**
	 * Takes the token as an argument instead of going through TokenCenter; errors while building
	 * or starting the request are caught and passed to failureCallback.
	 */
	public void fetch(final String refreshToken) {
		try {
			final String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.authRefresh);

			List<NameValuePair> params = new ArrayList<NameValuePair>() {
				{
					add(new BasicNameValuePair("RefreshToken", refreshToken));
				}

			};
			// Signs a one-element list, so the signature depends only on the refresh token value.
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
