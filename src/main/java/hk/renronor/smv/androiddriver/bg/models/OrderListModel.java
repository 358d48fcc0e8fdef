/*
 * Keeps an in-memory index of orders and refreshes it by polling three server streams on Clock
 * timers: acceptable current orders for the driver, the driver's own orders, and the client's own
 * orders. Each start method installs a ClockDelegate whose tick obtains a session and fires a
 * caller. Caller success hands off to the matching parser, while caller and parser failures both
 * go to one fail method per stream; the success and fail methods together keep an in-flight
 * counter and a consecutive-error counter. Successful fetches replace the id lists, forward them
 * to OrderPendingModel through mHandler, and post EventBus events. A processor delegate with
 * interval 1 filters the current list by a time window into the set of displayed orders, and
 * pushes and rejections also change which orders are current.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.os.Bundle;
import android.os.Handler;

import hk.renronor.smv.androiddriver.bg.objects.events.ClientMyOrderUpdateFailEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.ClientMyOrderUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderNumberChangedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderProcessCompleteEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderUpdateFailEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.CurrentOrderUpdatedEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverMyOrderUpdateFailEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverMyOrderUpdatedEvent;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetClientMyOrderCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverCurrentOrderCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.GetDriverMyOrderCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetClientMyOrderParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverCurrentOrderParser;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.GetDriverMyOrderParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.clock.Clock;
import hk.renronor.smv.androidlibrary.bg.clock.ClockDelegate;
import hk.renronor.smv.androidlibrary.bg.models.order.OrderDataModel;
import hk.renronor.smv.androidlibrary.bg.models.order.OrderPendingModel;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.common.OrderIndex;
import hk.renronor.smv.androidlibrary.bg.objects.common.OrderIndexAcceptable;
import hk.renronor.smv.androidlibrary.bg.objects.common.PushMessage;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDriverCurrentOrderDTO;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.common.GetCommonMyOrderDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderStatus;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderType;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.events.OrderUpdatedEvent;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OrderListModel {
    /**
     * Tag passed to LogUtil, taken from the runtime class's simple name.
     */
    private final String LogName = getClass().getSimpleName();

    private SessionProvider mSessionProvider;
    /**
     * Sole instance, created lazily by getInstance.
     */
    private static OrderListModel sOrderListModel = null;

    /**
     * Offsets added to server time in currentOrderProcessor. An order is shown once its startTime
     * is at or before now + START_THRESHOLD and while its endTime is at or after now +
     * END_THRESHOLD; with now = 1000 that means startTime <= 999 and endTime >= 995.
     */
    private static final int START_THRESHOLD = -1;
    private static final int END_THRESHOLD = -5;
    /**
     * Width of the grace band for an order shown on the previous run: it stays shown while
     * startTime - (now + START_THRESHOLD) is strictly between 0 and this value.
     */
    private static final int SHOWHIDE_THRESHOLD = 5;
    /**
     * Cap per stream on requests counted as in flight; a tick that finds its counter at this value
     * returns without fetching.
     */
    private static final int MAX_CONCURRENT_ON_FLYING = 3;
    /**
     * Consecutive failures absorbed silently per stream; the failure after the counter reaches
     * this value, and every later one until a success, posts a sticky fail event.
     */
    private static final int WARNING_UPDATE_ERROR_COUNT = 4;

    private Bundle mBundle = new Bundle();
    private GetDriverCurrentOrderCaller mGetDriverCurrentOrderCaller;
    private GetDriverMyOrderCaller mGetDriverMyOrderCaller;
    private GetClientMyOrderCaller mGetClientMyOrderCaller;
    private GetDriverCurrentOrderParser mGetDriverCurrentOrderParser;
    private GetDriverMyOrderParser mGetDriverMyOrderParser;
    private GetClientMyOrderParser mGetClientMyOrderParser;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructed
     * the singleton; all OrderPendingModel notifications run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Roles captured by the start methods and read later by ticks, fetches and the processor; each
     * stays null until its start method runs.
     */
    private UserRole mDriverCurrentOrderUserRole;
    private UserRole mDriverMyOrderUserRole;
    private UserRole mClientMyOrderUserRole;

    /**
     * The start methods remove any earlier delegate before adding a new one, so at most one of
     * each kind is registered with Clock by this object.
     */
    private ClockDelegate mCurrentOrderProcessorDelegate = null;

    private ClockDelegate mUpdateCurrentOrderDelegate = null;
    private ClockDelegate mUpdateDriverMyOrderDelegate = null;
    private ClockDelegate mUpdateClientMyOrderDelegate = null;

    /**
     * Requests begun by a tick and not yet ended by a success or fail method. Volatile for
     * cross-thread reads; increments and decrements happen inside synchronized methods.
     */
    private volatile int mUpdateCurrentOrderOnFlying = 0;
    private volatile int mUpdateDriverMyOrderOnFlying = 0;
    private volatile int mUpdateClientMyOrderOnFlying = 0;

    /**
     * Consecutive failures per stream, reset to zero by a success and by the start and stop
     * methods.
     */
    private int mUpdateCurrentOrderErrorCount = 0;
    private int mUpdateDriverMyOrderErrorCount = 0;
    private int mUpdateClientMyOrderErrorCount = 0;

    /**
     * Counts last sent in CurrentOrderNumberChangedEvent; starting at -1 makes the first processor
     * run post even when both counts are zero.
     */
    private int mLastCurrentBookingOrderNumber = -1;
    private int mLastCurrentImmediateOrderNumber = -1;

    /**
     * Acceptable orders from the last current-order fetch plus pushes received since, minus
     * rejected ids. Each list and set below is locked on itself.
     */
    private final List<OrderIndexAcceptable> mCurrentOrderIds = new ArrayList<>();
    /**
     * Entries that had passed their endTime and that the latest current-order fetch no longer
     * returned; rebuilt on each current-order success.
     */
    private final List<OrderIndexAcceptable> mMissingOrderIds = new ArrayList<>();
    /**
     * Replaced wholesale on each driver or client my-order success; onEvent and the getters
     * resolve ids against these lists.
     */
    private final List<OrderIndex> mDriverInprogressOrderIds = new ArrayList<>();
    private final List<OrderIndex> mDriverRecentOrderIds = new ArrayList<>();
    private final List<OrderIndex> mClientInprogressOrderIds = new ArrayList<>();
    private final List<OrderIndex> mClientRecentOrderIds = new ArrayList<>();
    /**
     * Orders chosen by currentOrderProcessor for display, with their ids mirrored in
     * mCurrentShownOrderIds so the next run can tell which orders were already shown.
     */
    private final HashSet<Order> mCurrentAllOrders = new HashSet<>();
    private final HashSet<Long> mCurrentShownOrderIds = new HashSet<>();
    /**
     * Ids the driver rejected. Only additions occur here, so a rejected id stays excluded from the
     * current list and the display for the life of the singleton.
     */
    private final HashSet<Long> mRejectedIds = new HashSet<>();

    /**
     * setupApi runs first so callers and parsers exist before anything can trigger a fetch;
     * registration then lets onEvent receive OrderUpdatedEvent, and nothing here unregisters.
     */
    private OrderListModel(SessionProvider sessionProvider) {
        mSessionProvider = sessionProvider;

        setupApi();

        EventBus.getDefault().register(this);
    }

    /**
     * Class-level synchronization ensures concurrent first calls build only one instance. The
     * sessionProvider of the first call is kept and later arguments are ignored.
     */
    public synchronized static OrderListModel getInstance(SessionProvider sessionProvider) {
        if (sOrderListModel == null) {
            sOrderListModel = new OrderListModel(sessionProvider);
        }

        return sOrderListModel;
    }

    /**
     * Maps server-side order changes onto the my-order lists. For each id the driver in-progress
     * list is searched, then the recent list while no driver match has been found, and likewise
     * for the client lists. The loop ends once both flags are set, and each event type is posted
     * at most once however many ids match. Example: ids [7, 9], with 7 in driver recent and 9 in
     * client in-progress, post both events.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(OrderUpdatedEvent event) {
        boolean updateDriverMyOrder = false;
        boolean updateClientMyOrder = false;

        for (long orderId : event.orderIds) {
            synchronized (mDriverInprogressOrderIds) {
                for (OrderIndex orderIndex : mDriverInprogressOrderIds) {
                    if (orderIndex.orderId == orderId) {
                        updateDriverMyOrder = true;
                        break;
                    }
                }
            }
            if (!updateDriverMyOrder) {
                synchronized (mDriverRecentOrderIds) {
                    for (OrderIndex orderIndex : mDriverRecentOrderIds) {
                        if (orderIndex.orderId == orderId) {
                            updateDriverMyOrder = true;
                            break;
                        }
                    }
                }
            }

            synchronized (mClientInprogressOrderIds) {
                for (OrderIndex orderIndex : mClientInprogressOrderIds) {
                    if (orderIndex.orderId == orderId) {
                        updateClientMyOrder = true;
                        break;
                    }
                }
            }
            if (!updateClientMyOrder) {
                synchronized (mClientRecentOrderIds) {
                    for (OrderIndex orderIndex : mClientRecentOrderIds) {
                        if (orderIndex.orderId == orderId) {
                            updateClientMyOrder = true;
                            break;
                        }
                    }
                }
            }

            if (updateDriverMyOrder && updateClientMyOrder) {
                break;
            }
        }

        if (updateDriverMyOrder) {
            EventBus.getDefault().post(new DriverMyOrderUpdatedEvent());
        }
        if (updateClientMyOrder) {
            EventBus.getDefault().post(new ClientMyOrderUpdatedEvent());
        }
    }

    /**
     * True when any driver in-progress order found in OrderDataModel has status InProgress; ids
     * not cached there are ignored, and an empty list gives false.
     */
    public boolean isOnDuty(UserRole userRole) {
        List<Order> orders = getDriverInprogressOrders(userRole);

        for (Order order : orders) {
            if (order.status == OrderStatus.InProgress) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches the current list first and then, only when asked, the missing list; returns the
     * first entry with that id, or null.
     */
    public OrderIndexAcceptable findIndex(long orderId, boolean checkMissingOrders) {
        synchronized (mCurrentOrderIds) {
            for (OrderIndexAcceptable orderIndex : mCurrentOrderIds) {
                if (orderIndex.orderId == orderId) {
                    return orderIndex;
                }
            }
        }

        if (checkMissingOrders) {
            synchronized (mMissingOrderIds) {
                for (OrderIndexAcceptable orderIndex : mMissingOrderIds) {
                    if (orderIndex.orderId == orderId) {
                        return orderIndex;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns a copy taken under the list's lock, so callers can iterate without holding it.
     */
    public List<OrderIndexAcceptable> getMissingOrderIndies() {
        synchronized (mMissingOrderIds) {
            return new ArrayList<>(mMissingOrderIds);
        }
    }

    public List<OrderIndexAcceptable> getCurrentOrderIndies() {
        synchronized (mCurrentOrderIds) {
            return new ArrayList<>(mCurrentOrderIds);
        }
    }

    /**
     * Null returns every displayed order, Immediately or Booking filter by type, and any other
     * type yields an empty list. The result follows HashSet iteration order, so no ordering can be
     * relied on.
     */
    public List<Order> getCurrentOrders(OrderType orderType) {
        HashSet<Order> orders = new HashSet<>();

        synchronized (mCurrentAllOrders) {
            if (orderType == null) {
                orders.addAll(mCurrentAllOrders);
            } else if (orderType == OrderType.Immediately) {
                for (Order order : mCurrentAllOrders) {
                    if (order.type == OrderType.Immediately) {
                        orders.add(order);
                    }
                }
            } else if (orderType == OrderType.Booking) {
                for (Order order : mCurrentAllOrders) {
                    if (order.type == OrderType.Booking) {
                        orders.add(order);
                    }
                }
            }
        }

        return new ArrayList<>(orders);
    }

    /**
     * Resolves each stored id through OrderDataModel for the given role, holding the list's lock
     * during the lookups. Ids with no cached order are left out, so the result can be shorter than
     * the index list.
     */
    public List<Order> getDriverInprogressOrders(UserRole userRole) {
        List<Order> orders = new ArrayList<>();

        synchronized (mDriverInprogressOrderIds) {
            for (OrderIndex orderIndex : mDriverInprogressOrderIds) {
                Order order = OrderDataModel.getInstance(mSessionProvider).getOrder(userRole, orderIndex.orderId);
                if (order != null) {
                    orders.add(order);
                }
            }
        }

        return orders;
    }

    /**
     * Same resolution as getDriverInprogressOrders, over the driver's recent list.
     */
    public List<Order> getDriverRecentOrders(UserRole userRole) {
        List<Order> orders = new ArrayList<>();

        synchronized (mDriverRecentOrderIds) {
            for (OrderIndex orderIndex : mDriverRecentOrderIds) {
                Order order = OrderDataModel.getInstance(mSessionProvider).getOrder(userRole, orderIndex.orderId);
                if (order != null) {
                    orders.add(order);
                }
            }
        }

        return orders;
    }

    /**
     * Same resolution over the client's in-progress list.
     */
    public List<Order> getClientInprogressOrders(UserRole userRole) {
        List<Order> orders = new ArrayList<>();

        synchronized (mClientInprogressOrderIds) {
            for (OrderIndex orderIndex : mClientInprogressOrderIds) {
                Order order = OrderDataModel.getInstance(mSessionProvider).getOrder(userRole, orderIndex.orderId);
                if (order != null) {
                    orders.add(order);
                }
            }
        }

        return orders;
    }

    /**
     * Same resolution over the client's recent list.
     */
    public List<Order> getClientRecentOrders(UserRole userRole) {
        List<Order> orders = new ArrayList<>();

        synchronized (mClientRecentOrderIds) {
            for (OrderIndex orderIndex : mClientRecentOrderIds) {
                Order order = OrderDataModel.getInstance(mSessionProvider).getOrder(userRole, orderIndex.orderId);
                if (order != null) {
                    orders.add(order);
                }
            }
        }

        return orders;
    }

    /**
     * Replaces both current-order timers, a fetch delegate at intervalInSec and the processor at
     * interval 1, then zeroes the counters. Calling it again is how the interval or role is
     * changed.
     */
    public synchronized void startUpdateCurrentOrder(UserRole userRole, int intervalInSec) {
        mDriverCurrentOrderUserRole = userRole;

        if (mUpdateCurrentOrderDelegate != null) {
            Clock.removeDelegate(mUpdateCurrentOrderDelegate);
        }
        if (mCurrentOrderProcessorDelegate != null) {
            Clock.removeDelegate(mCurrentOrderProcessorDelegate);
        }

        mUpdateCurrentOrderDelegate = new ClockDelegate(intervalInSec, this::onUpdateCurrentOrder);
        mCurrentOrderProcessorDelegate = new ClockDelegate(1L, this::currentOrderProcessor);

        Clock.addDelegate(mUpdateCurrentOrderDelegate);
        Clock.addDelegate(mCurrentOrderProcessorDelegate);

        mUpdateCurrentOrderOnFlying = 0;
        mUpdateCurrentOrderErrorCount = 0;
    }

    /**
     * Removes both timers and zeroes the counters; the id lists and displayed orders keep their
     * last contents.
     */
    public synchronized void stopUpdateCurrentOrder() {
        if (mUpdateCurrentOrderDelegate != null) {
            Clock.removeDelegate(mUpdateCurrentOrderDelegate);
        }
        if (mCurrentOrderProcessorDelegate != null) {
            Clock.removeDelegate(mCurrentOrderProcessorDelegate);
        }

        mUpdateCurrentOrderOnFlying = 0;
        mUpdateCurrentOrderErrorCount = 0;
    }

    /**
     * Asks the fetch delegate to run at once; does nothing before the first start call.
     */
    public void updateCurrentOrderNow() {
        if (mUpdateCurrentOrderDelegate != null) {
            mUpdateCurrentOrderDelegate.runASAP();
        }
    }

    /**
     * Same replace-then-reset pattern as startUpdateCurrentOrder, with a single fetch delegate and
     * no processor.
     */
    public synchronized void startUpdateDriverMyOrder(UserRole userRole, int intervalInSec) {
        mDriverMyOrderUserRole = userRole;

        if (mUpdateDriverMyOrderDelegate != null) {
            Clock.removeDelegate(mUpdateDriverMyOrderDelegate);
        }
        mUpdateDriverMyOrderDelegate = new ClockDelegate(intervalInSec, this::onUpdateDriverMyOrder);
        Clock.addDelegate(mUpdateDriverMyOrderDelegate);

        mUpdateDriverMyOrderOnFlying = 0;
        mUpdateDriverMyOrderErrorCount = 0;
    }

    public synchronized void stopUpdateDriverMyOrder() {
        if (mUpdateDriverMyOrderDelegate != null) {
            Clock.removeDelegate(mUpdateDriverMyOrderDelegate);
        }

        mUpdateDriverMyOrderOnFlying = 0;
        mUpdateDriverMyOrderErrorCount = 0;
    }

    /**
     * Runs the driver my-order fetch early; does nothing before the first start call.
     */
    public void updateDrierMyOrderNow() {
        if (mUpdateDriverMyOrderDelegate != null) {
            mUpdateDriverMyOrderDelegate.runASAP();
        }
    }

    /**
     * Client counterpart of startUpdateDriverMyOrder.
     */
    public synchronized void startUpdateClientMyOrder(UserRole userRole, int intervalInSec) {
        mClientMyOrderUserRole = userRole;

        if (mUpdateClientMyOrderDelegate != null) {
            Clock.removeDelegate(mUpdateClientMyOrderDelegate);
        }
        mUpdateClientMyOrderDelegate = new ClockDelegate(intervalInSec, this::onUpdateClientMyOrder);
        Clock.addDelegate(mUpdateClientMyOrderDelegate);

        mUpdateClientMyOrderOnFlying = 0;
        mUpdateClientMyOrderErrorCount = 0;
    }

    public synchronized void stopUpdateClientMyOrder() {
        if (mUpdateClientMyOrderDelegate != null) {
            Clock.removeDelegate(mUpdateClientMyOrderDelegate);
        }

        mUpdateClientMyOrderOnFlying = 0;
        mUpdateClientMyOrderErrorCount = 0;
    }

    public void updateClientMyOrderNow() {
        if (mUpdateClientMyOrderDelegate != null) {
            mUpdateClientMyOrderDelegate.runASAP();
        }
    }

    /**
     * Records a pushed acceptable order so it can be displayed before the next poll. The index
     * built from the push is appended only when no entry has that id; an existing entry is kept
     * unchanged. OrderPendingModel is notified on mHandler with the built item in both cases.
     */
    public synchronized void gotPushAcceptable(UserRole userRole, PushMessage pushMessage) {
        OrderIndexAcceptable item = new OrderIndexAcceptable();
        item.orderId = pushMessage.orderId;
        item.lastChangeTime = pushMessage.lastChangeTime;
        item.reason = pushMessage.reason;
        item.startTime = pushMessage.startTime;
        item.endTime = pushMessage.endTime;

        synchronized (mCurrentOrderIds) {
            boolean found = false;
            for (OrderIndexAcceptable orderIndex : mCurrentOrderIds) {
                if (orderIndex.orderId == item.orderId) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                mCurrentOrderIds.add(item);
            }
        }

        mHandler.post(() -> {
            OrderPendingModel.getInstance(mSessionProvider).onPushReceived(userRole, item);
        });
    }

    /**
     * currentOrderProcessor skips this id from its next run on, and the next current-order success
     * drops it from mCurrentOrderIds.
     */
    public void rejectedOrder(long orderId) {
        synchronized (mRejectedIds) {
            mRejectedIds.add(orderId);
        }
    }

    /**
     * A caller's success only triggers its parser's parseLast, and the parser's callback delivers
     * the DTO to the success method. Network errors and parse errors both reach the same fail
     * method, which decrements that stream's in-flight counter.
     */
    private void setupApi() {
        mGetDriverCurrentOrderCaller = new GetDriverCurrentOrderCaller(mBundle);
        mGetDriverCurrentOrderCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mGetDriverCurrentOrderParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                updateCurrentOrderFail(e);
            }
        });

        mGetDriverMyOrderCaller = new GetDriverMyOrderCaller(mBundle);
        mGetDriverMyOrderCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mGetDriverMyOrderParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                updateDriverMyOrderFail(e);
            }
        });

        mGetClientMyOrderCaller = new GetClientMyOrderCaller(mBundle);
        mGetClientMyOrderCaller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override
            public void onSuccess(RequestCaller caller) {
                mGetClientMyOrderParser.parseLast();
            }

            @Override
            public void onFailure(RequestCaller caller, Exception e) {
                updateClientMyOrderFail(e);
            }
        });

        mGetDriverCurrentOrderParser = new GetDriverCurrentOrderParser(mBundle);
        // All three parsers get the same mode and the same success and failure routing pattern.
        mGetDriverCurrentOrderParser.setMode(true, true);
        mGetDriverCurrentOrderParser.setCallback(new GetDriverCurrentOrderParser.Callback() {
            @Override
            public void onSuccess(GetDriverCurrentOrderDTO dto) {
                updateCurrentOrderSuccess(dto.acceptables);
            }

            @Override
            public void onFailure(Exception e) {
                updateCurrentOrderFail(e);
            }
        });

        mGetDriverMyOrderParser = new GetDriverMyOrderParser(mBundle);
        mGetDriverMyOrderParser.setMode(true, true);
        mGetDriverMyOrderParser.setCallback(new GetDriverMyOrderParser.Callback() {
            @Override
            public void onSuccess(GetCommonMyOrderDTO dto) {
                updateDriverMyOrderSuccess(dto.inprogresses, dto.recents);
            }

            @Override
            public void onFailure(Exception e) {
                updateDriverMyOrderFail(e);
            }
        });

        mGetClientMyOrderParser = new GetClientMyOrderParser(mBundle);
        mGetClientMyOrderParser.setMode(true, true);
        mGetClientMyOrderParser.setCallback(new GetClientMyOrderParser.Callback() {
            @Override
            public void onSuccess(GetCommonMyOrderDTO dto) {
                updateClientMyOrderSuccess(dto.inprogresses, dto.recents);
            }

            @Override
            public void onFailure(Exception e) {
                updateClientMyOrderFail(e);
            }
        });
    }


    /**
     * Merges a fresh list of acceptable orders. Before replacing, it marks as missing each old
     * entry whose endTime is already before server time, that the new list lacks, and that is not
     * rejected; entries still within their endTime are never marked missing. Example: old ids 1
     * (expired), 2 (not expired) and 3 (expired, rejected) with an empty new list give missing =
     * [1].
     */
    private synchronized void updateCurrentOrderSuccess(List<OrderIndexAcceptable> orderIndies) {
        // Find missing order.
        HashSet<Long> rejectedIds = new HashSet<>(mRejectedIds);
        List<OrderIndexAcceptable> missingOrders = new ArrayList<>();

        synchronized (mCurrentOrderIds) {
            mainLoop:
            for (OrderIndexAcceptable orderIndex : mCurrentOrderIds) {
                if (orderIndex.endTime >= ServerTime.getServerTime()) {
                    continue;
                }

                for (OrderIndexAcceptable newOrderIndex : orderIndies) {
                    if (newOrderIndex.orderId == orderIndex.orderId) {
                        continue mainLoop;
                    }
                }

                if (!rejectedIds.contains(orderIndex.orderId)) {
                    missingOrders.add(orderIndex);
                }
            }

            // The server's list replaces the old one minus rejected ids, so a pushed entry not
            // returned by the server is dropped here.
            mCurrentOrderIds.clear();
            for (OrderIndexAcceptable orderIndex : orderIndies) {
                if (rejectedIds.contains(orderIndex.orderId)) {
                    continue;
                }

                mCurrentOrderIds.add(orderIndex);
            }
        }

        synchronized (mMissingOrderIds) {
            mMissingOrderIds.clear();
            mMissingOrderIds.addAll(missingOrders);
        }

        // OrderPendingModel receives the server list unfiltered, rejected ids included.
        mHandler.post(() -> {
            OrderPendingModel.getInstance(mSessionProvider).onFetchCurrentOrder(mDriverCurrentOrderUserRole, orderIndies);
        });

        // Post event.
        EventBus.getDefault().post(new CurrentOrderUpdatedEvent());
        // Clears any sticky fail event left by earlier failures, so subscribers see the stream as
        // healthy again.
        EventBus.getDefault().removeStickyEvent(CurrentOrderUpdateFailEvent.class);

        // Reset properties.
        mUpdateCurrentOrderErrorCount = 0;
        mUpdateCurrentOrderOnFlying -= 1;

        LogUtil.i(LogName, "UpdateCurrentOrderSuccess");
    }

    /**
     * Replaces both driver lists and passes in-progress followed by recent indices to
     * OrderPendingModel on mHandler. DriverMyOrderUpdatedEvent is posted on every success, whether
     * or not anything changed.
     */
    private synchronized void updateDriverMyOrderSuccess(List<OrderIndex> inprogressOrders, List<OrderIndex> recentOrders) {
        synchronized (mDriverInprogressOrderIds) {
            mDriverInprogressOrderIds.clear();
            mDriverInprogressOrderIds.addAll(inprogressOrders);
        }
        synchronized (mDriverRecentOrderIds) {
            mDriverRecentOrderIds.clear();
            mDriverRecentOrderIds.addAll(recentOrders);
        }

        List<OrderIndex> orderIndies = new ArrayList<>();
        orderIndies.addAll(inprogressOrders);
        orderIndies.addAll(recentOrders);

        mHandler.post(() -> {
            OrderPendingModel.getInstance(mSessionProvider).onFetchMyOrder(mDriverMyOrderUserRole, orderIndies);
        });

        EventBus.getDefault().post(new DriverMyOrderUpdatedEvent());
        EventBus.getDefault().removeStickyEvent(DriverMyOrderUpdateFailEvent.class);

        mUpdateDriverMyOrderErrorCount = 0;
        mUpdateDriverMyOrderOnFlying -= 1;

        LogUtil.i(LogName, "UpdateDriverMyOrderSuccess");
    }

    /**
     * Client counterpart of updateDriverMyOrderSuccess, using the client lists, role and events.
     */
    private synchronized void updateClientMyOrderSuccess(List<OrderIndex> inprogressOrders, List<OrderIndex> recentOrders) {
        synchronized (mClientInprogressOrderIds) {
            mClientInprogressOrderIds.clear();
            mClientInprogressOrderIds.addAll(inprogressOrders);
        }
        synchronized (mClientRecentOrderIds) {
            mClientRecentOrderIds.clear();
            mClientRecentOrderIds.addAll(recentOrders);
        }

        List<OrderIndex> orderIndies = new ArrayList<>();
        orderIndies.addAll(inprogressOrders);
        orderIndies.addAll(recentOrders);

        mHandler.post(() -> {
            OrderPendingModel.getInstance(mSessionProvider).onFetchMyOrder(mClientMyOrderUserRole, orderIndies);
        });

        EventBus.getDefault().post(new ClientMyOrderUpdatedEvent());
        EventBus.getDefault().removeStickyEvent(ClientMyOrderUpdateFailEvent.class);

        mUpdateClientMyOrderErrorCount = 0;
        mUpdateClientMyOrderOnFlying -= 1;

        LogUtil.i(LogName, "UpdateClientMyOrderSuccess");
    }


    /**
     * Counts a failed current-order request. The counter stops at WARNING_UPDATE_ERROR_COUNT:
     * failures one to four only increment it, and the fifth consecutive failure and each later one
     * post a sticky CurrentOrderUpdateFailEvent, which the next success removes.
     */
    private synchronized void updateCurrentOrderFail(Exception e) {
        e.printStackTrace();

        if (mUpdateCurrentOrderErrorCount < WARNING_UPDATE_ERROR_COUNT) {
            mUpdateCurrentOrderErrorCount += 1;
        } else {
            EventBus.getDefault().postSticky(new CurrentOrderUpdateFailEvent());
        }
        // Decremented on every failure so later ticks can fetch again once below the cap.
        mUpdateCurrentOrderOnFlying -= 1;

        LogUtil.e(LogName, String.format("UpdateCurrentOrderFail, Exception: %s", e.toString()));
    }

    /**
     * Same counting as updateCurrentOrderFail, for driver my-order requests.
     */
    private synchronized void updateDriverMyOrderFail(Exception e) {
        e.printStackTrace();

        if (mUpdateDriverMyOrderErrorCount < WARNING_UPDATE_ERROR_COUNT) {
            mUpdateDriverMyOrderErrorCount += 1;
        } else {
            EventBus.getDefault().postSticky(new DriverMyOrderUpdateFailEvent());
        }
        mUpdateDriverMyOrderOnFlying -= 1;

        LogUtil.e(LogName, String.format("UpdateDriverMyOrderFail, Exception: %s", e.toString()));
    }

    /**
     * Same counting as updateCurrentOrderFail, for client my-order requests.
     */
    private synchronized void updateClientMyOrderFail(Exception e) {
        e.printStackTrace();

        if (mUpdateClientMyOrderErrorCount < WARNING_UPDATE_ERROR_COUNT) {
            mUpdateClientMyOrderErrorCount += 1;
        } else {
            EventBus.getDefault().postSticky(new ClientMyOrderUpdateFailEvent());
        }
        mUpdateClientMyOrderOnFlying -= 1;

        LogUtil.e(LogName, String.format("UpdateClientMyOrderFail, Exception: %s", e.toString()));
    }


    /**
     * Rebuilds the displayed set from mCurrentOrderIds on each run. With now = 1000 the bounds are
     * 999 and 995: an order shows when startTime <= 999 and endTime >= 995. An order shown on the
     * previous run also stays shown while startTime lies strictly between 999 and 1004 and endTime
     * >= 995, so a startTime just past the bound does not hide it; startTime 1004 gives timeDiff 5
     * and fails.
     */
    private synchronized void currentOrderProcessor() {
        long now = ServerTime.getServerTime();
        long startTime = now + START_THRESHOLD;
        long endTime = now + END_THRESHOLD;
        // Snapshot of the previous run's ids, taken before the clear below, which the grace rule
        // reads.
        HashSet<Long> oldCurrentOrderIds = new HashSet<>(mCurrentShownOrderIds);

        synchronized (mCurrentShownOrderIds) {
            mCurrentShownOrderIds.clear();
        }
        synchronized (mCurrentAllOrders) {
            mCurrentAllOrders.clear();
        }

        synchronized (mCurrentOrderIds) {
            for (OrderIndexAcceptable orderIndex : mCurrentOrderIds) {
                // Rejected ids are skipped here even before the next fetch removes them from the
                // list.
                if (mRejectedIds.contains(orderIndex.orderId)) {
                    continue;
                }

                long timeDiff = orderIndex.startTime - startTime;

                boolean shouldShow = false;
                if (orderIndex.startTime <= startTime && orderIndex.endTime >= endTime) {
                    shouldShow = true;
                } else if (oldCurrentOrderIds.contains(orderIndex.orderId) && timeDiff > 0 && timeDiff < SHOWHIDE_THRESHOLD && orderIndex.endTime >= endTime) {
                    shouldShow = true;
                }

                if (shouldShow) {
                    // An order not yet cached in OrderDataModel is left out this run and checked
                    // again on the next.
                    Order order = OrderDataModel.getInstance(mSessionProvider).getOrder(mDriverCurrentOrderUserRole, orderIndex.orderId);

                    if (order != null) {
                        synchronized (mCurrentShownOrderIds) {
                            mCurrentShownOrderIds.add(order.orderId);
                        }
                        synchronized (mCurrentAllOrders) {
                            mCurrentAllOrders.add(order);
                        }
                    }
                }
            }
        }

        // Posted after every run, even when the displayed set is unchanged.
        EventBus.getDefault().post(new CurrentOrderProcessCompleteEvent());

        int currentImmediateOrderNumber = 0;
        int currentBookingOrderNumber = 0;
        synchronized (mCurrentAllOrders) {
            for (Order order : mCurrentAllOrders) {
                // Every type other than Booking is counted as immediate.
                if (order.type == OrderType.Booking) {
                    currentBookingOrderNumber += 1;
                } else {
                    currentImmediateOrderNumber += 1;
                }
            }
        }

        // The sticky count event is posted only on change, with the total first; going from 2
        // immediate and 0 booking to 2 and 1 posts (3, 2, 1).
        if (mLastCurrentImmediateOrderNumber != currentImmediateOrderNumber || mLastCurrentBookingOrderNumber != currentBookingOrderNumber) {
            EventBus.getDefault().postSticky(new CurrentOrderNumberChangedEvent(currentImmediateOrderNumber + currentBookingOrderNumber, currentImmediateOrderNumber, currentBookingOrderNumber));
            mLastCurrentImmediateOrderNumber = currentImmediateOrderNumber;
            mLastCurrentBookingOrderNumber = currentBookingOrderNumber;
        }
    }

    /**
     * Current-order tick: returns when three requests are already counted in flight, otherwise
     * counts one and asks SessionProvideModel for a granted session. The ids are read inside the
     * session callback, so they include pushes received while waiting.
     */
    private synchronized void onUpdateCurrentOrder() {
        if (mUpdateCurrentOrderOnFlying >= MAX_CONCURRENT_ON_FLYING) {
            return;
        }

        mUpdateCurrentOrderOnFlying += 1;
        SessionProvideModel.getInstance().getSessionGranted(mDriverCurrentOrderUserRole, session -> {
            List<Long> orderIds = new ArrayList<>();
            synchronized (mCurrentOrderIds) {
                for (OrderIndexAcceptable orderIndex : mCurrentOrderIds) {
                    orderIds.add(orderIndex.orderId);
                }
            }

            mGetDriverCurrentOrderCaller.fetch(session.sessionId, orderIds);
        });
    }

    /**
     * Driver my-order tick with the same in-flight cap; the fetch sends only the session id.
     */
    private synchronized void onUpdateDriverMyOrder() {
        if (mUpdateDriverMyOrderOnFlying >= MAX_CONCURRENT_ON_FLYING) {
            return;
        }

        mUpdateDriverMyOrderOnFlying += 1;
        SessionProvideModel.getInstance().getSessionGranted(mDriverMyOrderUserRole, session -> {
            mGetDriverMyOrderCaller.fetch(session.sessionId);
        });
    }

    /**
     * Client my-order tick, same as the driver tick but with the client role and caller.
     */
    private synchronized void onUpdateClientMyOrder() {
        if (mUpdateClientMyOrderOnFlying >= MAX_CONCURRENT_ON_FLYING) {
            return;
        }

        mUpdateClientMyOrderOnFlying += 1;
        SessionProvideModel.getInstance().getSessionGranted(mClientMyOrderUserRole, session -> {
            mGetClientMyOrderCaller.fetch(session.sessionId);
        });
    }
}
