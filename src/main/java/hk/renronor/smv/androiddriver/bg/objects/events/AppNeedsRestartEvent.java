/*
 * Marker event with no fields; receivers react to its type alone.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class AppNeedsRestartEvent {
}
