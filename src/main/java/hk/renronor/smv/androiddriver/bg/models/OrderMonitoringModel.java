/*
 * Watches the driver's in-progress orders on each sync call and posts reminder events on the
 * EventBus asking the driver to arrive, finish or call. Each order has a MonitorState, keyed by
 * order id, that records when each reminder was last sent, so a reminder repeats only after its
 * configured delay. sync does nothing while the device clock is off, while no session is known, or
 * when the session's vehicle type is not in the configured list, and setLocked halts its order
 * loop. Static helpers judge whether arrive and finish times are plausible and whether a position
 * is near an order's first or last district.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.content.Context;
import android.util.LongSparseArray;

import hk.renronor.smv.androiddriver.bg.objects.events.OrderActivityReminderEvent;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonOutput;
import hk.renronor.smv.androidlibrary.bg.models.location.base.ILastKnownLocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderStatus;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.Session;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.GeoUtil;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class OrderMonitoringModel {

    // region fields

    private final String LogName = this.getClass().getSimpleName();

    private static OrderMonitoringModel sOrderMonitoringModel;

    /**
     * Filled asynchronously by the callback registered in the constructor; until it arrives sync
     * returns early.
     */
    private Session mSession;

    private UserRole mUserRole;
    private SessionProvider mSessionProvider;

    /**
     * While true, sync skips every order, leaving their states unchanged.
     */
    private boolean mLocked = false;

    /**
     * Per-order reminder state kept between sync calls, keyed by orderId.
     */
    private LongSparseArray<MonitorState> mMonitorStateMap = new LongSparseArray<>();

    // endregion

    // region objects initialization

    private OrderMonitoringModel(UserRole userRole, SessionProvider sessionProvider) {
        mUserRole = userRole;
        mSessionProvider = sessionProvider;

        // The session may arrive after construction, so mSession is read only inside sync.
        mSessionProvider.getSessionGranted(UserRole.Driver, session -> this.mSession = session);
    }

    /**
     * Only the first call's role and provider are used; later calls return the existing object.
     */
    public synchronized static OrderMonitoringModel getInstance(UserRole userRole, SessionProvider sessionProvider) {
        if (OrderMonitoringModel.sOrderMonitoringModel != null) {
            return OrderMonitoringModel.sOrderMonitoringModel;
        }
        else {
            OrderMonitoringModel obj = new OrderMonitoringModel(userRole, sessionProvider);
            OrderMonitoringModel.sOrderMonitoringModel = obj;
            return obj;
        }
    }

    // endregion

    public synchronized void setLocked(boolean isLocked) {
        mLocked = isLocked;
    }

    public synchronized void sync(Context context, ILastKnownLocationProvider locationProvider, IRuntimeDataCommonOutput dataProvider) {

        if (!ServerTime.isDeviceTimeAccuracy(context)) {
            LogUtil.d(LogName, "Device time not accuracy enough to set monitor");
            return;
        }

        ServerConfigDTO config = ServerConfiguration.getServerConfigDTO();

        List<String> monitorFor = config.driver.orderMonitoringFor;
        int distanceThreshold = config.driver.orderMonitoringDistanceThreshold;

        int callAskDelay = config.driver.orderMonitoringCallAskDelay;
        int arriveAskDelay = config.driver.orderMonitoringArriveAskDelay;
        int finishAskDelay = config.driver.orderMonitoringFinishAskDelay;

        int finishDelay = config.driver.orderMonitoringFinishDelay;

        if (mSession == null || StringUtils.isEmpty(mSession.vehicleType) || !monitorFor.contains(mSession.vehicleType)) {
            LogUtil.d(LogName, String.format("Order monitor disabled for vehicle with type: %s", mSession != null ? mSession.vehicleType : null));
            return;
        }

        boolean hasAsk;
        MonitorState state;
        long now;

        List<Order> orders = OrderListModel.getInstance(mSessionProvider).getDriverInprogressOrders(mUserRole);
        // The loop stops after the first order that gets an arrive or finish reminder, so each
        // call posts at most one of those; a call reminder does not stop it.
        for (Order order: orders) {

            if (mLocked) {
                break;
            }

            hasAsk = false;

            state = mMonitorStateMap.get(order.orderId);
            if (state == null) {
                state = new MonitorState();
            }

            // Taken per order in the server's clock, the same scale as the order timestamps and
            // the configured delays.
            now = ServerTime.getServerTime();

            // booking time reached, not arrived yet, arrive ask hasn't been triggered (or was triggered before the delay),
            // then, ask to arrive
            if ((order.bookingDate <= now) && (order.status == OrderStatus.DoubleConfirmed) && (now - state.lastArrivedAskTime > arriveAskDelay)) {
                // The arrive reminder also reports whether the last known position is near the
                // order's first district.
                askArrive(order, isNearOrigin(dataProvider, locationProvider.getLastKnownLocation(), order, distanceThreshold));

                state.lastArrivedAskTime = now;
                hasAsk = true;
            }

            // in progress order over in-practice estimation time, finish ask hasn't been triggered (or was triggered before the delay),
            // then, ask to finish
            else if ((order.status == OrderStatus.InProgress) && (order.estimation != null) && (order.arriveTime + order.estimation.durationInPractice <= now) && (now - state.lastFinishedAskTime > finishAskDelay)) {
                // Because the checks are chained with else, this in-practice check wins over the
                // theoretical-duration check below once both have passed.
                askFinish(order, false);
                state.lastFinishedAskTime = now;
                hasAsk = true;
            }

            // non-hourly in progress order over theoretical estimation time, finish ask hasn't been triggered (or was triggered before the delay),
            // then, start counting finish delay and ask
            else if ((order.status == OrderStatus.InProgress) && (order.hourly == 0) && (order.estimation != null) && (order.arriveTime + order.estimation.duration <= now) && (now - state.lastFinishedAskTime > finishAskDelay)) {

                // The finish reminder needs the driver near the destination across calls for
                // longer than finishDelay. Example: first match at 1000, finishDelay 120: asked at
                // the first call after 1120. Leaving the area resets the timer.
                if (isNearDestination(dataProvider, locationProvider.getLastKnownLocation(), order, distanceThreshold)) {

                    if (state.firstLocationMatchTime == 0) {
                        state.firstLocationMatchTime = now;
                    }
                    else {

                        if (now - state.firstLocationMatchTime > finishDelay) {
                            askFinish(order, true);

                            state.lastFinishedAskTime = now;
                            hasAsk = true;
                        }
                    }
                }
                else {
                    state.firstLocationMatchTime = 0;
                }
            }


            // lastCallAskTime is set once and never cleared, so this reminder is posted at most
            // once per order while its state is kept.
            if ((order.contactTime == 0) && (order.status == OrderStatus.DoubleConfirmed) && (now - order.doubleConfirmTime > callAskDelay) && (state.lastCallAskTime == 0)) {
                askCall(order);

                state.lastCallAskTime = now;
            }

            // A newly created state must be stored here, or the recorded times would be lost on
            // the next call.
            mMonitorStateMap.put(order.orderId, state);

            if (hasAsk) {
                break;
            }
        }
    }

    // region Internal utilities

    private void askCall(Order order) {
        OrderActivityReminderEvent orderReminderEvent = new OrderActivityReminderEvent(order, OrderActivityReminderEvent.Should.Call, false);
        EventBus.getDefault().post(orderReminderEvent);

    }

    private void askArrive(Order order, boolean isNearRange) {
        OrderActivityReminderEvent orderReminderEvent = new OrderActivityReminderEvent(order, OrderActivityReminderEvent.Should.Arrive, isNearRange);
        EventBus.getDefault().post(orderReminderEvent);
    }

    private void askFinish(Order order, boolean isNearRange) {
        OrderActivityReminderEvent orderReminderEvent = new OrderActivityReminderEvent(order, OrderActivityReminderEvent.Should.Finish, isNearRange);
        EventBus.getDefault().post(orderReminderEvent);
    }

    // endregion

    // region Public utilities

    public static boolean isReasonableArriveTime(Order order) {
        ServerConfigDTO config = ServerConfiguration.getServerConfigDTO();
        int arriveTimeThresholdInSec = config.driver.orderMonitoringArriveTimeThreshold;
        // Example: threshold 600 accepts a server time within 599 of bookingDate on either side.
        return Math.abs(ServerTime.getServerTime() - order.bookingDate) < arriveTimeThresholdInSec;
    }

    public static boolean isReasonableFinishTime(Order order) {
        if (order.estimation == null) {
            return true;
        }
        // Example: arriveTime 1000, duration 600, durationInPractice 800 accepts server times
        // strictly between 1300 and 2200. With no estimation any time is accepted.
        return (ServerTime.getServerTime() > (long) (order.arriveTime + order.estimation.duration * 0.5)) &&
                (ServerTime.getServerTime() < (long) (order.arriveTime + order.estimation.durationInPractice * 1.5));
    }

    public static boolean isNearOrigin(IRuntimeDataCommonOutput dataProvider, Coordinate reference, Order order, int distanceThreshold) {
        if ((order.districts != null) && (order.districts.size() > 0)) {
            // The first district is taken as the origin; an order with no districts is never near.
            return isNearDistrict(dataProvider, reference, order.districts.get(0), distanceThreshold);
        }
        return false;
    }

    public static boolean isNearDestination(IRuntimeDataCommonOutput dataProvider, Coordinate reference, Order order, int distanceThreshold) {
        if ((order.districts != null) && (order.districts.size() > 0)) {
            // The last district is taken as the destination.
            return isNearDistrict(dataProvider, reference, order.districts.get(order.districts.size() - 1), distanceThreshold);
        }
        return false;
    }

    // endregion

    // region Internal class

    private static class MonitorState {
        long lastCallAskTime = 0;
        long lastArrivedAskTime = 0;
        long lastFinishedAskTime = 0;

        long firstLocationMatchTime = 0;
    }

    // endregion

    // region Private utilities

    private static boolean isNearDistrict(IRuntimeDataCommonOutput dataProvider, Coordinate reference, Order.OrderDistrict orderDistrict, int distanceThreshold) {

        // With no known position the answer is always false.
        if (reference == null) {
            return false;
        }

        boolean isNear = false;
        // When emptyIsland() is true for the order district's coordinate, the test falls back to a
        // point-in-polygon check against the district polygon from dataProvider; an unknown
        // district id counts as not near.
        if (orderDistrict.coordinate.emptyIsland()) {
            GetDistrictListDTO.District district = dataProvider.getDistrict(orderDistrict.districtId);
            if (district != null) {
                if (GeoUtil.pointInPolygon(district.polygon.longitudes, district.polygon.latitudes, reference.longitude, reference.latitude)) {
                    isNear = true;
                }
            }
        }
        else {
            // Otherwise the position counts as near only when GeoUtil.distanceMeterBetweenPoints
            // is strictly below distanceThreshold.
            if (GeoUtil.distanceMeterBetweenPoints(orderDistrict.coordinate.longitude, orderDistrict.coordinate.latitude, reference.longitude, reference.latitude) < distanceThreshold) {
                isNear = true;
            }
        }

        return isNear;
    }

    // endregion
}
