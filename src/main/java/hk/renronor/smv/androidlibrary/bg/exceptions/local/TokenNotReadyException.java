/*
 * Checked exception extending Exception directly, with no message or extra state.
 */
package hk.renronor.smv.androidlibrary.bg.exceptions.local;

public class TokenNotReadyException extends Exception {
    public TokenNotReadyException() {
        super();
    }
}
