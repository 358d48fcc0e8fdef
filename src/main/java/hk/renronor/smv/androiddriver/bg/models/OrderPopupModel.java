/*
 * Decides how to alert the driver about current orders each time the order list changes.
 * onCurrentOrderUpdated sorts each order with districts into one of three buckets. Level 1A is an
 * order whose OrderListModel index has reason Queue. Level 1B is an immediate order whose first
 * district contains the last known location. Level 2 is any order while the driver is off duty, or
 * a booking order. Level-1 alerts open the order screen, or show a notification when the device is
 * locked or a display is off. Level-2 alerts post an in-app event or a notification, depending on
 * whether the app is in the background. Two id sets on the one shared instance stop an order from
 * being alerted twice at the same level.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import hk.renronor.smv.androiddriver.bg.objects.events.NewOrderAlertEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.OrderAwaitingActionEvent;
import hk.renronor.smv.androiddriver.ui.fragments.OrderFragment;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonOutput;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;
import hk.renronor.smv.androidlibrary.bg.models.location.base.ILastKnownLocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.Coordinate;
import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.common.OrderIndexAcceptable;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderAssignableReason;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderType;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.GeoUtil;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class OrderPopupModel {

    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static OrderPopupModel sOrderPopupModel;
    private SessionProvider mSessionProvider;

    /**
     * Ids of orders already given a level-1 or level-2 alert; nothing in this class removes them,
     * so each order alerts at most once per level for the life of the instance.
     */
    private HashSet<Long> mPoppedLevel1 = new HashSet<>();
    private HashSet<Long> mPoppedLevel2 = new HashSet<>();

    /**
     * Synchronized so concurrent callers cannot build two instances; the session passed on later
     * calls is ignored.
     */
    public static synchronized OrderPopupModel getInstance(SessionProvider session){
        if (sOrderPopupModel == null)
            sOrderPopupModel = new OrderPopupModel(session);
        return sOrderPopupModel;
    }

    private OrderPopupModel(SessionProvider session){
        mSessionProvider = session;
    }

    /**
     * Runs at most one level-1 alert per call. A 1A order always overwrites the pending runnable,
     * while a 1B order only takes an empty slot. For orders [B1 (1B), A1 (1A), A2 (1A)], only A2
     * is alerted and B1 and A1 stay eligible for later calls. Level-2 alerts fire inside the loop,
     * one per new matching order.
     */
    public synchronized void onCurrentOrderUpdated(Context context, ILastKnownLocationProvider locationProvider,
                                      IRuntimeDataCommonOutput commonRuntimeData){
        OrderListModel orderListModel = OrderListModel.getInstance(mSessionProvider);
        boolean level2Popped = false;
        Runnable level1Popup = null;

        for (Order order : orderListModel.getCurrentOrders(null)){
            if (order.districts == null || order.districts.size() == 0)
                continue;

            // CoordinateRange is passed where isMatchLevel1B expects a Coordinate; a null location
            // makes every order fail the 1B test.
            CoordinateRange coor = locationProvider.getLastKnownLocation();
            if (isMatchLevel1A(order)){
                if (!mPoppedLevel1.contains(order.orderId)){
                    level1Popup = () -> {
                        // The id is recorded only when the runnable actually runs, so an order
                        // that lost the slot or was held back by an awaiting-action event can
                        // still alert on a later update.
                        mPoppedLevel1.add(order.orderId);
                        level1Popup(context, order, true, commonRuntimeData);
                    };
                }
            } else if (isMatchLevel1B(order, coor, commonRuntimeData)) {
                if (!mPoppedLevel1.contains(order.orderId) && level1Popup == null) {
                    level1Popup = () -> {
                        mPoppedLevel1.add(order.orderId);
                        level1Popup(context, order, false, commonRuntimeData);
                    };
                }
            } else if (isMatchLevel2(order)){
                if (!mPoppedLevel2.contains(order.orderId)){
                    mPoppedLevel2.add(order.orderId);
                    // level2Popped is false only for the first level-2 order of this pass, so the
                    // foreground alert event is posted once per call.
                    level2Popup(context, order, level2Popped, commonRuntimeData);
                    level2Popped = true;
                }
            }
        }

        // Any sticky OrderAwaitingActionEvent suppresses this round's level-1 alert entirely.
        OrderAwaitingActionEvent awaitingEvent = EventBus.getDefault().getStickyEvent(OrderAwaitingActionEvent.class);
        if (level1Popup != null && awaitingEvent == null)
            level1Popup.run();
    }

    private boolean isMatchLevel1A(Order order){
        OrderListModel orderListModel = OrderListModel.getInstance(mSessionProvider);
        OrderIndexAcceptable index = orderListModel.findIndex(order.orderId, false);

        return index != null && index.reason.equals(OrderAssignableReason.Queue);
    }

    /**
     * Only immediate orders qualify, and only the first district is tested. It returns false when
     * that district, its server data, its polygon or the location is missing. GeoUtil takes
     * longitude lists first, then the point as longitude, latitude.
     */
    private boolean isMatchLevel1B(Order order, Coordinate coordinate, IRuntimeDataCommonOutput commonRuntimeData){
        if (order.type == OrderType.Immediately){
            Order.OrderDistrict district = order.districts.get(0);
            if (district == null) return false;
            GetDistrictListDTO.District census = commonRuntimeData.getDistrict(district.districtId);
            if (census == null) return false;
            if (coordinate == null || census.polygon == null) return false;

                java.util.List<Double> lats = census.polygon.latitudes;
                java.util.List<Double> lons = census.polygon.longitudes;

                return GeoUtil.pointInPolygon(lons, lats, coordinate.longitude, coordinate.latitude);
        }

        return false;
    }

    /**
     * Evaluated only after both level-1 tests fail, so a queue-assigned order never reaches level
     * 2. Off duty as Driver, every remaining order matches; on duty, only booking orders do.
     */
    private boolean isMatchLevel2(Order order){
        OrderListModel orderListModel = OrderListModel.getInstance(mSessionProvider);
        if (!orderListModel.isOnDuty(UserRole.Driver))
            return true;

        if (order.type == OrderType.Booking)
            return true;
        return false;
    }

    private void level1Popup(Context context, Order order, boolean requireAction, IRuntimeDataCommonOutput commonRuntimeData){
        boolean keyguardLock = false;
        boolean displayNotOn = false;

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // isDeviceLocked needs API 22, so older devices rely on the keyguard state alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            keyguardLock = km.isKeyguardLocked() || km.isDeviceLocked();
        else
            keyguardLock = km.isKeyguardLocked();

        DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        // Display state needs API 20; below it displayNotOn stays false and only the lock decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Display[] displays = dm.getDisplays();
            for (Display display : displays){
                // One display that is not fully on is enough to fall back to a notification.
                if (display.getState() != Display.STATE_ON){
                    displayNotOn = true;
                    break;
                }
            }
        }

        if (keyguardLock || displayNotOn) {
            notificationPopup(context, order, requireAction, getAutoDismissDuration(order), commonRuntimeData);
        } else {
            IntentModel.OrderIntentBuilder builder = new IntentModel.OrderIntentBuilder(context)
                    .withMode(OrderFragment.MODE_DRIVER)
                    .withId(order.orderId)
                    .withSoundAlert();

            // Only 1A alerts ask the order screen to require an action.
            if (requireAction)
                builder.withRequireAction();

            Intent intent = builder.build();
            context.startActivity(intent);
        }
    }

    private void level2Popup(Context context, Order order, boolean warned, IRuntimeDataCommonOutput commonRuntimeData){
        boolean isBackground = AppStateModel.getInstance().isBackground();

        if (!isBackground) {
            if (!warned)
                EventBus.getDefault().post(new NewOrderAlertEvent());
        } else {
            // In the background every level-2 order gets its own Level3 notification, whatever
            // warned says.
            NotificationModel.orderNotification(context, commonRuntimeData, order,
                    NotificationModel.OrderNotificationLevel.Level3, getAutoDismissDuration(order));
        }
    }

    private void notificationPopup(Context context, Order order, boolean requireAction, long autoDismissDuration, IRuntimeDataCommonOutput commonRuntimeData){
        // Action-required alerts map to Level1 and the rest to Level2.
        NotificationModel.OrderNotificationLevel level = requireAction ?
                NotificationModel.OrderNotificationLevel.Level1: NotificationModel.OrderNotificationLevel.Level2;

        NotificationModel.orderNotification(context, commonRuntimeData, order, level, autoDismissDuration);
    }

    /**
     * Finds the order's index and scales (endTime - now - 1) by 1000. For endTime 1000 and server
     * time 940, this gives 59000. With no matching index the result is 0; with several, the last
     * one wins. An end time already passed gives a negative value.
     */
    private long getAutoDismissDuration(Order order){
        OrderListModel orderListModel = OrderListModel.getInstance(mSessionProvider);

        long autoDismiss = 0;
        for (OrderIndexAcceptable index : orderListModel.getCurrentOrderIndies()){
            if (index.orderId != order.orderId) continue;

            autoDismiss = (index.endTime - ServerTime.getServerTime() - 1)
                    * 1000;
        }

        return autoDismiss;
    }
}
