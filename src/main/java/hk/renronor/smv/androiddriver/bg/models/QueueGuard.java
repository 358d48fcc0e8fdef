/*
 * Checks whether a queuing driver stays inside the queue's origin region or its nearby regions,
 * and escalates when they do not. start and stop only gate the work; onLocationUpdated and
 * onJobRun each run runGuard while started. runGuard reads server thresholds and tests the last
 * known location in isInRange. It tracks the last location time and the last in-range time, and
 * publishes a sticky QueueGuardStatusEvent plus Callback calls. With the guard disabled but
 * simulation on, the same checks and logs run but no status event or callback is produced.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.location.Location;
import android.os.Build;

import hk.renronor.smv.androiddriver.bg.objects.events.QueueGuardLocationMissEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.QueueGuardStatusEvent;
import hk.renronor.smv.androiddriver.bg.objects.local.QueueInfo;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.logger.SMVLogger;
import hk.renronor.smv.androidlibrary.bg.models.location.LocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.PolygonDTO;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.GeoUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class QueueGuard {

    private final String LogName = getClass().getSimpleName();
    private static QueueGuard sInstance;
    /**
     * Slack, in ServerTime units, when comparing the last in-range time against the last location
     * time.
     */
    private static final int TimeCompareThreshold = 1;
    private boolean mShouldWork = false;
    /**
     * Both hold ServerTime values, with 0 meaning not yet seen.
     */
    private long mLastLocationTime = 0;
    private long mLastInRangeTime = 0;
    /**
     * Set when a run finds no location, so the next location update logs a recovery instead of a
     * plain update.
     */
    private boolean mMissingLocation = false;

    public static synchronized QueueGuard getInstance(){
        if (sInstance == null)
            sInstance = new QueueGuard();

        return sInstance;
    }

    private static SMVLogger getLogger(){
        return UIApplication.getSMVLogger();
    }

    /**
     * Optional; every use is null-checked. Callbacks run on the caller's thread while this
     * object's lock is held.
     */
    private Callback mCallback;
    public void setCallback(Callback callback){
        mCallback = callback;
    }

    /**
     * start and stop only flip the flag; the tracked times are kept.
     */
    public synchronized void start(){
        mShouldWork = true;
    }

    public synchronized void stop(){
        mShouldWork = false;
    }

    public synchronized void onLocationUpdated(){
        // Recorded even while stopped, so a later start compares against a fresh location time.
        mLastLocationTime = ServerTime.getServerTime();

        if (mShouldWork) {
            if (getLogger() != null) {
                if (mMissingLocation)
                    getLogger().w(LogName, String.format(Locale.ENGLISH, "QueueGuard | Location recovered | Time (%d)", mLastLocationTime));
                else
                    getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | Location updated | Time (%d)", mLastLocationTime));
            }
            runGuard();
        }

    }

    public synchronized void onJobRun(){
        if (mShouldWork) {
            if (getLogger() != null)
                getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | Schedule job | Time (%d)", ServerTime.getServerTime()));
            runGuard();
        }
    }

    /**
     * Both callers are synchronized, so this always runs under the instance lock.
     */
    private void runGuard(){
        if (ServerConfiguration.getServerConfigDTO() == null)
            return;

        long now = ServerTime.getServerTime();

        boolean enable = ServerConfiguration.getServerConfigDTO().driver.queueGuardEnable;
        boolean simulateOnly = ServerConfiguration.getServerConfigDTO().driver.queueGuardSimulation;
        // Stops only when both the guard and simulation are off.
        if (!enable && !simulateOnly) return;

        // These values are compared as-is against differences of ServerTime values.
        int withinThresholdInMinute = ServerConfiguration.getServerConfigDTO().driver.queueGuardThreshold;
        int delayOutOfRegionWarningInMinute = ServerConfiguration.getServerConfigDTO().driver.queueGuardDelayOutOfQueueWarning;
        int locationMissThresholdInMinute = ServerConfiguration.getServerConfigDTO().driver.queueGuardLocationMissingThreshold;

        QueueInfo currQueue = QueueModel.getInstance().getQueue();

        if (currQueue.queuing){
            CoordinateRange coor = LocationProvider.getInstance().getLastKnownLocation();
            // A missing location flags the miss, posts the miss event even in simulation and dumps
            // the location history. The run then continues, and isInRange returns false for a null
            // location, so it takes the out-of-region path.
            if (coor == null){
                mMissingLocation = true;
                EventBus.getDefault().post(new QueueGuardLocationMissEvent());
                if (getLogger() != null)
                    getLogger().w(LogName, String.format(Locale.ENGLISH, "QueueGuard | Location missing | Last Location Time (%d)", mLastLocationTime));
                logLocationStat();
            } else {
                mMissingLocation = false;
            }

            boolean inRegion = isInRange(coor, currQueue.originRegionId);
            if (inRegion){
                mLastInRangeTime = now;
                if (enable) {
                    // The sticky event is reused, mutated and reposted. onResumed fires only on an
                    // out-to-in transition.
                    QueueGuardStatusEvent event = EventBus.getDefault().getStickyEvent(QueueGuardStatusEvent.class);
                    if (event == null)
                        event = new QueueGuardStatusEvent(false, 0);

                    if (event.outOfRegion && mCallback != null){
                        mCallback.onResumed();
                    }
                    event.outOfRegion = false;
                    EventBus.getDefault().postSticky(event);
                }
                if (getLogger() != null)
                    getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | In Range | Time (%d)", now));
            } else {

                // A zero time means a restart, or a job run before any location arrived. The last
                // in-range time is back-dated by half the threshold, leaving half the grace
                // period. For threshold 20 at time 1000, it becomes 990 and |1000 - 990| = 10 is
                // still within the threshold.
                if (mLastInRangeTime == 0 || mLastLocationTime == 0){
                    mLastInRangeTime = now - (withinThresholdInMinute / 2);
                    if (getLogger() != null)
                        getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | Out Of Region | Restart detected | Assigned LIRT (%d) | Time (%d)", mLastInRangeTime, now));
                }

                // Past the threshold, case A or case B is picked by whether any location has
                // arrived since the driver was last in range.
                if (Math.abs(now - mLastInRangeTime) > withinThresholdInMinute){
                    // Case A: the last location is older than the last in-range time by more than
                    // the slack, so the absence is treated as a location miss. missLocationTimes
                    // is checked before it is incremented; with a miss threshold of 3, counts 0 to
                    // 3 pass and onShouldDepart fires from the fifth such run onward.
                    if (mLastInRangeTime - TimeCompareThreshold > mLastLocationTime){
                        // Result of location miss
                        if (enable) {
                            QueueGuardStatusEvent event = EventBus.getDefault().getStickyEvent(QueueGuardStatusEvent.class);
                            if (event == null)
                                event = new QueueGuardStatusEvent(true, 0);

                            if (event.missLocationTimes > locationMissThresholdInMinute
                                    && mCallback != null) {
                                mCallback.onShouldDepart();
                            }
                            event.outOfRegion = true;
                            event.noLocation = coor == null;
                            event.missLocationTimes += 1;
                            EventBus.getDefault().postSticky(event);
                        }
                        if (getLogger() != null)
                            getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | Out Of Region | Excess Threshold A | LastTime (%d) | Time (%d)", mLastInRangeTime, now));
                    }
                    else {
                        // Case B: a location arrived after the driver was last in range, so
                        // departure is requested on every run and the miss count resets.
                        if (enable) {
                            QueueGuardStatusEvent event = EventBus.getDefault().getStickyEvent(QueueGuardStatusEvent.class);
                            if (event == null)
                                event = new QueueGuardStatusEvent(true, 0);

                            if (mCallback != null)
                                mCallback.onShouldDepart();
                            event.outOfRegion = true;
                            event.noLocation = coor == null;
                            event.missLocationTimes = 0;
                            EventBus.getDefault().postSticky(event);
                        }
                        if (getLogger() != null)
                            getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | Out Of Region | Excess Threshold B | LastTime (%d) | Time (%d)", mLastInRangeTime, now));
                    }
                } else {
                    // Within the threshold but past the warning delay, a warning is published;
                    // onFirstOutOfRegion fires only when the status was not already out of region.
                    if (mLastInRangeTime + delayOutOfRegionWarningInMinute < now) {
                        if (enable) {
                            QueueGuardStatusEvent event = EventBus.getDefault().getStickyEvent(QueueGuardStatusEvent.class);
                            if (event == null)
                                event = new QueueGuardStatusEvent(true, 0);

                            if (!event.outOfRegion && mCallback != null)
                                mCallback.onFirstOutOfRegion();
                            event.outOfRegion = true;
                            event.noLocation = coor == null;
                            EventBus.getDefault().postSticky(event);
                        }
                        if (getLogger() != null)
                            getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | Out Of Region | With-in threshold, Warning | LastTime (%d) | Time (%d)", mLastInRangeTime, now));
                    } else {
                        if (getLogger() != null)
                            getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | Out Of Region | With-in threshold, Delay warning | LastTime (%d) | Time (%d)", mLastInRangeTime, now));
                    }
                }
            }
        } else {
            // When not queuing, the sticky status is cleared and the last in-range time reset, so
            // the next queue starts as a restart.
            if (enable){
                if (EventBus.getDefault().getStickyEvent(QueueGuardStatusEvent.class) != null)
                    EventBus.getDefault().removeStickyEvent(QueueGuardStatusEvent.class);
            }
            if (getLogger() != null)
                getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | No queuing | Time (%d)", now));
            mLastInRangeTime = 0;
        }

    }

    /**
     * Outside debug builds, a mock location (checked on API 18+) counts as no location. It gathers
     * the district polygons of the origin region and of the regions it lists as nearby, then tests
     * each with tolerance max(accuracy, deviation). If the origin region is absent, both lists
     * stay empty and the result is false.
     */
    private boolean isInRange(CoordinateRange coor, int originRegionId){
        boolean isMockLocation = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            isMockLocation = LocationProvider.getInstance().isMockLocation();
        }

        if (coor == null || (!UIApplication.isDebug() && isMockLocation)){
            if (getLogger() != null)
                getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | No usable location | Mock (%s)", String.valueOf(isMockLocation)));
            return false;
        }

        if (getLogger() != null)
            getLogger().i(LogName, String.format(Locale.ENGLISH, "QueueGuard | Coordinate (%f, %f, %f) | Mock (%s)",
                    coor.latitude, coor.longitude, coor.accuracy, String.valueOf(isMockLocation)));

        List<PolygonDTO> regionPolygons = new ArrayList<>();
        List<PolygonDTO> nearByRegionPolygons = new ArrayList<>();
        // Region data comes from the runtime store under the "DRIVER" key.
        Collection<GetDistrictListDTO.Region> regions = RuntimeData.getCommon("DRIVER").listRegion();

        for (GetDistrictListDTO.Region region : regions){
            if (region.regionId == originRegionId){
                for (GetDistrictListDTO.District district : region.districts){
                    regionPolygons.add(district.polygon);
                }

                List<Integer> nearByIDs = new ArrayList<Integer>();
                for (GetDistrictListDTO.Region.NearBy nearBy : region.nearBy){
                    nearByIDs.add(nearBy.nearByRegionId);
                }
                for (GetDistrictListDTO.Region innerRegion : regions){
                    // Nearby regions are found by a second pass over the same collection, matching
                    // the ids collected from the origin region.
                    if (nearByIDs.contains(innerRegion.regionId)){
                        for (GetDistrictListDTO.District district : innerRegion.districts){
                            nearByRegionPolygons.add(district.polygon);
                        }
                    }
                }
                // Only the first region with the origin id is used.
                break;
            }
        }

        int deviation = ServerConfiguration.getServerConfigDTO().driver.queueGuardDeviation;

        boolean inside = false;
        for (PolygonDTO regionPolygon : regionPolygons) {
            boolean possibly = GeoUtil.possiblyInside(regionPolygon.longitudes, regionPolygon.latitudes,
                    coor.longitude, coor.latitude, Math.max(coor.accuracy, deviation));

            if (possibly) {
                if (getLogger() != null)
                    getLogger().i(LogName, "QueueGuard | Inside target region");
                inside = true;
                break;
            }
        }

        // The nearby scan runs even after a target-region hit; both results are only OR-ed
        // together.
        boolean insideNearBy = false;
        for (PolygonDTO regionPolygon : nearByRegionPolygons){
            boolean possibly = GeoUtil.possiblyInside(regionPolygon.longitudes, regionPolygon.latitudes,
                    coor.longitude, coor.latitude, Math.max(coor.accuracy, deviation));

            if (possibly){
                if (getLogger() != null)
                    getLogger().i(LogName, "QueueGuard | Inside nearby region");
                insideNearBy = true;
                break;
            }
        }

        return (inside || insideNearBy);
    }

    /**
     * Logs every stored history entry and then clears the history, so each miss dumps only
     * locations gathered since the previous dump. Without a logger the history is neither logged
     * nor cleared.
     */
    private synchronized void logLocationStat(){
        if (getLogger() != null) {
            List<Location> stats = LocationProvider.getInstance().getLocationHistory();
            for (int i = 0; i < stats.size(); i++) {
                Location loc = stats.get(i);
                getLogger().w(LogName, String.format(Locale.ENGLISH, "QueueGuard | History | Time (%d) | (%f, %f, %f) | %s",
                        loc.getTime(), loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getProvider()));
            }
            LocationProvider.getInstance().clearLocationHistory();
        }
    }

    /**
     * Implemented by the owner of the guard. onShouldDepart and onFirstOutOfRegion come from the
     * out-of-region paths; onResumed comes from a return to range.
     */
    public interface Callback{
        void onShouldDepart();
        void onFirstOutOfRegion();
        void onResumed();
    }
}
