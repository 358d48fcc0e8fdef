/*
 * Lists the two road directions, kept as their short names.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum RoadDirection {
    NE,
    SW
}
