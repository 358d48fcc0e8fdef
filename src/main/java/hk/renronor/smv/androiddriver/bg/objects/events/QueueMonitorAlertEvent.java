/*
 * Fieldless event; its type alone signals the monitor alert.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class QueueMonitorAlertEvent {
}
