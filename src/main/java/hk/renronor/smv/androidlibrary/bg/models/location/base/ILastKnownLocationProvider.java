/*
 * Lets callers read the latest usable coordinate and whether it came from a mock source.
 */
package hk.renronor.smv.androidlibrary.bg.models.location.base;

import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;

public interface ILastKnownLocationProvider {
    CoordinateRange getLastKnownLocation();
    boolean isMockLocation();
}
