/*
 * Event naming, by its id, an order that is awaiting an action.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class OrderAwaitingActionEvent {

    public final long orderId;

    public OrderAwaitingActionEvent(long orderId) {
        this.orderId = orderId;
    }
}
