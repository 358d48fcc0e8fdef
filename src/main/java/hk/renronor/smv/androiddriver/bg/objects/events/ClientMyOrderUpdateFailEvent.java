/*
 * Empty event type that signals a failure without attaching any error details.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class ClientMyOrderUpdateFailEvent {
}
