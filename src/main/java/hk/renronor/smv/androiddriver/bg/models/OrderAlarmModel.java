/*
 * Keeps AlarmManager broadcasts in step with the driver's in-progress booking orders. sync is the
 * entry point: on first use it loads the saved alarm set from preferences, then schedules up to
 * three wake-up alarms for each booking order that has no entry, cancels and drops entries whose
 * order is no longer listed, and saves the set and the request-code counter. Every alarm is a
 * broadcast to OrderAlarmReceiver carrying the order as JSON, identified by a request code drawn
 * from that persisted counter. onDeviceBoot clears the stored data.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.JsonProcessingException;

import hk.renronor.smv.androiddriver.bg.objects.local.order.OrderAlarm;
import hk.renronor.smv.androiddriver.bg.receiver.OrderAlarmReceiver;
import hk.renronor.smv.androiddriver.main.UIPreference;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionProvider;
import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.jackson.TypeReferenceFactory;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.config.ServerConfigDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderType;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;
import hk.renronor.smv.androidlibrary.main.ServerConfiguration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class OrderAlarmModel {

    // region fields

    private final String LogName = this.getClass().getSimpleName();

    /**
     * Single shared instance created by getInstance.
     */
    private static OrderAlarmModel sOrderAlarmModel;

    private UserRole mUserRole;
    private SessionProvider mSessionProvider;

    /**
     * Stays null until the first sync loads it from preferences; holds at most one entry per order
     * id, and only for orders that got at least one alarm.
     */
    private HashSet<OrderAlarm> mOrderAlarms;
    /**
     * Source of PendingIntent request codes, saved with the set so codes keep increasing across
     * process restarts.
     */
    private volatile int mLastPendingIntentId;

    // endregion

    // region objects initialization

    private OrderAlarmModel(UserRole userRole, SessionProvider sessionProvider) {
        mUserRole = userRole;
        mSessionProvider = sessionProvider;
    }

    /**
     * Only the first call's role and provider are used; later calls return the existing object and
     * ignore their arguments.
     */
    public synchronized static OrderAlarmModel getInstance(UserRole userRole, SessionProvider sessionProvider) {
        if (OrderAlarmModel.sOrderAlarmModel != null) {
            return OrderAlarmModel.sOrderAlarmModel;
        }
        else {
            OrderAlarmModel obj = new OrderAlarmModel(userRole, sessionProvider);
            OrderAlarmModel.sOrderAlarmModel = obj;
            return obj;
        }
    }

    /**
     * AlarmManager alarms do not survive a reboot, so the saved set is cleared and the counter
     * reset to 0 rather than kept as a record of alarms that no longer exist.
     */
    public static void onDeviceBoot(Context context) {
        cleanPersistent(context);
    }

    // endregion

    public synchronized void sync(Context context) {

        // Alarm times are computed from System.currentTimeMillis, so nothing is scheduled or
        // cancelled while the device clock is judged too far off.
        if (!ServerTime.isDeviceTimeAccuracy(context)) {
            LogUtil.d(LogName, "Device time not accuracy enough to set alarm");
            return;
        }

        if (mOrderAlarms == null) {
            getPersistent(context);
        }

        List<Order> orders = OrderListModel.getInstance(mSessionProvider).getDriverInprogressOrders(mUserRole);

        for (Order order: orders) {
            if (order.type != OrderType.Booking) {
                continue;
            }
            boolean hasOrder = false;
            // Orders are matched by id only, so an order that already has an entry is not
            // rescheduled even if its booking date has changed.
            for (OrderAlarm orderAlarm : mOrderAlarms) {
                if (order.orderId == orderAlarm.orderId) {
                    hasOrder = true;
                    break;
                }
            }
            if (!hasOrder) {
                try {
                    createAlarm(context, order);
                }
                catch (JsonProcessingException ex) {
                    LogUtil.e(LogName, String.format("Create alarm fail, exception: %s", ex.toString()));
                }
            }
        }

        // The explicit iterator allows entries to be removed while the set is being walked without
        // a ConcurrentModificationException.
        for (Iterator<OrderAlarm> orderAlarmIterator = mOrderAlarms.iterator(); orderAlarmIterator.hasNext();) {
            OrderAlarm orderAlarm = orderAlarmIterator.next();
            boolean hasOrder = false;
            for (Order order: orders) {
                if (orderAlarm.orderId == order.orderId) {
                    hasOrder = true;
                    break;
                }
            }
            if (!hasOrder) {
                orderAlarmIterator.remove();
                removeAlarm(context, orderAlarm);
            }
        }

        // Saving after both passes keeps the stored set and counter matching the alarms that are
        // actually scheduled.
        setPersistent(context);
    }

    // region Internal utilities

    private synchronized void createAlarm(Context context, Order order)
            throws JsonProcessingException {

        ServerConfigDTO config = ServerConfiguration.getServerConfigDTO();

        String orderJson = Order.serialization(order);

        OrderAlarm orderAlarm = new OrderAlarm();
        orderAlarm.orderId = order.orderId;
        orderAlarm.orderJson = orderJson;
        // Each order takes three consecutive codes, even if some alarms are skipped: with the
        // counter at 10, first gets 11, second 12, third 13, and the counter ends at 13.
        orderAlarm.firstId = ++mLastPendingIntentId;
        orderAlarm.secondId = ++mLastPendingIntentId;
        orderAlarm.thirdId = ++mLastPendingIntentId;

        // bookingDate is in epoch seconds. Example: booking 3600 s away with orderAlarmThird 7200
        // skips this alarm; with 1800 it sets thirdAlarm to bookingDate minus 1800. A skipped
        // alarm leaves its time at 0.
        if (order.bookingDate - System.currentTimeMillis() / 1000 > config.driver.orderAlarmThird) {
            orderAlarm.thirdAlarm = order.bookingDate - config.driver.orderAlarmThird;
            scheduleIntent(context, orderAlarm.orderJson, orderAlarm.thirdId, orderAlarm.thirdAlarm);
        }


        if (order.bookingDate - System.currentTimeMillis() / 1000 > config.driver.orderAlarmSecond) {
            orderAlarm.secondAlarm = order.bookingDate - config.driver.orderAlarmSecond;
            scheduleIntent(context, orderAlarm.orderJson, orderAlarm.secondId, orderAlarm.secondAlarm);
        }

        if (order.bookingDate - System.currentTimeMillis() / 1000 > config.driver.orderAlarmFirst) {
            orderAlarm.firstAlarm = order.bookingDate - config.driver.orderAlarmFirst;
            scheduleIntent(context, orderAlarm.orderJson, orderAlarm.firstId, orderAlarm.firstAlarm);
        }

        // An order too close to its booking to schedule anything gets no entry, so every later
        // sync tries createAlarm for it again.
        if (orderAlarm.thirdAlarm > 0 || orderAlarm.secondAlarm > 0 || orderAlarm.firstAlarm > 0) {
            mOrderAlarms.add(orderAlarm);
        }
    }

    private synchronized void removeAlarm(Context context, OrderAlarm orderAlarm) {

        // Only alarms still in the future are cancelled; unscheduled ones have time 0 and are
        // skipped.
        if (orderAlarm.thirdAlarm > System.currentTimeMillis() / 1000) {
            revokeIntent(context, orderAlarm.orderJson, orderAlarm.thirdId);
        }

        if (orderAlarm.secondAlarm > System.currentTimeMillis() / 1000) {
            revokeIntent(context, orderAlarm.orderJson, orderAlarm.secondId);
        }

        if (orderAlarm.firstAlarm > System.currentTimeMillis() / 1000) {
            revokeIntent(context, orderAlarm.orderJson, orderAlarm.firstId);
        }
    }

    private void scheduleIntent(Context context, String orderJson, int pendingIntentId, long alarmTimeEpoch) {
        Intent intent = new Intent(context, OrderAlarmReceiver.class);
        intent.putExtra("order", orderJson);
        // The request code plus the receiver identifies the PendingIntent; FLAG_UPDATE_CURRENT
        // replaces the extras of a matching one that already exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                pendingIntentId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device; the seconds value is turned
        // into milliseconds.
        am.set(AlarmManager.RTC_WAKEUP, alarmTimeEpoch * 1000, pendingIntent);
    }

    private void revokeIntent(Context context, String orderJson, int pendingIntentId) {
        Intent intent = new Intent(context, OrderAlarmReceiver.class);
        intent.putExtra("orderId", orderJson);
        // Intent matching ignores extras, so the same request code and receiver return the
        // PendingIntent created by scheduleIntent, whatever extra is attached here.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                pendingIntentId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
        else {
            LogUtil.e(LogName, "Unable to revoke PendingIntent, Intent not found");
        }
    }

    private void getPersistent (Context context) {
        try {
            String LocalRevision = "order-alarm-data-revision-2";
            String IntentIdKey = "order-alarm-pending-intent-id";

            String json = UIPreference.create(context).get(LocalRevision, "[]");
            // The unchecked cast relies on the TypeReferenceFactory hashset type producing a
            // HashSet.
            mOrderAlarms = (HashSet<OrderAlarm>) DefaultObjectMapper.get().readValue(json, TypeReferenceFactory.hashset(OrderAlarm.class));
            // When no counter is stored, the current in-memory value is kept.
            mLastPendingIntentId = UIPreference.create(context).get(IntentIdKey, mLastPendingIntentId);
        } catch (Exception ex) {
            mOrderAlarms = new HashSet<>();
            // Any read or parse failure starts over with an empty set and the lowest int as
            // counter.
            mLastPendingIntentId = Integer.MIN_VALUE;
        }
    }

    private void setPersistent (Context context) {
        try {
            String LocalRevision = "order-alarm-data-revision-2";
            String IntentIdKey = "order-alarm-pending-intent-id";

            String json = DefaultObjectMapper.get().writeValueAsString(mOrderAlarms);

            // Both keys are written in one chained commit so the set and counter are saved
            // together.
            UIPreference.create(context).setAsync(LocalRevision, json)
                                        .setAsync(IntentIdKey, mLastPendingIntentId)
                                        .commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void cleanPersistent (Context context) {
        String LocalRevision = "order-alarm-data-revision-2";
        String IntentIdKey = "order-alarm-pending-intent-id";

        UIPreference.create(context).setAsync(LocalRevision, "")
                .setAsync(IntentIdKey, 0)
                .commit();
    }

    // endregion
}
