/*
 * Groups the access-related remote exceptions under one catchable BaseRemoteException subtype with
 * an optional message.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote.base;

public class AccessException extends BaseRemoteException {

    public AccessException() {
        super();
    }

    public AccessException(String message) {
        super(message);
    }
}
