package hk.renronor.smv.androiddriver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.activities.IntentActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.api.request.RequestCaller;
import hk.renronor.smv.androidlibrary.bg.api.request.smv.PostDriverQueueCaller;
import hk.renronor.smv.androidlibrary.bg.api.response.smv.PostDriverQueueParser;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionCenter;
import hk.renronor.smv.androidlibrary.bg.objects.dtos.smv.PostDriverQueueDTO;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Orders offered to the driver: polled and downloaded, listed on the Orders tab with counts and a
 * badge, opened on tap, popped up, declined.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferTest {

    private AppRun mRun;
    private MainActivity mMain;

    @Before
    public void setUp() {
        mRun = AppRun.start();
        mMain = login(mRun, "push-orders");
    }

    /**
     * Logs in with a push token, and waits until the token and the first location (both sent on the
     * side) have reached the stand-in: immediate orders are offered by location.
     */
    static MainActivity login(AppRun run, String pushToken) {
        AppRun.newPushToken(pushToken);
        MainActivity main = run.login();
        AppRun.waitFor(() -> run.backend.state.devices.values().stream().anyMatch(d -> pushToken.equals(d.pushToken)));
        AppRun.waitFor(() -> run.backend.state.sessions.values().stream().anyMatch(s -> s.latitude != null));
        return main;
    }

    @After
    public void tearDown() {
        mRun.stop();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The order screen of the order, or null while none is shown. */
    static View orderScreen(MainActivity main, long id) {
        Fragment fragment = main.getFragmentStore().findFragmentByTag("mainactivity:fragmentorder:" + id);
        return fragment == null || !fragment.isAdded() ? null : fragment.getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A field the stand-in keeps on the order but does not write to the app. */
    static Object stored(AppRun run, long id, String field) {
        synchronized (run.backend.state) {
            for (backend.Order o : run.backend.state.orders)
                if (o.orderId == id) {
                    try {
                        Field f = o.getClass().getField(field);
                        f.setAccessible(true);
                        return f.get(o);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
        }
        throw new AssertionError("no order " + id);
    }

    /** The Orders tab's list, after the tab was chosen. */
    static RecyclerView ordersTab(MainActivity main) {
        main.findViewById(R.id.rlMenuBottomItem2).performClick();
        AppRun.idle();
        return main.getFragmentStore().findFragmentByTag("mainactivity:fragmentlistorder").getView().findViewById(R.id.rvList);
    }

    static boolean lists(RecyclerView list, long id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (list.getAdapter().getItemId(i) == id) return true;
        return false;
    }

    /**
     * Waits for the list to show the order (it may still show another test's orders until its first
     * poll), taps its row and waits for its screen.
     */
    static View tapRow(MainActivity main, RecyclerView list, long id) {
        AppRun.waitFor(() -> lists(list, id));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildItemId(list.getChildAt(i)) == id) list.getChildAt(i).findViewById(R.id.llMain).performClick();
        AppRun.waitFor(() -> orderScreen(main, id) != null && text(orderScreen(main, id), R.id.tvHeaderTitle).equals("#" + id));
        return orderScreen(main, id);
    }

    @Test
    public void offeredOrdersAreListedByTypeCountedAndOpen() {
        long booking = mRun.placeOrder(now() + 7200, 202, 301);
        long immediate = mRun.placeOrder(now(), 101, 103);
        assertEquals(2, mRun.deliverPushes());
        RecyclerView list = ordersTab(mMain);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2 && lists(list, booking) && lists(list, immediate));
        View tab = mMain.getFragmentStore().findFragmentByTag("mainactivity:fragmentlistorder").getView();
        assertEquals("2", text(mMain.findViewById(android.R.id.content), R.id.tvMenuBottomBadge2));
        assertEquals(mMain.getString(R.string.fragment_listorder_immediate) + " (1)", text(tab, R.id.tvTabB));
        assertEquals(mMain.getString(R.string.fragment_listorder_booking) + " (1)", text(tab, R.id.tvTabC));

        tab.findViewById(R.id.tvTabC).performClick();
        AppRun.idle();
        assertEquals(1, list.getAdapter().getItemCount());
        View screen = tapRow(mMain, list, booking);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llDriverActionAccept).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cvStatus).getVisibility());
        assertTrue(((android.view.ViewGroup) screen.findViewById(R.id.llTrips)).getChildCount() >= 2);
        screen.findViewById(R.id.ibHeaderClose).performClick();
        AppRun.waitFor(() -> orderScreen(mMain, booking) == null);
    }

    /** Follows an intent to IntentActivity, which hands it on to the running MainActivity (singleTask). */
    private View follow(Intent intent, long id) {
        assertEquals(IntentActivity.class.getName(), intent.getComponent().getClassName());
        IntentActivity trampoline = Robolectric.buildActivity(IntentActivity.class, intent).setup().get();
        mRun.main.newIntent(shadowOf(trampoline).getNextStartedActivity());
        AppRun.waitFor(() -> orderScreen(mMain, id) != null && text(orderScreen(mMain, id), R.id.tvHeaderTitle).equals("#" + id));
        return orderScreen(mMain, id);
    }

    /** The driver queues at Central's region for Wan Chai's, through the app's own caller. */
    private void joinQueue() {
        AtomicReference<Object> result = new AtomicReference<>();
        PostDriverQueueCaller caller = new PostDriverQueueCaller(new Bundle());
        PostDriverQueueParser parser = new PostDriverQueueParser(caller.getBundle());
        caller.setCallerCallback(new RequestCaller.CallerCallback() {
            @Override public void onSuccess(RequestCaller c) { parser.parseLast(); }
            @Override public void onFailure(RequestCaller c, Exception e) { result.set(e); }
        });
        parser.setCallback(new PostDriverQueueParser.Callback() {
            @Override public void onSuccess(PostDriverQueueDTO dto) { result.set(dto.success); }
            @Override public void onFailure(Exception e) { result.set(e); }
        });
        caller.fetch(SessionCenter.getSession(UserRole.Driver).sessionId, 11, List.of(12));
        AppRun.waitFor(() -> result.get() != null);
        assertEquals(Boolean.TRUE, result.get());
    }

    @Test
    public void queueOrderPopsUpAwaitingActionAndIsDeclinedWhenItsTimeRunsOut() {
        joinQueue();
        long id = mRun.placeOrder(now(), 101, 103);
        mRun.deliverPushes();
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        View screen = follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), id);
        assertEquals(View.GONE, screen.findViewById(R.id.ibHeaderClose).getVisibility());
        AppRun.waitFor(() -> text(screen, R.id.tvStatus).contains(" s"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(mMain.getString(R.string.order_auto_declined_message), ShadowToast.getTextOfLatestToast());
        assertNull(orderScreen(mMain, id));
        AppRun.waitFor(() -> ((Set<?>) stored(mRun, id, "rejectedBy")).contains(1L));
    }

    @Test
    public void lockedScreenGetsANotificationThatOpensTheOrder() {
        KeyguardManager keyguard = (KeyguardManager) mMain.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceLocked(true);
        long id = mRun.placeOrder(now(), 101, 103);
        mRun.deliverPushes();
        NotificationManager notifications = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).contains("Central")));
        Notification offer = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).contains("Central")).findFirst().get();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
        follow(shadowOf(offer.contentIntent).getSavedIntent(), id);
    }

    @Test
    public void declineNeedsALongPressAndDropsTheOffer() {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        mRun.deliverPushes();
        RecyclerView list = ordersTab(mMain);
        View screen = tapRow(mMain, list, id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.llDriverActionDecline).performClick();
        assertEquals(mMain.getString(R.string.order_reject_long_press), ShadowToast.getTextOfLatestToast());
        assertNotNull(orderScreen(mMain, id));

        screen.findViewById(R.id.llDriverActionDecline).performLongClick();
        AppRun.waitFor(() -> orderScreen(mMain, id) == null && !lists(list, id));
        AppRun.waitFor(() -> ((Set<?>) stored(mRun, id, "rejectedBy")).contains(1L));
    }
}
