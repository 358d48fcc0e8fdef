package hk.renronor.smv.androidlibrary.bg.objects.events;

/**
 * Signal-only event, posted when the tokens can no longer be used or refreshed.
 */
public class InvalidTokenEvent {
}
