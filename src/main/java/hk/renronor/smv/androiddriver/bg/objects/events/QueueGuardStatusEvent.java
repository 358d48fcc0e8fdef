/*
 * Mutable status event: the constructor sets outOfRegion and missLocationTimes but not noLocation,
 * which stays false until it is assigned.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class QueueGuardStatusEvent {
    public boolean noLocation;
    public int missLocationTimes;
    public boolean outOfRegion;

    public QueueGuardStatusEvent(boolean outOfRegion, int missLocationTimes) {
        this.outOfRegion = outOfRegion;
        this.missLocationTimes = missLocationTimes;
    }
}
