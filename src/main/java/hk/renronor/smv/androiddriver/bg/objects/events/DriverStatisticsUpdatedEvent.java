/*
 * Empty event type; receivers read the updated statistics elsewhere.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class DriverStatisticsUpdatedEvent {
}
