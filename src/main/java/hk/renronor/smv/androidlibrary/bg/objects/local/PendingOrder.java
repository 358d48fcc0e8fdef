package hk.renronor.smv.androidlibrary.bg.objects.local;

/**
 * An order id waiting to be fetched, with the change time it is known by and its fetch priority.
 */
public class PendingOrder {

    public final long orderId;
    public final long lastChangeTime;
    public final double priority;

    /**
     * All fields are final; a newer change time or priority needs a new PendingOrder.
     */
    public PendingOrder(long orderId, long lastChangeTime, double priority) {
        this.orderId = orderId;
        this.lastChangeTime = lastChangeTime;
        this.priority = priority;
    }

}
