package hk.renronor.smv.androidlibrary.bg.objects.events;

/**
 * Carries the exception met while getting a location, e.g. a SecurityException when permission is missing.
 */
public class LocationExceptionEvent {

    /**
     * Declared as Exception, so receivers must test the concrete type themselves.
     */
    public final Exception exception;

    public LocationExceptionEvent(Exception exception) {
        this.exception = exception;
    }
}
