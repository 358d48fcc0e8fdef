/*
 * Builds and posts the app's Android notifications for order offers, booking alarms, order
 * activity reminders, queue monitor alerts and failures, the foreground service and a test, and
 * stores a vibration-and-sound choice per category in shared preferences. Each posting method
 * builds text from resources, wraps an IntentModel intent in a PendingIntent, applies vibration
 * and sound through getItemSetting, getVibrate and getSound, registers a channel on Android O and
 * later, and posts under an id from a shared static counter. Posted ids go into static sets so
 * that dismissAll and dismissQueueMonitorAlert can cancel them later. The posting and dismiss
 * methods are static synchronized, so they take turns on the counters and sets. The preview
 * methods keep one vibrator and one ringtone so that a new preview stops the one before it.
 */
package hk.renronor.smv.androiddriver.bg.models;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.events.NotificationExceptionEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.OrderActivityReminderEvent;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.main.UIResource;
import hk.renronor.smv.androiddriver.ui.fragments.OrderFragment;
import hk.renronor.smv.androiddriver.ui.utils.DateTimeUtils;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.IRuntimeDataCommonOutput;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.GetDistrictListDTO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class NotificationModel {
    /**
     * Stored settings live in this private preference file under the prefix plus the lowercased
     * enum name, for example "__smv_item_booking" for Booking or "__smv_item_level1" for Level1.
     */
    private static final String PREFERENCE_NAMESPACE = "__smv_notification";
    private static final String PREFERENCE_ITEM_PREFIX = "__smv_item_";

    /**
     * Bit flags that are ORed into one setting int, one vibrate flag and one sound flag, for
     * example VIBRATE_MIDDLE | SOUND_ALARM = 0x08 | 0x80 = 0x88. VIBRATE_NONE and SOUND_NONE match
     * no branch in getVibrate or getSound, so they produce no pattern and no sound.
     */
    public static final int NOTIFICATION_SETTING_VIBRATE_NONE = 0x02;
    public static final int NOTIFICATION_SETTING_VIBRATE_SHORT = 0x04;
    public static final int NOTIFICATION_SETTING_VIBRATE_MIDDLE = 0x08;
    public static final int NOTIFICATION_SETTING_VIBRATE_LONG = 0x10;
    public static final int NOTIFICATION_SETTING_SOUND_NONE = 0x20;
    public static final int NOTIFICATION_SETTING_SOUND_ALERT = 0x40;
    public static final int NOTIFICATION_SETTING_SOUND_ALARM = 0x80;
    public static final int NOTIFICATION_SETTING_SOUND_NOTIFICATION = 0x100;
    public static final int NOTIFICATION_SETTING_SOUND_CURRENT = 0x200;

    /**
     * The foreground service always reuses this id. Posted ids start from MIN_VALUE + 1 and are
     * pre-incremented, so the first posted id is MIN_VALUE + 2 and later ones rise away from the
     * foreground id.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = Integer.MIN_VALUE;
    private static int sLastNotificationId = Integer.MIN_VALUE + 1;
    private static final String CHANNEL_ORDER = "order";
    private static final String CHANNEL_QUEUE = "queue";
    private static final String CHANNEL_INFO = "info";
    /**
     * Each kind of PendingIntent has its own counter, pre-incremented before use. A fresh request
     * code per notification keeps FLAG_CANCEL_CURRENT from matching and cancelling the
     * PendingIntent of an earlier notification that is still on screen.
     */
    private static int sOrderAlarmRequestCode = Integer.MIN_VALUE;
    private static int sOrderPopupRequestCode = Integer.MIN_VALUE;
    private static int sOrderAppearRequestCode = Integer.MIN_VALUE;
    private static int sQueueAlertRequestCode = Integer.MIN_VALUE;
    private static int sQueueFailureRequestCode = Integer.MIN_VALUE;

    /**
     * orderNotification posts nothing when dismissLatency is below this value: 999 returns at
     * once, while 1000 posts and schedules the cancel with that delay.
     */
    private static final int IGNORE_AUTODISMISS_THRESHOLD = 1000;
    /**
     * Holds every id posted by the posting methods except the foreground one, so dismissAll can
     * cancel them in one pass.
     */
    private static HashSet<Integer> sOnShowNotifications = new HashSet<>();
    /**
     * Queue monitor alert ids are held here as well as in sOnShowNotifications, so they can be
     * cleared without touching order notifications.
     */
    private static HashSet<Integer> sQueueMonitorAlertNotifications = new HashSet<>();
    /**
     * Maps an order id to the id of its latest reminder notification, so a new reminder for the
     * same order can replace the previous one.
     */
    private static HashMap<Long, Integer> sOnShowOrderMonitorNotifications = new HashMap<>();

    /**
     * Shared between the two preview methods, so stopPreviewItemSetting can halt whatever
     * startPreviewItemSetting last started.
     */
    private static Ringtone sPreviewRingtone;
    private static Vibrator sPreviewVibrator;

    /**
     * Level1 chooses the queue title templates, an intent that asks for action, PRIORITY_MAX and
     * the Level1 setting item. Level2 and Level3 use the normal templates and PRIORITY_HIGH.
     */
    public enum OrderNotificationLevel {
        Level1, Level2, Level3
    }

    /**
     * Default setting ints used when nothing is stored. Level1 = 0x10 | 0x40 = 0x50, Level2 =
     * 0x108, Level3 and Reminder = 0x104, and Booking = 0x88. A stored value replaces the whole
     * int.
     */
    public enum NotificationSettingItem {
        Level1(NOTIFICATION_SETTING_VIBRATE_LONG | NOTIFICATION_SETTING_SOUND_ALERT), //Queueing
        Level2(NOTIFICATION_SETTING_VIBRATE_MIDDLE | NOTIFICATION_SETTING_SOUND_NOTIFICATION),
        Level3(NOTIFICATION_SETTING_VIBRATE_SHORT | NOTIFICATION_SETTING_SOUND_NOTIFICATION),
        Booking(NOTIFICATION_SETTING_VIBRATE_MIDDLE | NOTIFICATION_SETTING_SOUND_ALARM),
        Reminder(NOTIFICATION_SETTING_VIBRATE_SHORT | NOTIFICATION_SETTING_SOUND_NOTIFICATION);

        public final int defaultValue;

        NotificationSettingItem(int defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Cancels every tracked notification and empties the set. The foreground notification is never
     * in the set, so it stays.
     */
    public static synchronized void dismissAll(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Iterator<Integer> iterator = sOnShowNotifications.iterator(); iterator.hasNext(); ) {
            Integer notificationId = iterator.next();
            if (notificationId == null)
                continue;
            // Removing through the iterator is what allows entries to be dropped during the loop
            // without a ConcurrentModificationException.
            iterator.remove();
            manager.cancel(notificationId);
        }
    }

    /**
     * Cancels only the queue alert notifications and empties their set. Their ids stay in
     * sOnShowNotifications, so a later dismissAll cancels them again, which has no effect on a
     * notification that is already gone.
     */
    public static synchronized void dismissQueueMonitorAlert(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Iterator<Integer> iterator = sQueueMonitorAlertNotifications.iterator(); iterator.hasNext(); ) {
            Integer notificationId = iterator.next();
            if (notificationId == null)
                continue;
            iterator.remove();
            manager.cancel(notificationId);
        }
    }

    /**
     * Posts a new order offer and cancels it again after dismissLatency. The title is built from
     * the carrier and the first and last district names in the current language, and the content
     * from the booking date, time, duration and price. The order is skipped when no origin name
     * can be found.
     */
    public static synchronized void orderNotification(Context context, IRuntimeDataCommonOutput runtime,
                                                      Order order, NotificationModel.OrderNotificationLevel level, long dismissLatency) {
        // Returning here, before any lookup, means a short latency produces no notification at
        // all, not a brief one.
        if (dismissLatency < IGNORE_AUTODISMISS_THRESHOLD) {
            return;
        }

        String origin = null;
        // The origin always comes from the first district in the list.
        if (order.districts.size() > 0) {
            GetDistrictListDTO.District district = runtime.getDistrict(order.districts.get(0).districtId);
            if (district != null)
                origin = district.name.get(UIResource.getCurrentLanguageString(context));
        }
        String destination = null;
        // A destination needs at least two districts. With one district only the origin is set,
        // and the single-place title template is used.
        if (order.districts.size() > 1) {
            GetDistrictListDTO.District district = runtime.getDistrict(order.districts.get(order.districts.size() - 1).districtId);
            if (district != null)
                destination = district.name.get(UIResource.getCurrentLanguageString(context));
        }
        // isEmpty is true for both null and "", so an empty district list, an unknown district id
        // or a missing name for the current language each end the method here.
        if (StringUtils.isEmpty(origin))
            return;

        // With no carrier the %s in the title renders as nothing, not as "null".
        String carrier = "";
        if (order.carrier != null) {
            carrier = order.carrier.name.get(UIResource.getCurrentLanguageString(context));
        }

        String title = "";
        // Four templates are possible: queue or normal, crossed with single place (carrier,
        // origin) or two places (carrier, origin, destination).
        if (StringUtils.isEmpty(destination)) {
            int templateResId = level == OrderNotificationLevel.Level1 ?
                    R.string.notification_order_queue_single_title : R.string.notification_order_single_title;
            title = String.format(context.getResources().getString(templateResId), carrier, origin);
        } else {
            int templateResId = level == OrderNotificationLevel.Level1 ?
                    R.string.notification_order_queue_normal_title : R.string.notification_order_normal_title;
            title = String.format(context.getResources().getString(templateResId), carrier, origin, destination);
        }

        // bookingDate is in seconds. Multiplying by 1000L does the arithmetic in long, so a value
        // such as 3,000,000 becomes 3,000,000,000 ms without overflowing int.
        String bookingDate = DateTimeUtils.getFormatter(context)
                .getDateFriendly("dd/MM",new Date(order.bookingDate * 1000L));
        String bookingTime = new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(order.bookingDate * 1000L));
        // An hourly value of 0 shows the non-hourly text. Any other value is formatted into the
        // hourly template, for example 3 hours.
        String duration = order.hourly == 0 ?
                context.getResources().getString(R.string.order_summary_nonhourly) :
                String.format(context.getResources().getString(R.string.order_summary_hourly), order.hourly);
        String cost = null;
        // The first charge marked as a quote sets the quote text and ends the loop. With no quote
        // charge, cost stays null and the fallback below formats order.amount.
        for (Order.OrderCharge orderCharge : order.charges) {
            if (orderCharge.quote) {
                cost = context.getResources().getString(R.string.order_summary_price_quote);
                break;
            }
        }
        if (StringUtils.isEmpty(cost)) {
            cost = String.format(context.getResources().getString(R.string.order_summary_price_format), order.amount);
        }
        // Produces, for example, "<friendly date> 14:30, <duration>, <cost>".
        String content = String.format("%s %s, %s, %s", bookingDate, bookingTime, duration, cost);

        // Only Level1 offers add the require-action flag to the intent that opens the order in
        // driver mode.
        IntentModel.OrderIntentBuilder orderIntentBuilder = new IntentModel.OrderIntentBuilder(context)
                .withMode(OrderFragment.MODE_DRIVER).withId(order.orderId);
        if (level == OrderNotificationLevel.Level1) {
            orderIntentBuilder.withRequireAction();
        }
        Intent orderIntent = orderIntentBuilder.build();

        PendingIntent pendingOrderIntent = PendingIntent.getActivity(context, ++sOrderPopupRequestCode,
                orderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(context)
                .setLights(UIResource.getColor(context, R.color.appStyleYellowHighlight), 2000, 500)
                .setSmallIcon(R.drawable.ic_priority_high_white_48dp)
                .setContentIntent(pendingOrderIntent)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true);
        // Every level other than Level1 and Level2 falls through to Level3 settings.
        NotificationSettingItem settingItem = level == OrderNotificationLevel.Level1 ?
                NotificationSettingItem.Level1 : (level == OrderNotificationLevel.Level2 ?
                NotificationSettingItem.Level2 : NotificationSettingItem.Level3);
        // These builder-level vibration and sound values take effect before O. On O and later the
        // channel set below decides.
        orderNotificationVibrateAndSound(context, builder, settingItem);
        if (level == OrderNotificationLevel.Level1) {
            builder.setPriority(Notification.PRIORITY_MAX);
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        // setVisibility and setColor exist only from API 21, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(UIResource.getColor(context, R.color.appStyleYellowHighlight));
        }
        // On Android O and later a notification without a channel is dropped.
        orderNotificationChannel(context, notificationManager, builder, settingItem);
        // The counter is shared by all posting methods, so ids never repeat within a run until the
        // int wraps.
        final int notificationId = ++sLastNotificationId;
        // A failure to post is sent as a sticky NotificationExceptionEvent and not thrown. The id
        // is still tracked below.
        try {
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            EventBus.getDefault().postSticky(new NotificationExceptionEvent(e));
        }
        // Tracking the id lets dismissAll remove the offer before its timer fires.
        sOnShowNotifications.add(notificationId);

        //Dismiss the new order notification automatically for any case
        UIApplication.runOnMainThread(() -> {
            // Runs after dismissLatency on the main thread, whether or not the user has tapped or
            // dismissed the offer. Cancelling an id that is already gone, or removing one that
            // dismissAll already removed, changes nothing.
            try {
                notificationManager.cancel(notificationId);
            } catch (Exception e) {
                EventBus.getDefault().postSticky(new NotificationExceptionEvent(e));
            }
            sOnShowNotifications.remove(notificationId);
        }, dismissLatency);
    }

    /**
     * Posts a booking reminder titled with the relative start time. Its intent carries the booking
     * time, and it uses the Booking sound and vibration. Unlike orderNotification it is never
     * cancelled on a timer, only by the user or by dismissAll.
     */
    public static synchronized void orderAlarmNotification(Context context, Order order) {
        String startFriendly = DateTimeUtils.getFormatter(context)
                .getRelativeTime("dd/MM HH:mm", new Date(order.bookingDate * 1000L));
        String title = String.format(context.getResources().getString(R.string.notification_order_alarm_title), startFriendly);
        String content = context.getResources().getString(R.string.notification_order_alarm_detail);

        Intent orderIntent = new IntentModel.OrderIntentBuilder(context)
                .withMode(OrderFragment.MODE_DRIVER).withId(order.orderId)
                .withBookingAlarm(order.bookingDate)
                .build();
        PendingIntent pendingOrderIntent = PendingIntent.getActivity(context, ++sOrderAlarmRequestCode,
                orderIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(context)
                .setPriority(Notification.PRIORITY_HIGH)
                .setLights(UIResource.getColor(context, R.color.appStyleYellowHighlight), 2000, 500)
                .setSmallIcon(R.drawable.ic_insert_invitation_white_48dp)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingOrderIntent)
                .setAutoCancel(true);
        orderNotificationVibrateAndSound(context, builder, NotificationSettingItem.Booking);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(UIResource.getColor(context, R.color.appStyleYellowHighlight));
        }
        orderNotificationChannel(context, notificationManager, builder, NotificationSettingItem.Booking);
        final int notificationId = ++sLastNotificationId;
        try {
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            EventBus.getDefault().postSticky(new NotificationExceptionEvent(e));
        }
        sOnShowNotifications.add(notificationId);
    }

    /**
     * Posts an activity reminder for an order. Arrive and Finish get the monitor title, with the
     * nearby or normal detail chosen by event.nearBy, and any other Should value gets the call
     * title and detail. Any earlier reminder for the same order is replaced.
     */
    public static synchronized void orderMonitorNotification(Context context, OrderActivityReminderEvent event) {
        String title = "";
        String content = "";
        if (event.should == OrderActivityReminderEvent.Should.Arrive) {
            title = String.format(context.getResources().getString(R.string.notification_order_monitor_title), event.order.orderId);
            content = event.nearBy ? context.getResources().getString(R.string.notification_order_monitor_arrive_nearby_detail) :
                    context.getResources().getString(R.string.notification_order_monitor_arrive_detail);
        } else if (event.should == OrderActivityReminderEvent.Should.Finish) {
            title = String.format(context.getResources().getString(R.string.notification_order_monitor_title), event.order.orderId);
            content = event.nearBy ? context.getResources().getString(R.string.notification_order_monitor_finish_nearby_detail) :
                    context.getResources().getString(R.string.notification_order_monitor_finish_detail);
        } else {
            title = String.format(context.getResources().getString(R.string.notification_order_monitor_call_title), event.order.orderId);
            content = context.getResources().getString(R.string.notification_order_monitor_call_detail);
        }

        // The previous id is read before the new notification is posted, because the map is
        // overwritten at the end.
        Integer pastNotificationId = null;
        if (sOnShowOrderMonitorNotifications.containsKey(event.order.orderId)) {
            pastNotificationId = sOnShowOrderMonitorNotifications.get(event.order.orderId);
        }

        Intent orderIntent = new IntentModel.OrderIntentBuilder(context)
                .withMode(OrderFragment.MODE_DRIVER).withId(event.order.orderId)
                .withAcitivityReminder(event)
                .build();
        PendingIntent pendingOrderIntent = PendingIntent.getActivity(context, ++sOrderAppearRequestCode,
                orderIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(context)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_schedule_white_48dp)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingOrderIntent)
                .setAutoCancel(true);
        orderNotificationVibrateAndSound(context, builder, NotificationSettingItem.Reminder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(UIResource.getColor(context, R.color.appStyleYellowHighlight));
        }
        orderNotificationChannel(context, notificationManager, builder, NotificationSettingItem.Reminder);
        final int notificationId = ++sLastNotificationId;
        try {
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            EventBus.getDefault().postSticky(new NotificationExceptionEvent(e));
        }

        // The old reminder is cancelled only after the new one has been posted. The map then
        // points to the new id, so each order has at most one tracked reminder id.
        if (pastNotificationId != null) {
            try {
                notificationManager.cancel(pastNotificationId);
            } catch (Exception e) {
                EventBus.getDefault().postSticky(new NotificationExceptionEvent(e));
            }
        }

        sOnShowNotifications.add(notificationId);
        sOnShowOrderMonitorNotifications.put(event.order.orderId, notificationId);
    }

    /**
     * Posts a queue monitor alert using the system default sound, vibration and lights, not the
     * stored settings. It has no auto-cancel and goes into both tracking sets, so
     * dismissQueueMonitorAlert can clear it on its own.
     */
    public static synchronized void queueMonitorAlertNotification(Context context) {
        String title = context.getResources().getString(R.string.common_queue_monitor_alert_title);
        String content = context.getResources().getString(R.string.common_queue_monitor_alert_detail);

        Intent intent = new IntentModel.IntentBuilder(context)
                .build();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ++sQueueAlertRequestCode,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(context)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_do_not_disturb_alt_white_48dp)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(UIResource.getColor(context, R.color.appStyleYellowHighlight));
        }
        // Queue notifications share the fixed "queue" channel at default importance. Creating it
        // again on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getResources().getString(R.string.notification_channel_queue);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_QUEUE, name, importance);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(CHANNEL_QUEUE);
        }
        final int notificationId = ++sLastNotificationId;
        try {
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            EventBus.getDefault().postSticky(new NotificationExceptionEvent(e));
        }
        sOnShowNotifications.add(notificationId);
        sQueueMonitorAlertNotifications.add(notificationId);
    }

    /**
     * Same build as the queue alert, but tracked only in sOnShowNotifications, so
     * dismissQueueMonitorAlert leaves it and only dismissAll or the user removes it.
     */
    public static synchronized void queueMonitorFailureNotification(Context context) {
        String title = context.getResources().getString(R.string.common_queue_monitor_failure_title);
        String content = context.getResources().getString(R.string.common_queue_monitor_failure_detail);

        Intent intent = new IntentModel.IntentBuilder(context)
                .build();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ++sQueueFailureRequestCode,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(context)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_do_not_disturb_alt_white_48dp)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(UIResource.getColor(context, R.color.appStyleYellowHighlight));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getResources().getString(R.string.notification_channel_queue);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_QUEUE, name, importance);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(CHANNEL_QUEUE);
        }
        final int notificationId = ++sLastNotificationId;
        try {
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            EventBus.getDefault().postSticky(new NotificationExceptionEvent(e));
        }
        sOnShowNotifications.add(notificationId);
    }

    /**
     * Puts the service in the foreground with a silent status notification. It shows the
     * just-started text when lastLocationUpdate is null, and otherwise the HH:mm of that
     * epoch-millisecond value, which DateFormat.format accepts as a Number.
     */
    public static synchronized void foregroundNotification(Service service, Long lastLocationUpdate) {
        String timeFriendly = null;
        if (lastLocationUpdate != null) {
            timeFriendly = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(lastLocationUpdate);
        }
        String title = service.getResources().getString(R.string.app_name);
        String content = timeFriendly == null ? service.getResources().getString(R.string.notification_foreground_content_juststarted) :
                String.format(service.getResources().getString(R.string.notification_foreground_content_updating), timeFriendly);

        Intent mainIntent = new IntentModel.IntentBuilder(service).build();
        PendingIntent pendingMainIntent = PendingIntent.getActivity(service, 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final Notification.Builder builder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.ic_track_changes_white_48dp)
                .setContentTitle(title)
                .setContentText(content)
                .setSound(null)
                .setContentIntent(pendingMainIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(UIResource.getColor(service, R.color.appStyleYellowHighlight));
        }
        // The info channel is low importance with its sound removed, so repeated updates of this
        // notification stay quiet on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            String name = service.getResources().getString(R.string.notification_channel_info);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_INFO, name, importance);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
            builder.setChannelId(CHANNEL_INFO);
        }
        // Because FOREGROUND_NOTIFICATION_ID is fixed, each call replaces the same foreground
        // notification and does not add another.
        service.startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
    }

    /**
     * Posts a notification with the app name as title and the given text as content, using the
     * Level1 sound, vibration, channel and PRIORITY_MAX, so it plays what a queue offer would. It
     * is not auto-cancelled.
     */
    public static synchronized void testNotification(Activity activity, String title) {
        String content = title;

        Intent intent = new IntentModel.IntentBuilder(activity)
                .build();
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        String appName = activity.getResources().getString(R.string.app_name);
        final NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(activity)
                .setLights(UIResource.getColor(activity, R.color.appStyleYellowHighlight), 2000, 500)
                .setSmallIcon(R.drawable.ic_priority_high_white_48dp)
                .setContentIntent(pendingIntent)
                .setContentTitle(appName)
                .setContentText(content)
                .setAutoCancel(false);
        orderNotificationVibrateAndSound(activity, builder, NotificationSettingItem.Level1);
        builder.setPriority(Notification.PRIORITY_MAX);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(UIResource.getColor(activity, R.color.appStyleYellowHighlight));
        }
        orderNotificationChannel(activity, notificationManager, builder, NotificationSettingItem.Level1);
        final int notificationId = ++sLastNotificationId;
        try {
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            EventBus.getDefault().postSticky(new NotificationExceptionEvent(e));
        }
        sOnShowNotifications.add(notificationId);
    }

    /**
     * Applies the stored vibration pattern and sound to a pre-O builder. When either resolves to
     * null, the builder keeps its existing value for it.
     */
    private static void orderNotificationVibrateAndSound(Context context, Notification.Builder builder,
                                                         NotificationSettingItem item) {
        int settings = getItemSetting(context, item);
        long[] vibrate = getVibrate(settings);
        if (vibrate != null) {
            builder.setVibrate(vibrate);
        }
        Uri sound = getSound(context, settings);
        if (sound != null) {
            builder.setSound(sound);
        }
    }

    /**
     * Creating a channel that already exists is harmless, and it does not override importance the
     * user has changed. The channel id carries the sound and vibration setting, because a
     * channel's own sound and vibration apply on O and later.
     */
    private static void orderNotificationChannel(Context context, NotificationManager notificationManager,
                                                 Notification.Builder builder, NotificationSettingItem item) {
        // For example, Level3 at its default 0x104 = 260 gets channel "order_260", and Level1 at
        // 0x50 = 80 gets "order_80". Changing a setting therefore moves later notifications to a
        // new channel that carries the new sound and vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getResources().getString(R.string.notification_channel_order);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            int settings = getItemSetting(context, item);
            String channelId = CHANNEL_ORDER + "_" + settings;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            long[] vibrate = getVibrate(settings);
            // Vibration is switched off on the channel when the setting has no vibrate flag, so a
            // NONE choice gives a channel that does not vibrate.
            channel.enableVibration(vibrate != null);
            if (vibrate != null) {
                channel.setVibrationPattern(vibrate);
            }
            // A null sound from getSound gives a channel with no sound.
            channel.setSound(getSound(context, settings), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
    }

    /**
     * Flags are tested in the order short, middle, long, and the first match wins. Each pattern
     * waits 500 ms and then vibrates 1000 ms per pair, giving 2, 4 or 8 pulses. For example, 0x50
     * fails the short and middle tests and matches long, giving 8 pulses. With no vibrate flag the
     * result is null.
     */
    private static long[] getVibrate(int settings) {
        if ((settings & NOTIFICATION_SETTING_VIBRATE_SHORT) == NOTIFICATION_SETTING_VIBRATE_SHORT) {
            return new long[]{500L, 1000L, 500L, 1000L};
        } else if ((settings & NOTIFICATION_SETTING_VIBRATE_MIDDLE) == NOTIFICATION_SETTING_VIBRATE_MIDDLE) {
            return new long[]{500L, 1000L, 500L, 1000L, 500L, 1000L, 500L, 1000L};
        } else if ((settings & NOTIFICATION_SETTING_VIBRATE_LONG) == NOTIFICATION_SETTING_VIBRATE_LONG) {
            return new long[]{500L, 1000L, 500L, 1000L, 500L, 1000L, 500L, 1000L, 500L, 1000L, 500L, 1000L, 500L, 1000L, 500L, 1000L};
        }
        return null;
    }

    /**
     * Sound flags are tested in the order alarm, alert, notification, current, and the first match
     * wins. For example, 0x108 fails the alarm and alert tests and resolves to
     * raw/order_notification. The current choice returns the device's default ringtone URI, and
     * with no sound flag the result is null.
     */
    private static Uri getSound(Context context, int settings) {
        if ((settings & NOTIFICATION_SETTING_SOUND_ALARM) == NOTIFICATION_SETTING_SOUND_ALARM) {
            return Uri.parse("android.resource://" + context.getPackageName() +
                    "/raw/order_alarm");
        } else if ((settings & NOTIFICATION_SETTING_SOUND_ALERT) == NOTIFICATION_SETTING_SOUND_ALERT) {
            return Uri.parse("android.resource://" + context.getPackageName() +
                    "/raw/order_alert");
        } else if ((settings & NOTIFICATION_SETTING_SOUND_NOTIFICATION) == NOTIFICATION_SETTING_SOUND_NOTIFICATION) {
            return Uri.parse("android.resource://" + context.getPackageName() +
                    "/raw/order_notification");
        } else if ((settings & NOTIFICATION_SETTING_SOUND_CURRENT) == NOTIFICATION_SETTING_SOUND_CURRENT) {
            return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        }
        return null;
    }

    /**
     * Returns the stored int for the item, or its enum default when no value has been saved, so a
     * fresh install behaves as the defaults in NotificationSettingItem.
     */
    public static int getItemSetting(Context context, NotificationSettingItem itemSetting) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCE_NAMESPACE, Context.MODE_PRIVATE);
        return sharedPrefs.getInt(String.format("%s%s", PREFERENCE_ITEM_PREFIX, itemSetting.toString().toLowerCase()),
                itemSetting.defaultValue);
    }

    /**
     * Replaces the whole setting int for the item and writes it at once, returning commit's
     * success flag. The next notification for that item reads the new value.
     */
    public static boolean setItemSetting(Context context, NotificationSettingItem itemSetting, int settings) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCE_NAMESPACE, Context.MODE_PRIVATE);
        return sharedPrefs.edit().putInt(String.format("%s%s", PREFERENCE_ITEM_PREFIX, itemSetting.toString().toLowerCase()),
                settings).commit();
    }

    /**
     * Plays a setting int so the user can try it. Any running vibration is cancelled before the
     * new pattern starts, with repeat -1 meaning it plays once, and a ringtone still playing is
     * stopped before the new one replaces it. The vibrator is taken from the first context passed
     * in and reused after that.
     */
    public static void startPreviewItemSetting(Context context, int settings) throws Exception {
        long[] vibrate = getVibrate(settings);
        if (vibrate != null) {
            if (sPreviewVibrator == null) {
                sPreviewVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            sPreviewVibrator.cancel();
            sPreviewVibrator.vibrate(vibrate, -1);
        }
        Uri sound = getSound(context, settings);
        if (sound != null) {
            if (sPreviewRingtone != null && sPreviewRingtone.isPlaying()) {
                sPreviewRingtone.stop();
            }
            sPreviewRingtone = RingtoneManager.getRingtone(context, sound);
            sPreviewRingtone.play();
        }
    }

    /**
     * Stops whatever the last preview started. With no preview running, it does nothing.
     */
    public static void stopPreviewItemSetting() throws Exception {
        if (sPreviewVibrator != null) {
            sPreviewVibrator.cancel();
        }
        if (sPreviewRingtone != null && sPreviewRingtone.isPlaying()) {
            sPreviewRingtone.stop();
        }
    }
}
