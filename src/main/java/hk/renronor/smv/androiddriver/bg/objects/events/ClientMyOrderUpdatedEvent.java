/*
 * Empty event type; subscribers must read the updated data from elsewhere.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class ClientMyOrderUpdatedEvent {
}
