/*
 * RequestException subtype, so handlers catching RequestException or BaseRemoteException also
 * catch it; its message defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.RequestException;

public class AncientDataRevisionException extends RequestException {
    public AncientDataRevisionException() {
        super();
    }

    public AncientDataRevisionException(String message) {
        super(message);
    }
}
