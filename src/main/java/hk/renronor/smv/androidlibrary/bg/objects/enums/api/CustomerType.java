/*
 * Tells personal customers from corporate ones.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum CustomerType {
    Personal,
    Corporate
}
