package hk.renronor.smv.androidlibrary.bg.objects.events;

/**
 * Signal-only event, posted when the server reports the session as invalid.
 */
public class InvalidSessionEvent {
}
