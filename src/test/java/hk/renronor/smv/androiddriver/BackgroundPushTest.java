/*
 * Robolectric tests that log a driver in through AppRun, wait until the backend holds the device's
 * push token, then cause backend actions and hand the queued pushes to the app with deliverPushes.
 * After login the test registers itself on the default EventBus, so its three subscribers log each
 * push's type and the assignment and client-result events into mEvents in arrival order.
 * Assertions check that log together with the app's models and views. tearDown unregisters from
 * the bus before stopping the run.
 */
package hk.renronor.smv.androiddriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.bg.models.OrderListModel;
import hk.renronor.smv.androiddriver.bg.models.QueueModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.bg.objects.events.ClientOrderResultEvent;
import hk.renronor.smv.androiddriver.bg.objects.events.DriverOrderAssignSuccessEvent;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PutClientOrderCancelCaller;
import hk.renronor.smv.androidlibrary.bg.objects.common.Order;
import hk.renronor.smv.androidlibrary.bg.objects.common.PushMessage;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.OrderStatus;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.PushMessageType;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;

import backend.State;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pushes from the backend, handed by the push service to the app and routed by type: a suitable
 * order, its assignment, the client's result, a cancellation request, the queue place's timeout and
 * departure, and a traffic speeding report forwarded to the association.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPushTest {

    /**
     * Set by start; stays null when a test fails before start, which tearDown checks.
     */
    private AppRun mRun;
    /**
     * Mixed log: PushMessageType values from raw pushes, and the strings "assigned <id>" and
     * "result <id>" from the derived events; assertions filter by kind where needed.
     */
    private final List<Object> mEvents = new ArrayList<>();

    @After
    public void tearDown() {
        // The default bus is process-wide, so this instance has to leave it, or later events would
        // still reach it.
        EventBus.getDefault().unregister(this);
        if (mRun != null) mRun.stop();
    }

    /**
     * Receives each push the app posts on the bus; only its type is kept.
     */
    @Subscribe
    public void on(PushMessage message) {
        mEvents.add(message.type);
    }

    @Subscribe
    public void on(DriverOrderAssignSuccessEvent event) {
        mEvents.add("assigned " + event.orderId);
    }

    @Subscribe
    public void on(ClientOrderResultEvent event) {
        mEvents.add("result " + event.orderId);
    }

    /**
     * The token is set before login so that it is the one the app sends; the test joins the bus
     * only after the device is known, so the log starts with the test's own actions.
     */
    private MainActivity start(String pushToken) {
        mRun = AppRun.start();
        AppRun.newPushToken(pushToken);
        MainActivity main = mRun.login();
        // The token is sent on the side: pushes reach only a device the stand-in knows by it.
        AppRun.waitFor(() -> mRun.backend.state.devices.values().stream().anyMatch(d -> pushToken.equals(d.pushToken)));
        EventBus.getDefault().register(this);
        return main;
    }

    private static Order inProgress(long orderId) {
        // Looks the order up in the driver's in-progress list held by OrderListModel; the result
        // is null until the app has added it, so waitFor can poll on it.
        for (Order o : OrderListModel.getInstance(SessionProvideModel.getInstance()).getDriverInprogressOrders(UserRole.Driver)) {
            if (o.orderId == orderId) return o;
        }
        return null;
    }

    @Test
    public void orderPushesOfferAssignResultAndCancel() {
        MainActivity main = start("push-orders");
        // Booking time in epoch seconds, two hours ahead (now / 1000 + 7200).
        long id = mRun.placeOrder(System.currentTimeMillis() / 1000 + 7200, 202, 301);
        // Exactly one push results, the suitable-order offer, which the app shows as "1" on the
        // bottom menu badge.
        assertEquals(1, mRun.deliverPushes());
        TextView badge = main.findViewById(R.id.tvMenuBottomBadge2);
        AppRun.waitFor(() -> "1".equals(badge.getText().toString()));

        // Acceptance queues both the assignment and the client's result; one call delivers them,
        // so its count isn't asserted.
        AppRun.acceptOrder(id);
        mRun.deliverPushes();
        AppRun.waitFor(() -> inProgress(id) != null);
        assertTrue(mEvents.contains("assigned " + id));
        assertTrue(mEvents.contains("result " + id));

        // The cancellation is requested as a client would make it, through the library caller; a
        // failure becomes an AssertionError.
        AtomicBoolean cancelled = new AtomicBoolean();
        PutClientOrderCancelCaller cancel = new PutClientOrderCancelCaller(new Bundle());
        cancel.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override public void onSuccess(RequestCaller caller) { cancelled.set(true); }
            @Override public void onFailure(RequestCaller caller, Exception e) { throw new AssertionError(e); }
        });
        // A guest session is granted first, and its id authorizes the cancel of order id with
        // reason "PersonalReason".
        SessionProvideModel.getInstance().getSessionGranted(UserRole.Guest, s -> cancel.fetch(s.sessionId, id, "PersonalReason"));
        AppRun.waitFor(cancelled::get);
        // The request yields one push, the cancel request, after which the app marks the order
        // Cancelling.
        assertEquals(1, mRun.deliverPushes());
        AppRun.waitFor(() -> inProgress(id).status == OrderStatus.Cancelling);
        // Filtering on PushMessageType drops the "assigned"/"result" strings and leaves the raw
        // pushes in delivery order.
        assertEquals(List.of(PushMessageType.DriverSuitableOrder, PushMessageType.DriverOrderAssignSuccess, PushMessageType.ClientOrderResult,
                PushMessageType.OrderRequestCancel), mEvents.stream().filter(e -> e instanceof PushMessageType).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void queuePlaceTimeoutAndDeparturePushesRefreshTheQueue() throws InterruptedException {
        MainActivity main = start("push-queue");
        ((ObjectNode) mRun.backend.state.seed.get("ordering")).put("queueHoldSeconds", 2).put("queueTimeoutAlertSeconds", 2);
        AtomicBoolean joined = new AtomicBoolean();
        // Joins a queue through QueueModel; success sets the flag and failure throws.
        QueueModel.getInstance().newQueue(11, List.of(21), new QueueModel.NewQueueCallback() {
            @Override public void success(boolean isRollback) { joined.set(true); }
            @Override public void failure(Exception e) { throw new AssertionError(e); }
        });
        // Needs both the callback and the model's queuing flag before the clock is run past the
        // hold.
        AppRun.waitFor(() -> joined.get() && QueueModel.getInstance().getQueue().queuing);
        // The enquiry after joining brought the alert; the place's hold runs out before it is delivered.
        Thread.sleep(2100);
        // Calling deliverPushes inside the condition hands over whatever has queued on each poll;
        // the wait ends once the departure push is logged and the model has left the queue.
        AppRun.waitFor(() -> mRun.deliverPushes() >= 0 && mEvents.contains(PushMessageType.DriverQueueDepartedSchedully)
                && !QueueModel.getInstance().getQueue().queuing);
        // The timeout alert was the first push logged, ahead of the departure.
        assertEquals(PushMessageType.DriverQueueTimeoutAlert, mEvents.get(0));
        assertTrue(QueueModel.getInstance().getRawQueue().departedSchedully);
        // With no queue, the top status shows the no-queue string.
        assertEquals(main.getString(R.string.activity_main_queue_no_queue),
                ((TextView) main.findViewById(R.id.tvMenuTopStatus)).getText().toString());
    }

    @Test
    public void speedingReportIsForwardedToTheAssociation() {
        start("push-speeding");
        State state = mRun.backend.state;
        // First the backend must hold a location for the driver, then its clock must pass that
        // time, so the next fix carries a later timestamp.
        AppRun.waitFor(() -> session(state).latitude != null);
        long located = session(state).locatedAt;
        AppRun.waitFor(() -> state.now() > located);
        // A kilometre further within seconds; leaving the app makes the service report at once.
        mRun.fix(22.2868, 114.1505);
        mRun.leave();
        // The report goes out as a push; wait until at least one is delivered.
        AppRun.waitFor(() -> mRun.deliverPushes() > 0);
        AppRun.waitFor(() -> {
            // The reports map is read under the state's monitor; the wait ends when any entry is
            // true.
            synchronized (state) {
                return state.speedingReports.containsValue(true);
            }
        });
        // The speeding report is the only push the app received.
        assertEquals(List.of(PushMessageType.TrafficSpeedingReport), mEvents);
    }

    private static State.Session session(State state) {
        // First session with the DRIVER role, found under the state's monitor; null when there is
        // none yet.
        synchronized (state) {
            for (State.Session s : state.sessions.values()) if (State.Session.DRIVER.equals(s.role)) return s;
        }
        return null;
    }
}
