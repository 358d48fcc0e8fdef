/*
 * Fieldless event; its type alone signals a missed location.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class QueueGuardLocationMissEvent {
}
