/*
 * Wraps a reminder event in a separate type so it can be subscribed to apart from the original
 * event.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class OrderActivityReminderUIEvent {

    public final OrderActivityReminderEvent orderActivityReminderEvent;

    public OrderActivityReminderUIEvent(OrderActivityReminderEvent orderActivityReminderEvent) {
        this.orderActivityReminderEvent = orderActivityReminderEvent;
    }
}
