/*
 * Empty event type; receivers read the updated data elsewhere.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class DriverMyOrderUpdatedEvent {
}
