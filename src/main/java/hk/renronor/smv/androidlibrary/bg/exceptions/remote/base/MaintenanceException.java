/*
 * BaseRemoteException subtype with an optional message; no other class shown here extends it.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.remote.base;

public class MaintenanceException extends BaseRemoteException {
    public MaintenanceException() {
        super();
    }

    public MaintenanceException(String message) {
        super(message);
    }
}
