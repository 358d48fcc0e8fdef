/*
 * Event carrying the last maintenance time as a long value.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

public class SessionMaintenanceEvent {
    public final long lastMaintenanceTime;

    public SessionMaintenanceEvent(long lastMaintenanceTime) {
        this.lastMaintenanceTime = lastMaintenanceTime;
    }
}
