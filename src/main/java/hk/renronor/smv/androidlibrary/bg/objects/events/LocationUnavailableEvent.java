package hk.renronor.smv.androidlibrary.bg.objects.events;

/**
 * Signal-only sticky event, posted while no location can be had.
 */
public class LocationUnavailableEvent {
}
