/*
 * Empty event type; receivers read the updated preferences elsewhere.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class QueuePreferenceUpdatedEvent {
}
