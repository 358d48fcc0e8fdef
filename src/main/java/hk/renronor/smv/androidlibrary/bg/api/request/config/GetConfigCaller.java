/*
 * Fetches a configuration document with a plain GET to a caller-supplied URL. It stores the body
 * in the bundle under this caller's tag and then reports the result through RequestCaller's
 * callbacks.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.config;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;

public class GetConfigCaller extends RequestCaller {

    @Override
    public String getTag() {
        return "API_CONFIG_GETCONFIG";
    }

    public GetConfigCaller(Bundle bundle) {
        super(bundle);
    }

    /**
     * The HttpRequest reports through its listener; exceptions thrown while building or starting
     * the request are reported through the catch block instead.
     */
    public void fetch(final String url) {
        try {
            LogUtil.v(TAG, url);
            HttpRequest httpRequest = new HttpRequest(new HttpRequest.Listener() {

                @Override
                public void onSuccess(ResponseNetworkEntity entity) {
                    addResponseToBundle(entity.getString());

                    successCallback();
                }

                @Override
                public void onException(ResponseNetworkEntity entity) {
                    failureCallback(entity.getException());
                }
            }, true);

            httpRequest.get(url);
        } catch (Exception e) {
            failureCallback(e);
        }
    }

    /**
     * Returns true so that each fetch replaces the previous response and the bundle holds only the
     * latest configuration.
     */
    @Override
    protected boolean addReplace() {
        return true;
    }
}
