package hk.renronor.smv.androidlibrary.bg.objects.events;

import java.util.List;

/**
 * Carries the ids of the orders just updated.
 */
public class OrderUpdatedEvent {

    public final List<Long> orderIds;

    public OrderUpdatedEvent(List<Long> orderIds) {
        // Kept as passed; later changes to the sender's list show here.
        this.orderIds = orderIds;
    }
}
