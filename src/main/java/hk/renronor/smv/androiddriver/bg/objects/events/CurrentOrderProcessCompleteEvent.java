/*
 * Empty event type; completion is signalled by the type alone.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class CurrentOrderProcessCompleteEvent {
}
