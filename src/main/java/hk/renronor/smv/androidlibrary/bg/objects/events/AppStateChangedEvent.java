package hk.renronor.smv.androidlibrary.bg.objects.events;

/**
 * Signal-only event, posted when the app state held by AppStateModel changes.
 */
public class AppStateChangedEvent {
}
