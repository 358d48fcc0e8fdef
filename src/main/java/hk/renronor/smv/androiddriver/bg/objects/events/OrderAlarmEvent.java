/*
 * Event pairing an order id with its booking date, both stored as long values.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class OrderAlarmEvent {

    public final long orderId;
    public final long bookingDate;

    public OrderAlarmEvent(long orderId, long bookingDate) {
        this.orderId = orderId;
        this.bookingDate = bookingDate;
    }
}
