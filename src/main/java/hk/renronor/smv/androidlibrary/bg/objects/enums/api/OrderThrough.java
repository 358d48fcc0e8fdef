/*
 * Lists the channel an order was placed through.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum OrderThrough {
    Guest,
    Member,
    Driver,
    Staff
}
