/*
 * Three independent final flags tell receivers whether the queue update hit an exception, changed
 * status or changed position, and any combination of them can be true.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class QueueUpdatedEvent {
    public final boolean exception;
    public final boolean statusChanged;
    public final boolean positionChanged;

    public QueueUpdatedEvent(boolean exception, boolean statusChanged, boolean positionChanged) {
        this.exception = exception;
        this.statusChanged = statusChanged;
        this.positionChanged = positionChanged;
    }
}
