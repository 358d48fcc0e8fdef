/*
 * Fetches vehicle information without any token. fetch builds the endpoint URL with a DataRevision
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

public class GetVehicleInformationCaller extends RequestCaller {

	public GetVehicleInformationCaller(Bundle args) {
		super(args);
	}

	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETVEHICLEINFORMATION";
	}


	// ===== request method ===================================================
	public void fetch(long dataRevision) {

		try {
			// The anonymous ArrayList initializer adds one pair and captures dataRevision, which
			// must therefore stay effectively final; a revision of 5 gives (DataRevision, "5").
			String url = UrlUtil.argumentsToUrl(ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.vehicleInformation),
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
					// No token is involved, so only the catch-all step is chained: there is no
					// expired-token or authorization-failure handling.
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
			// Exceptions from resolving the endpoint or building the URL are reported instead of
			// escaping fetch.
			failureCallback(e);
		}

	}

}
