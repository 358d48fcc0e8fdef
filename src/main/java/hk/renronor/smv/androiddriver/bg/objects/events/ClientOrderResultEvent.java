/*
 * Event carrying one final order id for the result.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class ClientOrderResultEvent {
    public final long orderId;

    public ClientOrderResultEvent(long orderId) {
        this.orderId = orderId;
    }
}
