package hk.renronor.smv.androiddriver.ui.fragments;

import static hk.renronor.smv.androiddriver.ui.fragments.OrderOfferTest.now;
import static hk.renronor.smv.androiddriver.ui.fragments.OrderOfferTest.orderScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.models.order.ClientOrderCancelModel;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;

import backend.BackendServer;
import backend.Order;
import backend.OtherDriver;
import backend.State;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Locale;

/**
 * Accepting an offered order through its screen (booking asks first, double confirm, lost to
 * another driver, completed by the assignment push), then working it: call, navigate, arrive and
 * finish, cancel and undo, give up, the customer's cancellation; Home lists the driver's jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobTest {

    private AppRun mRun;
    private MainActivity mMain;

    @Before
    public void setUp() {
        mRun = AppRun.start();
        mMain = OrderOfferTest.login(mRun, "push-jobs");
    }

    @After
    public void tearDown() {
        mRun.stop();
    }

    /** The stand-in's order as written to the app. */
    private JsonNode kept(long id) {
        synchronized (mRun.backend.state) {
            return BackendServer.JSON.valueToTree(order(id));
        }
    }

    private Order order(long id) {
        for (Order o : mRun.backend.state.orders) if (o.orderId == id) return o;
        throw new AssertionError("no order " + id);
    }

    private void waitForStatus(long id, String status) {
        AppRun.waitFor(() -> kept(id).path("Status").asText().equals(status));
    }

    /** A click after the app's click debounce has passed. */
    private static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        AppRun.idle();
    }

    private static Dialog dialog() {
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The texts the dialog on top shows. */
    private static String dialogText() {
        StringBuilder texts = new StringBuilder();
        collect(dialog().getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Presses a button of the dialog on top, after choosing its list item if one is given. */
    private static void press(WhichButton button, int... item) {
        MaterialDialog dialog = (MaterialDialog) dialog();
        if (item.length > 0) DialogSingleChoiceExtKt.checkItem(dialog, item[0]);
        DialogActionExtKt.getActionButton(dialog, button).performClick();
        AppRun.idle();
    }

    /** Waits for the pushed offer on the Orders tab and opens it. */
    private View openOffered(long id) {
        mRun.deliverPushes();
        return OrderOfferTest.tapRow(mMain, OrderOfferTest.ordersTab(mMain), id);
    }

    /** An order offered, opened and accepted through its screen (a booking asks first); answers the screen with the driver's actions. */
    private View accepted(long id) {
        View screen = openOffered(id);
        assertTrue(screen.findViewById(R.id.llDriverActionAccept).performLongClick());
        if (kept(id).path("Type").asText().equals("Booking")) {
            assertEquals(mMain.getString(R.string.order_accept_booking_confirm_title), dialogText().split("\n")[0]);
            press(WhichButton.POSITIVE);
        }
        AppRun.waitFor(() -> screen.findViewById(R.id.llDriverActionArrive).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Opens the order from Home's upcoming (tab C) or past (tab D) jobs. */
    private View openFromHome(int tab, long id) {
        mMain.findViewById(R.id.llMenuBottomItem1).performClick();
        View home = mMain.getFragmentStore().findFragmentByTag("mainactivity:fragmenthome").getView();
        click(home.findViewById(tab));
        return OrderOfferTest.tapRow(mMain, home.findViewById(R.id.rvList), id);
    }

    /** Another driver of the carrier claims the order (and asks for the result, which settles it). */
    private void otherDriverAccepts(long id, boolean settle) throws IOException {
        State state = mRun.backend.state;
        String token;
        long session;
        synchronized (state) {
            State.Account other = new State.Account();
            other.id = 2;
            other.username = "driver2";
            other.carrierRelations = state.accounts.get(1L).carrierRelations;
            state.accounts.put(2L, other);
            State.Session s = new State.Session();
            s.id = session = state.nextId();
            s.accountId = 2;
            s.role = State.Session.DRIVER;
            s.vehicleType = "Van";
            state.sessions.put(s.id, s);
            token = state.issueTokens(other, "refresh-driver2").accessToken;
        }
        for (String method : settle ? new String[]{"PUT", "GET"} : new String[]{"PUT"}) {
            HttpURLConnection c = (HttpURLConnection) new URL(mRun.backend.baseUrl() + "api/driverOrderAccept?DriverSessionId="
                    + session + "&OrderId=" + id + "&AutoConfirm=true").openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + token);
            assertEquals(200, c.getResponseCode());
        }
    }

    @Test
    public void acceptedBookingIsCalledAndNavigatedAndItsStopContactCalled() throws Exception {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        ((ObjectNode) ((ArrayNode) OrderOfferTest.stored(mRun, id, "districts")).get(1)).put("Contact", "98765432");
        View screen = accepted(id);
        assertEquals(mMain.getString(R.string.order_accepting_success_message), ShadowToast.getTextOfLatestToast());
        assertEquals("DoubleConfirmed", kept(id).path("Status").asText());

        click(screen.findViewById(R.id.llDriverActionCall));
        Intent call = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:91234567", call.getDataString());
        AppRun.waitFor(() -> kept(id).path("ContactTime").asLong() > 0);

        ViewGroup trips = screen.findViewById(R.id.llTrips);
        click(trips.getChildAt(trips.getChildCount() - 1).findViewById(R.id.tvContact));
        assertEquals("tel:98765432", shadowOf(mMain).getNextStartedActivity().getDataString());

        click(screen.findViewById(R.id.llDriverActionNavigation));
        Intent navigate = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertTrue(navigate.getDataString(), navigate.getDataString().endsWith("&daddr=22.319300,114.169400"));

        // A phone set to a language that writes decimal commas gets the same map link.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            click(screen.findViewById(R.id.llDriverActionNavigation));
        } finally {
            Locale.setDefault(locale);
        }
        navigate = shadowOf(mMain).getNextStartedActivity();
        assertTrue(navigate.getDataString(), navigate.getDataString().endsWith("&daddr=22.319300,114.169400"));
    }

    @Test
    public void homeListsTheJobWhichIsArrivedAndFinishedAfterTheQuestions() {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        click(accepted(id).findViewById(R.id.ibHeaderClose));
        AppRun.waitFor(() -> orderScreen(mMain, id) == null);

        View screen = openFromHome(R.id.tvTabC, id);
        click(screen.findViewById(R.id.llDriverActionArrive));
        assertTrue(dialogText().contains(mMain.getString(R.string.order_arrive_nonreasonable_time_message)));
        press(WhichButton.POSITIVE);
        waitForStatus(id, "InProgress");
        AppRun.waitFor(() -> screen.findViewById(R.id.llDriverActionFinish).getVisibility() == View.VISIBLE);

        click(screen.findViewById(R.id.llDriverActionFinish));
        assertTrue(dialogText().contains(mMain.getString(R.string.order_finish_nonreasonable_title)));
        press(WhichButton.POSITIVE);
        waitForStatus(id, "Completed");
        click(screen.findViewById(R.id.ibHeaderClose));
        AppRun.waitFor(() -> orderScreen(mMain, id) == null);
        openFromHome(R.id.tvTabD, id);
    }

    @Test
    public void arrivalAtTheBookingTimeAsksOnlyWhenFarFromThePickup() {
        long id = mRun.placeOrder(now(), 101, 103);
        View screen = accepted(id);
        mRun.fix(22.3833, 114.188);
        click(screen.findViewById(R.id.llDriverActionArrive));
        assertTrue(dialogText().contains(mMain.getString(R.string.order_arrive_nonreasonable_location_message)));
        press(WhichButton.NEGATIVE);
        assertEquals("DoubleConfirmed", kept(id).path("Status").asText());

        mRun.fix(22.282, 114.1588);
        click(screen.findViewById(R.id.llDriverActionArrive));
        waitForStatus(id, "InProgress");
    }

    @Test
    public void cancelWithReasonWaitsForTheCustomerAndIsUndone() {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        click(accepted(id).findViewById(R.id.llDriverActionCancel));
        press(WhichButton.NEGATIVE);
        press(WhichButton.POSITIVE, 2);
        waitForStatus(id, "Cancelling");
        assertEquals("WrongTime", kept(id).path("DriverCancelReason").asText());
        AppRun.waitFor(() -> orderScreen(mMain, id) == null);

        View screen = openFromHome(R.id.tvTabC, id);
        AppRun.waitFor(() -> screen.findViewById(R.id.llDriverActionUndoCancel).getVisibility() == View.VISIBLE);
        click(screen.findViewById(R.id.llDriverActionUndoCancel));
        press(WhichButton.POSITIVE);
        waitForStatus(id, "DoubleConfirmed");
        AppRun.waitFor(() -> screen.findViewById(R.id.llDriverActionArrive).getVisibility() == View.VISIBLE);
    }

    @Test
    public void givingUpOffersTheOrderAgain() {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        click(accepted(id).findViewById(R.id.llDriverActionGiveup));
        press(WhichButton.POSITIVE, 3);
        waitForStatus(id, "WaitForDriver");
        AppRun.waitFor(() -> orderScreen(mMain, id) == null);
    }

    @Test
    public void customersCancellationIsConfirmed() {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        View screen = accepted(id);
        new ClientOrderCancelModel(SessionProvideModel.getInstance(), null).cancel(UserRole.Guest, id, "PersonalReason");
        waitForStatus(id, "Cancelling");
        mRun.deliverPushes();
        AppRun.waitFor(() -> dialogText().contains("Personal reason"));
        assertTrue(dialogText().contains(mMain.getString(R.string.order_custom_require_cancel_title)));
        press(WhichButton.POSITIVE);
        waitForStatus(id, "Cancelled");
    }

    @Test
    public void bookingLostToAnotherDriverClosesTheScreen() throws Exception {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        View screen = openOffered(id);
        otherDriverAccepts(id, false);
        screen.findViewById(R.id.llDriverActionAccept).performLongClick();
        press(WhichButton.POSITIVE);
        AppRun.waitFor(() -> dialogText().contains(mMain.getString(R.string.order_assigned_message)));
        assertEquals(2, kept(id).path("DriverId").asLong());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AppRun.waitFor(() -> orderScreen(mMain, id) == null);
    }

    @Test
    public void bookingTakenByAnotherDriverWhileOpenClosesTheScreen() {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        openOffered(id);
        assertEquals("Confirmed", new OtherDriver(mRun.backend, 22.3193, 114.1694).take(id, 21, 31));
        String assigned = mMain.getString(R.string.order_assigned_message);
        AppRun.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return orderScreen(mMain, id) == null && AppRun.dialogWith(assigned) == null;
        });
    }

    @Test
    public void assignmentPushCompletesTheAccept() {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        View screen = openOffered(id);
        screen.findViewById(R.id.llDriverActionAccept).performLongClick();
        press(WhichButton.POSITIVE);
        AppRun.waitFor(() -> kept(id).path("DriverId").asLong() == 1);
        ShadowToast.reset();
        assertTrue(mRun.backend.state.dispatch.pushes.deliver("push-jobs") > 0);
        assertEquals(mMain.getString(R.string.order_accepting_success_message), ShadowToast.getTextOfLatestToast());
        AppRun.waitFor(() -> screen.findViewById(R.id.llDriverActionArrive).getVisibility() == View.VISIBLE);
    }

    @Test
    public void acceptingAnOrderAlreadyTakenShowsWhy() throws Exception {
        long id = mRun.placeOrder(now() + 7200, 202, 301);
        View screen = openOffered(id);
        otherDriverAccepts(id, true);
        screen.findViewById(R.id.llDriverActionAccept).performLongClick();
        press(WhichButton.POSITIVE);
        AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> {
            StringBuilder texts = new StringBuilder();
            collect(d.getWindow().getDecorView(), texts);
            return texts.toString().contains("Already taken");
        }));
    }
}
