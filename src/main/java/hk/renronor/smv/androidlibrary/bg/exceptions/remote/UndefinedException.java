/*
 * UnknowException subtype, caught by handlers for UnknowException or BaseRemoteException; message
 * defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.UnknowException;

public class UndefinedException  extends UnknowException {
    public UndefinedException() {
        super();
    }

    public UndefinedException(String message) {
        super(message);
    }
}
