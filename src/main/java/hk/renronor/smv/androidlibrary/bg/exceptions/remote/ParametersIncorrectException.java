/*
 * RequestException subtype, so handlers for RequestException or BaseRemoteException catch it; its
 * message defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.RequestException;

public class ParametersIncorrectException extends RequestException {
    public ParametersIncorrectException() {
        super();
    }

    public ParametersIncorrectException(String message) {
        super(message);
    }
}
