/*
 * Checked exception extending Exception directly, with no message or fields.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.local;

public class BundleKeyNotFoundException extends Exception {
    public BundleKeyNotFoundException() {
        super();
    }
}
