/*
 * Root of the remote exceptions; it keeps its own message field, empty by default, and getMessage
 * returns that field instead of Throwable's.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote.base;

public class BaseRemoteException extends Exception {
    public final String message;

    public BaseRemoteException() {
        super();
        message = "";
    }

    public BaseRemoteException(String message) {
        super();
        this.message = message;
    }

    @Override
    public String getMessage(){
        return this.message;
    }
}
