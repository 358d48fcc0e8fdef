/*
 * InputException subtype, caught by handlers for InputException or BaseRemoteException; its
 * message defaults to empty.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote;

import hk.renronor.smv.androidlibrary.bg.exceptions.remote.base.InputException;

public class InputTooLongException extends InputException {
    public InputTooLongException() {
        super();
    }

    public InputTooLongException(String message) {
        super(message);
    }
}
