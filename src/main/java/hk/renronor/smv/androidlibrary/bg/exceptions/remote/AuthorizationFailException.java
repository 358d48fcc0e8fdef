/*
 * AccessException subtype, caught by handlers for AccessException or BaseRemoteException; its
 * message defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.AccessException;

public class AuthorizationFailException extends AccessException {
    public AuthorizationFailException() {
        super();
    }

    public AuthorizationFailException(String message) {
        super(message);
    }
}
