/*
 * Checked exception extending Exception directly, carrying no message or fields.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.local;

public class NegativeBooleanResult extends Exception {
    public NegativeBooleanResult() {
        super();
    }
}
