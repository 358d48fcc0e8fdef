/*
 * Tells immediate orders from bookings.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum OrderType {
    Immediately,
    Booking
}
