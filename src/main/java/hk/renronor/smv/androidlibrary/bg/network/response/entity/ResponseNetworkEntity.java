/*
 * Mutable holder for one network result built on OkHttp types: the status code, the Response and
 * its Headers, the body as a stream or as a string, and any exception raised while loading. Every
 * field starts empty and is filled through setters, and the has* methods report which parts are
 * present by null checks.
 */
package hk.renronor.smv.androidlibrary.bg.network.response.entity;

import java.io.InputStream;

import okhttp3.Headers;
import okhttp3.Response;

public class ResponseNetworkEntity implements ResponseEntity {

    private int mHttpStatusCode;

    private Response mResponse;
    private Headers mHeaders;
    private InputStream mStream;
    private String mString;
    private Exception mException;

    public ResponseNetworkEntity() {
        // Stays 0 until setHttpStatusCode is called; real HTTP status codes are three-digit, so 0
        // cannot be mistaken for one.
        this.mHttpStatusCode = 0;

        this.mResponse = null;
        this.mHeaders = null;
        this.mStream = null;
        this.mString = null;
        this.mException = null;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.mHttpStatusCode = httpStatusCode;
    }

    public Response getResponse() {
        return mResponse;
    }

    public void setResponse(Response response) {
        this.mResponse = response;
    }

    public Headers getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Headers headers) {
        this.mHeaders = headers;
    }

    public boolean hasStream() {
        return mStream != null;
    }

    public InputStream getStream() {
        return mStream;
    }

    public void setStream(InputStream stream) {
        this.mStream = stream;
    }

    /**
     * Only a null check: a body set as "" still counts as present, and ResponseEntityHelper
     * returns it as is.
     */
    public boolean hasString() {
        return mString != null;
    }

    public String getString() {
        return mString;
    }

    public void setString(String string) {
        this.mString = string;
    }

    public boolean hasException() {
        return mException != null;
    }

    public Exception getException() {
        return mException;
    }

    public void setException(Exception exception) {
        this.mException = exception;
    }

}
