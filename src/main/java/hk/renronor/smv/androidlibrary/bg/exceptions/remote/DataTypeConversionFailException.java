/*
 * InputException subtype, so handlers catching InputException or BaseRemoteException also catch
 * it; its message defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.InputException;

public class DataTypeConversionFailException extends InputException {
    public DataTypeConversionFailException() {
        super();
    }

    public DataTypeConversionFailException(String message) {
        super(message);
    }
}
