/*
 * Empty event type that carries no data about the session.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class SessionUnexpectedNullEvent {
}
