/*
 * Lists where an order estimate came from, ending in a fallback.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum OrderEstimateSource {
    Google,
    GraphHopper,
    BasicGuess,
    Fallback
}
