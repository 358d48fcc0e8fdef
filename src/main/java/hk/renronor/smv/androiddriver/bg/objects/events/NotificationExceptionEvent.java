/*
 * Wraps an exception for delivery as an event; the value is stored without a null check.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class NotificationExceptionEvent {
    public final Exception exception;

    public NotificationExceptionEvent(Exception e) {
        this.exception = e;
    }
}
