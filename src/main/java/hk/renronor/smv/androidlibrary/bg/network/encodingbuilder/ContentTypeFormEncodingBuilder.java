/*
 * Accumulates encoded pairs in one StringBuilder in call order and turns them into an okhttp
 * RequestBody on build(). The content type stays form-urlencoded unless contentType(...) replaces
 * it.
 */
package hk.renronor.smv.androidlibrary.bg.network.encodingbuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Builds a URL-encoded form body (name=value pairs joined by '&', UTF-8, space as '+') like
 * okhttp3.FormBody, but sent with the content type the caller gives.
 */
public class ContentTypeFormEncodingBuilder {

    private final StringBuilder mContent = new StringBuilder();
    private String mContentType = "application/x-www-form-urlencoded";

    public ContentTypeFormEncodingBuilder add(String name, String value) {
        // The separator goes before every pair but the first; for example add("a","1").add("b","x
        // y") gives a=1&b=x+y.
        if (mContent.length() > 0) {
            mContent.append('&');
        }
        mContent.append(encode(name)).append('=').append(encode(value));
        return this;
    }

    public ContentTypeFormEncodingBuilder contentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    public RequestBody build() {
        // May be called repeatedly; each call uses the content added so far.
        return RequestBody.create(MediaType.parse(mContentType), mContent.toString());
    }

    private static String encode(String s) {
        try {
            // A null name or value becomes an empty string, so add("k", null) contributes k=.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
