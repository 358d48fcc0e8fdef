/*
 * Bundles an order, the Should action due for it (call, arrive or finish) and a nearBy flag, all
 * held in final fields.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

import hk.renronor.smv.androidlibrary.bg.objects.common.Order;

public class OrderActivityReminderEvent {

    public final Order order;
    public final Should should;
    public final boolean nearBy;

    public OrderActivityReminderEvent(Order order, Should should, boolean nearBy) {
        this.order = order;
        this.should = should;
        this.nearBy = nearBy;
    }

    public enum Should {
        Call, Arrive, Finish
    }

}
