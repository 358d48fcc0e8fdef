/*
 * Empty failure event that carries no exception or cause.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class CurrentOrderUpdateFailEvent {
}
