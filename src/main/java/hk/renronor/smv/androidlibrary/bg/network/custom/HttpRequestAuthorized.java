/*
 * Adds helpers to HttpRequest that set an Authorization header on the request; the constructors
 * only pass their arguments to the matching HttpRequest constructors.
 */
package hk.renronor.smv.androidlibrary.bg.network.custom;

import hk.renronor.smv.androidlibrary.bg.network.HttpRequest;
import hk.renronor.smv.androidlibrary.bg.network.response.ResponseParser;
import hk.renronor.smv.androidlibrary.bg.network.response.base.IResponseCache;

import org.apache.http.message.BasicNameValuePair;

public class HttpRequestAuthorized extends HttpRequest {

    @SuppressWarnings("unused")
    private static final String TAG = "HttpRequestAuthorized";

    public HttpRequestAuthorized() {
        super();
    }

    public HttpRequestAuthorized(HttpRequest.Listener listener, boolean backgroundReturn) {
        super(listener, backgroundReturn);
    }

    public HttpRequestAuthorized(ResponseParser parser, HttpRequest.ParseListener parserListener, IResponseCache cache, String cacheKey) {
        super(parser, parserListener, cache, cacheKey);
    }

    public HttpRequestAuthorized(ResponseParser parser, HttpRequest.ParseListener parserListener) {
        super(parser, parserListener);
    }

    /**
     * Any Authorization header is removed by name before the new one is added. The token is
     * inserted as given, without encoding, so for Basic the caller supplies the already encoded
     * credentials; token "abc" gives the header value "Basic abc".
     */
    public void addBasicToken(String token) {
        super.removeHeader("Authorization");
        super.addHeader(new BasicNameValuePair("Authorization", String.format("Basic %s", token)));
    }

    /**
     * Same steps as addBasicToken with the Bearer scheme: token "abc" gives "Bearer abc".
     */
    public void addBearerToken(String token) {
        super.removeHeader("Authorization");
        super.addHeader(new BasicNameValuePair("Authorization", String.format("Bearer %s", token)));
    }
}
