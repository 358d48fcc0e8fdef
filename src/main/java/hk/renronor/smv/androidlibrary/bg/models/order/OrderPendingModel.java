/*
 * Collects order ids that need downloading, per user role, from push messages, current-order and
 * my-order listings, and explicit requests, giving each a priority. The push and listing handlers
 * add their entries under a lock on the shared map, then call notifyChange, which sorts the role's
 * list, detaches it from the map and hands its iterator to the order data model for fetching.
 * Entries from onRequired wait in the list until one of the other handlers triggers notifyChange
 * for that role.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.comparators.PendingOrderComparator;
import hk.renronor.smv.androidlibrary.bg.objects.common.OrderIndex;
import hk.renronor.smv.androidlibrary.bg.objects.common.OrderIndexAcceptable;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.local.PendingOrder;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OrderPendingModel {

    /**
     * Multipliers applied to the base priority for each source of pending entries.
     */
    private static final double PRIORITY_FACTOR_PUSH = 1.0,
            PRIORITY_FACTOR_OTHER = 0.5,
            PRIORITY_FACTOR_MY = 0.10000000149011612,
            PRIORITY_FACTOR_CURRENT = 0.5;

    private static OrderPendingModel sOrderPendingModel;

    /**
     * Lazily creates the single instance; only the session provider given on the first call is
     * kept.
     */
    public static synchronized OrderPendingModel getInstance(SessionProvider sessionProvider) {
        if (sOrderPendingModel == null) {
            sOrderPendingModel = new OrderPendingModel(sessionProvider);
        }
        return sOrderPendingModel;
    }

    private SessionProvider mSessionProvider;

    private OrderPendingModel(SessionProvider sessionProvider) {
        mSessionProvider = sessionProvider;
    }

    private final HashMap<UserRole, List<PendingOrder>> mPendingMaps = new HashMap<>();

    /**
     * Only acceptable order indexes carry a start time, so other pushed orders get the default
     * priority times the push factor.
     */
    public void onPushReceived(UserRole role, OrderIndex order) {
        double priority;
        if (order instanceof OrderIndexAcceptable) {
            priority = priorityCalculator(((OrderIndexAcceptable) order).startTime,
                    PRIORITY_FACTOR_PUSH);
        } else {
            priority = priorityCalculator(null, PRIORITY_FACTOR_PUSH);
        }
        PendingOrder pendingOrder = new PendingOrder(order.orderId, order.lastChangeTime, priority);
        synchronized (mPendingMaps) {
            List<PendingOrder> pendingList = getPendingList(role);
            pendingList.add(pendingOrder);
        }
        notifyChange(role);
    }

    /**
     * Every order in the list is queued before a single notifyChange, so the whole listing is
     * sorted and fetched together.
     */
    public void onFetchCurrentOrder(UserRole role, List<OrderIndexAcceptable> orders) {
        synchronized (mPendingMaps) {
            for (OrderIndexAcceptable order : orders) {
                double priority = priorityCalculator(order.startTime, PRIORITY_FACTOR_OTHER);
                PendingOrder pendingOrder = new PendingOrder(order.orderId, order.lastChangeTime,
                        priority);
                List<PendingOrder> pendingList = getPendingList(role);
                pendingList.add(pendingOrder);
            }
        }
        notifyChange(role);
    }

    /**
     * My-orders have no start time, so each gets the base priority times the my-order factor.
     */
    public void onFetchMyOrder(UserRole role, List<OrderIndex> orders) {
        synchronized (mPendingMaps) {
            for (OrderIndex order : orders) {
                double priority = priorityCalculator(null, PRIORITY_FACTOR_MY);
                PendingOrder pendingOrder = new PendingOrder(order.orderId, order.lastChangeTime,
                        priority);
                List<PendingOrder> pendingList = getPendingList(role);
                pendingList.add(pendingOrder);
            }
        }
        notifyChange(role);
    }

    /**
     * A change time of Long.MAX_VALUE makes the entry newer than any cached copy, so it is fetched
     * even when a copy exists; no fetch starts here.
     */
    public void onRequired(UserRole role, long orderId) {
        double priority = priorityCalculator(null, PRIORITY_FACTOR_CURRENT);
        PendingOrder pendingOrder = new PendingOrder(orderId, Long.MAX_VALUE, priority);
        synchronized (mPendingMaps) {
            List<PendingOrder> pendingList = getPendingList(role);
            pendingList.add(pendingOrder);
        }
    }

    /**
     * Removing the list from the map means entries arriving afterwards go into a fresh list, while
     * this detached list is drained by fetch outside the lock.
     */
    private void notifyChange(UserRole role) {
        List<PendingOrder> pendingList;
        synchronized (mPendingMaps) {
            pendingList = getPendingList(role);
            Collections.sort(pendingList, new PendingOrderComparator());
            mPendingMaps.remove(role);
        }
        OrderDataModel orderDataModel = OrderDataModel.getInstance(mSessionProvider);
        orderDataModel.fetch(role, pendingList.iterator());
    }

    /**
     * Creates the role's list on first use.
     */
    private synchronized List<PendingOrder> getPendingList(UserRole role) {
        if (mPendingMaps.containsKey(role) == false) {
            mPendingMaps.put(role, new ArrayList<PendingOrder>());
        }
        return mPendingMaps.get(role);
    }

    /**
     * Past or missing start times give the base priority 1.0 times the factor; a start time 5000
     * units ahead with the 0.5 factor gives 2500.
     */
    private double priorityCalculator(Long orderTime, double factor) {
        double priority = PRIORITY_FACTOR_PUSH;

        if (orderTime != null) {
            long nowTime = ServerTime.getServerTime();
            long duration = nowTime - orderTime;
            // Orders starting in the future are weighted by how far ahead they start
            if (duration < 0) {
                priority = Math.abs(nowTime - orderTime) * 1.0;
            }
        }
        return priority * factor;
    }
}
