package hk.renronor.smv.androidlibrary.bg.objects.events;

/**
 * Signal-only event, posted when the server refuses the authorization of a request.
 */
public class AuthorizationFailEvent {
}
