/*
 * Fetches the server time without a token. fetch reads the time endpoint from the server
 * configuration and sends a GET with both timeout values set to 2000. On success it stores the
 * response body in the bundle before successCallback. Server errors and setup exceptions are
 * reported through failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.SMVExceptionHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

public class GetTimeCaller extends RequestCaller {

	public GetTimeCaller(Bundle args) {
		super(args);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETTIME";
	}


	// ===== request method ===================================================
	public void fetch() {
		try {
			String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.time);
			LogUtil.v(TAG, url);

			HttpRequest httpRequest = new HttpRequest(new HttpRequest.Listener() {

				@Override
				public void onSuccess(ResponseNetworkEntity entity) {
					addResponseToBundle(entity.getString());
					successCallback();
				}

				@Override
				public void onException(ResponseNetworkEntity entity) {
					SMVExceptionHelper.read(entity).handleOthers(new SMVExceptionHelper.Callback() {
						@Override
						public void run(Exception e) {
							failureCallback(e);
						}
					});
				}
			}, true);
			// Both timeouts are set to 2000 for this request only; the other callers here keep
			// HttpRequest's defaults. They must be set before get starts the request.
			httpRequest.setTimeout(2000, 2000);
			httpRequest.get(url);

		} catch (Exception e) {
			// Exceptions from reading the configuration or building the request are reported
			// instead of escaping fetch.
			failureCallback(e);
		}
	}
}
