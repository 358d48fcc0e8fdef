package hk.renronor.smv.androidlibrary.bg.objects.events;

/**
 * Sticky event holding the last push token published.
 */
public class FirebaseTokenChangeEvent {

    public final String token;

    /**
     * The token is fixed at construction; each new token needs a new event.
     */
    public FirebaseTokenChangeEvent(String token) {
        this.token = token;
    }
}
