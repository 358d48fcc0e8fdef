package hk.renronor.smv.androidlibrary.bg.objects.events;

import java.util.List;

/**
 * Carries the ids of the orders whose update failed.
 */
public class OrderUpdateFailEvent {

    public final List<Long> orderIds;

    public OrderUpdateFailEvent(List<Long> orderIds) {
        // Kept as passed; later changes to the sender's list show here.
        this.orderIds = orderIds;
    }
}
