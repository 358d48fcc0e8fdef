/*
 * Groups the request-related remote exceptions under one catchable BaseRemoteException subtype
 * with an optional message.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote.base;

public class RequestException extends BaseRemoteException {
    public RequestException() {
        super();
    }

    public RequestException(String message) {
        super(message);
    }
}
