/*
 * Tells toll roads from alternative ones.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum RoadType {
    Toll,
    Alternative
}
