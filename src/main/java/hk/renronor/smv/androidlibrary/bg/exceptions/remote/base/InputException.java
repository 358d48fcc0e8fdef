/*
 * Groups the input-related remote exceptions under one catchable BaseRemoteException subtype with
 * an optional message.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote.base;

public class InputException extends BaseRemoteException {
    public InputException() {
        super();
    }

    public InputException(String message) {
        super(message);
    }
}
