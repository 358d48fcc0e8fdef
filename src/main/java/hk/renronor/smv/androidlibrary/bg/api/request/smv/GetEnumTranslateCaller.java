/*
 * Fetches enum translations without any token. fetch builds the endpoint URL with a DataRevision
 * query parameter and sends a plain GET. On success the response body is added to the bundle and
 * successCallback runs; server errors and setup exceptions are reported through failureCallback.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.SMVExceptionHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.bg.utils.UrlUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetEnumTranslateCaller extends RequestCaller {

	public GetEnumTranslateCaller(Bundle args) {
		super(args);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETENUMTRANSLATE";
	}


	// ===== request method ===================================================
	public void fetch(long dataRevision) {

		try {
			// The double-brace list is an anonymous ArrayList subclass whose initializer adds one
			// pair. It captures dataRevision, so that parameter must stay effectively final; for a
			// revision of 42 the pair is (DataRevision, "42").
			String url = UrlUtil.argumentsToUrl(ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.enumTranslate),
					new ArrayList<NameValuePair>() {
						{
							add(new BasicNameValuePair("DataRevision",
									String.valueOf(dataRevision)));
						}
					});
			
			LogUtil.v(TAG, url);

			HttpRequest httpRequest = new HttpRequest(new HttpRequest.Listener() {

				@Override
				public void onSuccess(ResponseNetworkEntity entity) {
					addResponseToBundle(entity.getString());
					successCallback();
				}

				@Override
				public void onException(ResponseNetworkEntity entity) {
					// Unlike the token-based callers, only the catch-all step is chained: there is
					// no expired-token or authorization-failure handling for this request.
					SMVExceptionHelper.read(entity).handleOthers(new SMVExceptionHelper.Callback() {
						@Override
						public void run(Exception e) {
							failureCallback(e);
						}
					});
				}
			}, true);
			httpRequest.get(url);

		} catch (Exception e) {
			// Exceptions from reading the configuration or building the URL are reported instead
			// of escaping fetch.
			failureCallback(e);
		}


	}

}
