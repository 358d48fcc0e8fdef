/*
 * Fetches the comments of one gist from the GitHub API as a conditional request. The request sends
 * the ETag cached for the URL in If-None-Match. A 200 response is stored and its new ETag and body
 * are cached. A 304 response is answered from the cached body, so callers get a stored response in
 * both cases.
 */
package hk.renronor.smv.androidlibrary.bg.api.request.github;

import android.os.Bundle;

import hk.renronor.smv.androidlibrary.bg.api.CachingHelper;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.entity.ResponseNetworkEntity;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GistsCommentsCaller extends RequestCaller {

    @Override
    public String getTag() {
        return "API_GITHUB_GISTCOMMENTS";
    }

    public GistsCommentsCaller(Bundle bundle) {
        super(bundle);
    }

    @Override
    protected boolean addReplace() {
        return true;
    }

    public void fetch(String id) {
        try {
            final String url = String.format("https://api.github.com/gists/%s/comments", id);
            // With no cached tag, the header is sent with an empty value, which matches no ETag,
            // so the server returns the full response.
            final String eTag = StringUtils.defaultIfEmpty(CachingHelper.getInstance().getTag(url, null), "");
            ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>() {{
                add(new BasicNameValuePair("If-None-Match", eTag));
            }};

            LogUtil.v(TAG, url);
            HttpRequest httpRequest = new HttpRequest(new HttpRequest.Listener() {

                @Override
                public void onSuccess(ResponseNetworkEntity entity) {
                    addResponseToBundle(entity.getString());

                    successCallback();

                    // Caching after successCallback is harmless because that callback only posts;
                    // listeners still run later on the handler thread.
                    String eTag = entity.getHeaders().get("ETag");

                    if (!StringUtils.isEmpty(eTag)){
                        // The tag and the body are cached together, so a later 304 can be answered
                        // with this exact body.
                        CachingHelper.getInstance().cache(url, null, eTag, entity.getString());
                    }
                }

                @Override
                public void onException(ResponseNetworkEntity entity) {
                    // A 304 with no cached body, for example after the cache was cleared, falls
                    // through to failureCallback.
                    if (entity.getHttpStatusCode() == 304) {
                        String response = CachingHelper.getInstance().getResponse(url, null);
                        if (response != null) {
                            addResponseToBundle(response);
                            successCallback();
                            return;
                        }
                    }
                    failureCallback(entity.getException());
                }
            }, true);

            httpRequest.setHeaders(headers);
            httpRequest.get(url);
        } catch (Exception e) {
            failureCallback(e);
        }
    }

}
