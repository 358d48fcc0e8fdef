/*
 * AccessException subtype, caught by handlers for AccessException or BaseRemoteException; its
 * message defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.AccessException;

public class ExpiredTokenException extends AccessException {
    public ExpiredTokenException() {
        super();
    }

    public ExpiredTokenException(String message) {
        super(message);
    }
}
