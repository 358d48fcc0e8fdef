/*
 * Event reporting a successful assignment, identified by one final order id.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class DriverOrderAssignSuccessEvent {
    public final long orderId;

    public DriverOrderAssignSuccessEvent(long orderId) {
        this.orderId = orderId;
    }
}
