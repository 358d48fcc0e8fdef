/*
 * RequestException subtype, caught by handlers for RequestException or BaseRemoteException; its
 * message defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.RequestException;

public class InvalidRequestException extends RequestException {
    public InvalidRequestException() {
        super();
    }

    public InvalidRequestException(String message) {
        super(message);
    }
}
