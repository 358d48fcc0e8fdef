/*
 * AccessException subtype, so handlers for AccessException or BaseRemoteException catch it; its
 * message defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.AccessException;

public class SignatureIncorrectException extends AccessException {
    public SignatureIncorrectException() {
        super();
    }

    public SignatureIncorrectException(String message) {
        super(message);
    }
}
