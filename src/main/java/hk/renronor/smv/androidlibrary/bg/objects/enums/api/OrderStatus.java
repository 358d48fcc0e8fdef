/*
 * Lists order states, from beginning through cancellation to completed or exception.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum OrderStatus {
    Beginning,
    WaitForDriver,
    Arranging,
    DoubleConfirmed,
    InProgress,
    NoDriver,
    Cancelling,
    Cancelled,
    Completed,
    Exception
}
