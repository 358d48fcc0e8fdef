/*
 * Immutable event wrapping one CoordinateRange, set once by the constructor and never reassigned
 * afterwards.
 */
package hk.renronor.smv.androidlibrary.bg.objects.events;

import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;

/**
 * Carries the new location fix.
 */
public class LocationChangedEvent {

    public final CoordinateRange coordinateRange;

    public LocationChangedEvent(CoordinateRange coordinateRange) {
        this.coordinateRange = coordinateRange;
    }
}
