/*
 * Lists the grounds for an order being assignable: queue, location or time.
 */
package hk.renronor.smv.androidlibrary.bg.objects.enums.api;

public enum OrderAssignableReason {
    Queue,
    Location,
    Time
}
