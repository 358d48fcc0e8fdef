/*
 * Fetches the data revision with a plain GET to the configured endpoint, with no token lookup, no
 * bearer header and no query arguments. The reply text is added to the result bundle before
 * successCallback runs. An error reply is passed through SMVExceptionHelper to failureCallback,
 * and so is any exception thrown while the URL is built or the request is started.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.smv;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.SMVExceptionHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

public class GetDataRevisionCaller extends RequestCaller {
	
	public GetDataRevisionCaller(Bundle extras){
		super(extras);
	}

	public void fetch(){
		try {
			final String url = ServerConfiguration.getEndpoint(ServerConfiguration.getServerConfigDTO().common.dataRevision);
			
			LogUtil.v(TAG, url);
			
			final HttpRequest hr = new HttpRequest(new HttpRequest.Listener() {
				
				@Override
				public void onSuccess(ResponseNetworkEntity responseNetworkEntity) {
					addResponseToBundle(responseNetworkEntity.getString());
					successCallback();
				}
				
				@Override
				public void onException(ResponseNetworkEntity responseNetworkEntity) {
					// Only the fallback handler is chained, so this request has no expired-token,
					// authorization or session step.
					SMVExceptionHelper
					.read(responseNetworkEntity)
					.handleOthers(new SMVExceptionHelper.Callback() {
						@Override
						public void run(Exception e) {
							failureCallback(e);
						}
					});
					
					
				}
			}, true);
			hr.get(url);
			
		} catch (Exception e) {
			failureCallback(e);
		}
	}
	
	@Override
	protected boolean addReplace() {
		return true;
	}

	@Override
	public String getTag() {
		return "API_SMV_GETDATAREVISION";
	} 
	
}
