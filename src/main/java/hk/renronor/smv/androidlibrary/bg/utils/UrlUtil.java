package hk.renronor.smv.androidlibrary.bg.utils;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds URLs with query strings.
 */
public class UrlUtil {

    /**
     * Appends the pairs to the URL as a query string, in list order, names and values
     * form-encoded in UTF-8 (a null value becomes empty). A URL that already has a query gets the
     * pairs after '&'; with no pairs the URL is returned as it is.
     */
    public static String argumentsToUrl(String url, List<NameValuePair> arguments) {
        if (arguments == null || arguments.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Any '?' in the URL counts as an existing query, so the pairs then join with '&'.
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (NameValuePair pair : arguments) {
            sb.append(separator).append(encode(pair.getName())).append('=').append(encode(pair.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // URLEncoder form-encodes, so a space becomes '+', not %20.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
