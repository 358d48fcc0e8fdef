/*
 * Event pairing an int mode with the id of the order to show; the mode is passed through without
 * any check.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class RequestShowOrderEvent {

    public final int mode;
    public final long orderId;

    public RequestShowOrderEvent(int mode, long orderId) {
        this.mode = mode;
        this.orderId = orderId;
    }

}
