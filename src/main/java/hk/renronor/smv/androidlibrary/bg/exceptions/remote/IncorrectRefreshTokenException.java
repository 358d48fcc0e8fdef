/*
 * AccessException subtype, so handlers for AccessException or BaseRemoteException catch it; its
 * message defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.AccessException;

public class IncorrectRefreshTokenException extends AccessException {
    public IncorrectRefreshTokenException() {
        super();
    }

    public IncorrectRefreshTokenException(String message) {
        super(message);
    }
}
