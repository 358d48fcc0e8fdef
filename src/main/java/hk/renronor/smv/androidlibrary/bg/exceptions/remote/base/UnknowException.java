/*
 * Groups ServerException and UndefinedException under one catchable BaseRemoteException subtype
 * with an optional message.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote.base;

public class UnknowException  extends BaseRemoteException {

    public UnknowException() {
        super();
    }

    public UnknowException(String message) {
        super(message);
    }
}
