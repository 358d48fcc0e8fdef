/*
 * Fieldless event; its type alone signals that monitoring has resumed.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class QueueMonitorResumedEvent {
}
