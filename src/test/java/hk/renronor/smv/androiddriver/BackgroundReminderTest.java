/*
 * Tests of order reminders. AppRun logs a driver in, and the backend creates orders through
 * placeOrder and acceptOrder, then pushes are delivered. Booking reminders go through
 * Robolectric's shadow alarm manager: acceptance schedules three OrderAlarmReceiver alarms, and
 * the earliest is fired either with the app in front, giving a dialog, or after leave, giving a
 * notification that open taps. Activity reminders use an order due a minute ago; the test answers
 * the question dialog through BackgroundShellTest's dialogWith and click, then reads the order's
 * status in the backend state.
 */
package hk.renronor.smv.androiddriver;

import static hk.renronor.smv.androiddriver.BackgroundShellTest.click;
import static hk.renronor.smv.androiddriver.BackgroundShellTest.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import hk.renronor.smv.androiddriver.bg.receiver.OrderAlarmReceiver;
import hk.renronor.smv.androiddriver.ui.activities.IntentActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;

import backend.Order;
import backend.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reminders of the driver's orders: the booking alarms (a dialog in the app, a notification outside
 * it, cleared when the app opens) and the activity reminders, whose answer reports the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundReminderTest {

    /**
     * Created in each test; tearDown stops it when set.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    private static long now() {
        // Epoch seconds, the unit of booking times; alarm trigger times are in milliseconds, hence
        // the "* 1000" in the assertions.
        return System.currentTimeMillis() / 1000;
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> orderAlarms() {
        // Keeps only alarms whose pending intent targets OrderAlarmReceiver and skips intents
        // without a component. Sorting by trigger time puts the earliest at index 0.
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && OrderAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) list.add(alarm);
        }
        list.sort(Comparator.comparingLong(a -> a.triggerAtTime));
        return list;
    }

    private static Notification notification(String text) {
        // Matches a posted notification on its exact body text; String.valueOf turns a missing
        // text into "null", which won't match. Returns null when nothing matches.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        return null;
    }

    /** Taps the notification: it opens IntentActivity, which hands over to MainActivity. */
    private MainActivity open(Notification notification) {
        // The saved intent of the content PendingIntent is what a tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        IntentActivity entry = Robolectric.buildActivity(IntentActivity.class, tap).setup().get();
        // The activity IntentActivity starts next is built as MainActivity and replaces the run's
        // main, so later steps use this instance.
        mRun.main = Robolectric.buildActivity(MainActivity.class, shadowOf(entry).getNextStartedActivity()).setup();
        // Runs posted work so the handed-over reminder can show.
        AppRun.idle();
        return mRun.main.get();
    }

    private static void waitForOrderScreen(MainActivity main, long orderId) {
        // Polls until the order container's header reads "#" plus the id, e.g. "#42" for order 42;
        // the header can be absent until the order screen is inflated.
        AppRun.waitFor(() -> {
            TextView title = main.findViewById(R.id.flOrderContainer).findViewById(R.id.tvHeaderTitle);
            return title != null && ("#" + orderId).equals(title.getText().toString());
        });
    }

    /** A booking two hours ahead, accepted by the driver; answers its booking time. */
    private long bookedOrder(long[] id) {
        // booking = now + 7200 seconds, two hours ahead.
        long booking = now() + 7200;
        id[0] = mRun.placeOrder(booking, 202, 301);
        AppRun.acceptOrder(id[0]);
        mRun.deliverPushes();
        // Acceptance leads to three order alarms; callers index them, so all three must exist
        // first.
        AppRun.waitFor(() -> orderAlarms().size() == 3);
        return booking;
    }

    @Test
    public void bookingAlarmsAreSetAndRemindInTheApp() {
        mRun = AppRun.start();
        AppRun.newPushToken("push-reminders");
        MainActivity main = mRun.login();
        long[] id = new long[1];
        long booking = bookedOrder(id);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = orderAlarms();
        // Alarms fall 60, 30 and 10 minutes before the booking; with booking = now + 7200 the
        // first is at (now + 3600) * 1000 ms.
        assertEquals((booking - 3600) * 1000, alarms.get(0).triggerAtTime);
        assertEquals((booking - 1800) * 1000, alarms.get(1).triggerAtTime);
        assertEquals((booking - 600) * 1000, alarms.get(2).triggerAtTime);

        // The earliest alarm fires while MainActivity is in front, so it shows a dialog with the
        // view action.
        shadowOf(alarms()).fireAlarm(alarms.get(0));
        AppRun.idle();
        MaterialDialog reminder = dialogWith(main.getString(R.string.activity_main_booking_reminder_action_view));
        assertNotNull(reminder);
        // The positive button leads to that order's screen.
        click(reminder, WhichButton.POSITIVE);
        waitForOrderScreen(main, id[0]);
    }

    @Test
    public void bookingAlarmOutsideTheAppNotifiesAndOpensTheReminder() {
        mRun = AppRun.start();
        AppRun.newPushToken("push-reminders");
        mRun.login();
        long[] id = new long[1];
        bookedOrder(id);
        // Leaving before the alarm fires makes it post a notification.
        mRun.leave();

        shadowOf(alarms()).fireAlarm(orderAlarms().get(0));
        AppRun.idle();
        String detail = RuntimeEnvironment.getApplication().getString(R.string.notification_order_alarm_detail);
        Notification alarm = notification(detail);
        assertNotNull(alarm);
        MainActivity main = open(alarm);
        // Opening the app through the notification clears it.
        assertNull(notification(detail));
        MaterialDialog reminder = dialogWith(main.getString(R.string.activity_main_booking_reminder_action_view));
        click(reminder, WhichButton.POSITIVE);
        waitForOrderScreen(main, id[0]);
    }

    private String status(long orderId) {
        // Reads the order's status string in the backend under its monitor; null for an unknown
        // id.
        synchronized (mRun.backend.state) {
            for (Order o : mRun.backend.state.orders) if (o.orderId == orderId) return o.status;
        }
        return null;
    }

    /** An order due a minute ago from where the driver is, accepted by the driver. */
    private long dueOrder() {
        // The order is placed only once the backend holds the driver's position.
        AppRun.waitFor(() -> {
            synchronized (mRun.backend.state) {
                return mRun.backend.state.sessions.values().stream().anyMatch(s -> State.Session.DRIVER.equals(s.role) && s.latitude != null);
            }
        });
        // The due time, now - 60 seconds, is a minute in the past, so the reminder comes at once.
        long id = mRun.placeOrder(now() - 60, 101, 202);
        AppRun.acceptOrder(id);
        return id;
    }

    @Test
    public void arriveReminderAsksInTheAppAndTheAnswerReportsArrival() {
        mRun = AppRun.start();
        AppRun.newPushToken("push-reminders");
        MainActivity main = mRun.login();
        // The app stays in front, so the reminder comes as a dialog.
        long id = dueOrder();
        mRun.deliverPushes();
        String question = main.getString(R.string.ordermonitoring_question_arrive_nearby);
        AppRun.waitFor(() -> dialogWith(question) != null);
        waitForOrderScreen(main, id);
        click(dialogWith(question), WhichButton.POSITIVE);
        // The positive answer reports arrival; the backend then moves the order to "InProgress".
        AppRun.waitFor(() -> "InProgress".equals(status(id)));
    }

    /** A due order accepted, then the driver away from its pick-up: answers the question whether he is still on the way. */
    private MaterialDialog arriveQuestionAwayFromThePickUp(long[] id) {
        mRun = AppRun.start();
        AppRun.newPushToken("push-reminders");
        MainActivity main = mRun.login();
        id[0] = dueOrder();
        // This fix away from the pick-up makes the app ask the general arrive question instead of
        // the nearby one.
        mRun.fix(22.3833, 114.188);
        mRun.deliverPushes();
        String question = main.getString(R.string.ordermonitoring_question_arrive);
        AppRun.waitFor(() -> dialogWith(question) != null);
        waitForOrderScreen(main, id[0]);
        return dialogWith(question);
    }

    /** Clicks the dialog's button that reads the text, as the driver picks an answer. */
    private static void answer(MaterialDialog dialog, String text) {
        // Checks the positive button, then the negative; fails the test when neither label
        // matches.
        for (WhichButton which : new WhichButton[]{WhichButton.POSITIVE, WhichButton.NEGATIVE}) {
            if (DialogActionExtKt.getActionButton(dialog, which).getText().toString().equals(text)) {
                click(dialog, which);
                return;
            }
        }
        fail("no button " + text);
    }

    @Test
    public void arriveQuestionAwayFromThePickUpReportsArrivalByItsArrivedAnswer() {
        long[] id = new long[1];
        answer(arriveQuestionAwayFromThePickUp(id), "I have arrived");
        String confirm = RuntimeEnvironment.getApplication().getString(R.string.order_arrive_nonreasonable_location_message);
        click(dialogWith(confirm), WhichButton.POSITIVE);
        AppRun.waitFor(() -> "InProgress".equals(status(id[0])));
    }

    @Test
    public void arriveQuestionAwayFromThePickUpAnsweredYesReportsNothing() {
        long[] id = new long[1];
        MaterialDialog question = arriveQuestionAwayFromThePickUp(id);
        // "Yes" only closes the question, with no confirmation; the status is read once after that
        // and must still be "DoubleConfirmed".
        answer(question, "Yes");
        AppRun.waitFor(() -> !question.isShowing());
        assertNull(dialogWith(RuntimeEnvironment.getApplication().getString(R.string.order_arrive_nonreasonable_location_message)));
        assertEquals("DoubleConfirmed", status(id[0]));
    }

    @Test
    public void arriveReminderOutsideTheAppNotifiesAndOpensTheQuestion() {
        mRun = AppRun.start();
        AppRun.newPushToken("push-reminders");
        mRun.login();
        // Leaving before the order exists makes the reminder arrive as a notification.
        mRun.leave();
        long id = dueOrder();
        mRun.deliverPushes();
        String detail = RuntimeEnvironment.getApplication().getString(R.string.notification_order_monitor_arrive_nearby_detail);
        // The notification is posted only after the push is handled, so wait for it.
        AppRun.waitFor(() -> notification(detail) != null);
        MainActivity main = open(notification(detail));
        String question = main.getString(R.string.ordermonitoring_question_arrive_nearby);
        AppRun.waitFor(() -> dialogWith(question) != null);
        waitForOrderScreen(main, id);
        click(dialogWith(question), WhichButton.POSITIVE);
        AppRun.waitFor(() -> "InProgress".equals(status(id)));
    }
}
