/*
 * Keeps a per-role cache of downloaded orders and turns pending order entries into batched server
 * fetches. A pending list's iterator enters fetch, which drops entries already downloading or not
 * newer than the cached change time, groups the rest into batches and hands each batch to a fresh
 * role-specific fetcher. The fetchers report back through the FetcherCallback methods, which
 * update the shared per-role state and post an update or failure event on the default EventBus.
 */
package hk.renronor.smv.androidlibrary.bg.models.order;

import android.util.LongSparseArray;

import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.models.order.fetcher.ClientOrderFetcher;
import hk.renronor.smv.androidlibrary.bg.models.order.fetcher.DriverOrderFetcher;
import hk.renronor.smv.androidlibrary.bg.models.order.fetcher.OrderFetcher;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.objects.events.OrderUpdateFailEvent;
import hk.renronor.smv.androidlibrary.bg.objects.events.OrderUpdatedEvent;
import hk.renronor.smv.androidlibrary.bg.objects.local.PendingOrder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OrderDataModel implements OrderFetcher.FetcherCallback {

    /**
     * Largest number of order ids sent in one fetcher call; for example, 23 eligible ids go out as
     * batches of 10, 10 and 3.
     */
    private static final int MAX_BATCH = 10;
    private static OrderDataModel sOrderDataModel;

    /**
     * Lazily creates the single instance; the session provider passed on the first call is kept
     * and later arguments are ignored.
     */
    public static synchronized OrderDataModel getInstance(SessionProvider sessionProvider) {
        if (sOrderDataModel == null) {
            sOrderDataModel = new OrderDataModel(sessionProvider);
        }
        return sOrderDataModel;
    }

    private OrderDataModel(SessionProvider sessionProvider) {
        mSessionProvider = sessionProvider;
    }

    @Override
    public void onFetchSuccess(UserRole role, List<Order> orders) {
        fetchSuccess(role, orders);
    }

    @Override
    public void onFetchFailure(UserRole role, List<Long> tasks) {
        fetchFailure(role, tasks);
    }

    /**
     * Returns null when the order was never downloaded for that role, since the sparse array has
     * no entry for it.
     */
    public Order getOrder(UserRole role, long orderId) {
        return getDataSet(role).orders.get(orderId);
    }

    /**
     * Three maps keyed by order id: the cached order, whether a fetch is in flight, and the change
     * time of the cached copy.
     */
    private class DataSet {
        final LongSparseArray<Order> orders = new LongSparseArray<>();
        final LongSparseArray<Boolean> downloading = new LongSparseArray<>();
        final LongSparseArray<Long> lastChangeTimes = new LongSparseArray<>();
    }

    private final Hashtable<UserRole, DataSet> mDataSets = new Hashtable<>();
    private SessionProvider mSessionProvider;

    /**
     * Creates the role's data set on first use so callers never see null.
     */
    private DataSet getDataSet(UserRole role) {
        if (mDataSets.containsKey(role) == false) {
            mDataSets.put(role, new DataSet());
        }
        return mDataSets.get(role);
    }

    /**
     * Consumes the iterator: every entry is removed from the underlying list, whether or not it
     * gets fetched.
     */
    void fetch(UserRole role, Iterator<PendingOrder> iterator) {
        DataSet dataSet = getDataSet(role);

        List<List<Long>> tasks = new ArrayList<>();
        List<Long> task = new ArrayList<>();

        while (iterator.hasNext()) {
            PendingOrder order = iterator.next();
            boolean downloading = dataSet.downloading.get(order.orderId, false);
            // An id with no stored time counts as time 0, so any positive change time makes it
            // eligible; the Long.MAX_VALUE time queued by onRequired makes it eligible too.
            boolean updated =
                    dataSet.lastChangeTimes.get(order.orderId, 0l) < order.lastChangeTime;

            // Marking the id as downloading straight away means a duplicate of the same id later
            // in this pass, or in a later pass, is skipped until success or failure clears the
            // flag.
            if (downloading == false && updated == true) {

                // The current batch is closed only when an eleventh id arrives, so a batch never
                // exceeds MAX_BATCH.
                if (task.size() >= MAX_BATCH) {
                    tasks.add(new ArrayList<>(task));
                    task = new ArrayList<>();
                }
                task.add(order.orderId);
                dataSet.downloading.put(order.orderId, true);

            }
            iterator.remove();
        }

        if (task.size() > 0) {
            tasks.add(new ArrayList<>(task));
        }

        // A new fetcher is made per batch because a fetcher rejects a second fetch while it is
        // still awaiting its first.
        for (List<Long> actual : tasks) {
            OrderFetcher fetcher;
            switch (role) {
                case Driver:
                    fetcher = new DriverOrderFetcher(role, mSessionProvider, this);
                    break;
                case Guest:
                case Member:
                    fetcher = new ClientOrderFetcher(role, mSessionProvider, this);
                    break;
                default:
                    throw new IllegalArgumentException("Un-supported user role");
            }
            fetcher.fetch(actual);
        }
    }

    /**
     * Stores each returned order with its change time and clears its downloading flag, then posts
     * one event listing the updated ids.
     */
    private void fetchSuccess(UserRole role, List<Order> orders) {
        DataSet dataSet = getDataSet(role);

        List<Long> ids = new ArrayList<>();

        for (Order order : orders) {
            dataSet.orders.put(order.orderId, order);
            dataSet.lastChangeTimes.put(order.orderId, order.lastChangeTime);
            dataSet.downloading.put(order.orderId, false);
            ids.add(order.orderId);
        }

        OrderUpdatedEvent event = new OrderUpdatedEvent(ids);
        EventBus.getDefault().post(event);
    }

    /**
     * Clearing the downloading flags lets these ids be fetched again the next time they are
     * pending; the failure event carries the same ids.
     */
    private void fetchFailure(UserRole role, List<Long> tasks) {
        DataSet dataSet = getDataSet(role);

        for (long task : tasks) {
            dataSet.downloading.put(task, false);
        }

        OrderUpdateFailEvent event = new OrderUpdateFailEvent(tasks);
        EventBus.getDefault().post(event);
    }
}
