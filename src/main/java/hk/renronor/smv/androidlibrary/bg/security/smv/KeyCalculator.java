package hk.renronor.smv.androidlibrary.bg.security.smv;

/**
 * Supplies the secret that callers send with their request. The value given is handed on as it
 * is: nothing is derived or decoded here.
 */
public class KeyCalculator {

    public static String getKey(String value) {
        // Returns its argument unchanged, null included.
        return value;
    }
}
