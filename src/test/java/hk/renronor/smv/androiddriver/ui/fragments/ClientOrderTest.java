package hk.renronor.smv.androiddriver.ui.fragments;

import static hk.renronor.smv.androiddriver.ui.fragments.NewOrderTest.click;
import static hk.renronor.smv.androiddriver.ui.fragments.NewOrderTest.clickItem;
import static hk.renronor.smv.androiddriver.ui.fragments.NewOrderTest.dialogWith;
import static hk.renronor.smv.androiddriver.ui.fragments.NewOrderTest.press;
import static hk.renronor.smv.androiddriver.ui.fragments.NewOrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.CustomerOrderCancelReason;

import backend.Order;
import backend.OtherDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The guest's own orders: listed in the client tab, polled, followed in the client's order screen
 * while another driver (through the stand-in) takes them, called, cancelled, and the driver's
 * cancellation answered. Orders run Sha Tin to Ma On Shan, away from this driver's own fix.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientOrderTest {

    /** Where the other driver is: far from Sha Tin, so the driver is due after the booking time. */
    private static final double AIRPORT_LAT = 22.308, AIRPORT_LNG = 113.9185;

    private AppRun mRun;
    private MainActivity mMain;
    private RecyclerView mList;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    /** Logs in, places the guest orders (booked 30, 70, ... minutes ahead: one immediate order, the rest bookings) and opens the client tab. */
    private long[] ordersInTheClientTab(int count) {
        // The push token is set before start, so the device registered at login carries it.
        AppRun.newPushToken("push-guest");
        mRun = AppRun.start();
        mMain = mRun.login();
        long[] ids = new long[count];
        // Booking times are in seconds on the backend's clock.
        for (int i = 0; i < count; i++) ids[i] = mRun.placeOrder(mRun.backend.state.now() + 1800 + 2400 * i, 301, 302);
        click(mMain.findViewById(R.id.llMenuBottomItem3));
        // The tab's fragment is looked up by its tag as spelled here.
        mList = mMain.getFragmentStore().findFragmentByTag("mainactivity:fragmenneworder").getView().findViewById(R.id.rvList);
        return ids;
    }

    /** Taps the order's row (latest booking first), once polled, and answers its order screen once loaded. */
    private View open(int row, long id) {
        // Waits until the list holds every backend order and the row has the expected id. With two
        // orders, row 0 is ids[1], booked 70 minutes ahead, and row 1 is ids[0].
        AppRun.waitFor(() -> mList.getAdapter().getItemCount() == mRun.backend.state.orders.size() && mList.getAdapter().getItemId(row) == id);
        clickItem(mList, row);
        View order = mMain.getFragmentStore().findFragmentByTag("mainactivity:fragmentorder:" + id).getView();
        // The order screen counts as loaded once its status text is no longer empty.
        AppRun.waitFor(() -> text(order, R.id.tvStatus).length() > 0);
        return order;
    }

    private String status(long id) {
        // Returns null when the backend has no order with that id.
        for (Order o : mRun.backend.state.orders) if (o.orderId == id) return o.status;
        return null;
    }

    private void waitStatus(View order, int text) {
        // Pushes are delivered first, so a change sent by push can reach the screen before the
        // wait.
        mRun.deliverPushes();
        AppRun.waitFor(() -> mMain.getString(text).equals(text(order, R.id.tvStatus)));
    }

    @Test
    public void myOrderIsListedPolledAndShowsTheDriversArrivalThenCallsTheDriver() {
        long id = ordersInTheClientTab(1)[0];
        View order = open(0, id);
        assertEquals(mMain.getString(R.string.order_status_client_waitingfordriver), text(order, R.id.tvStatus));

        // No push: the change reaches the screen by the client orders' polling.
        assertEquals("Confirmed", new OtherDriver(mRun.backend, AIRPORT_LAT, AIRPORT_LNG).take(id, 31, 31));
        // Builds a pattern from the status string by turning its %d into a digit group, so the
        // minutes can be read out.
        Pattern arrives = Pattern.compile(mMain.getString(R.string.order_status_client_doubleconfirmed_time).replace("%d", "(\\d+)"));
        AppRun.waitFor(() -> arrives.matcher(text(order, R.id.tvStatus)).matches());
        Matcher minutes = arrives.matcher(text(order, R.id.tvStatus));
        assertTrue(minutes.matches());
        // 29 km straight, 38 km by road at 30 km/h: about 75 minutes.
        assertTrue(minutes.group(1), Math.abs(Integer.parseInt(minutes.group(1)) - 75) <= 2);

        click(order.findViewById(R.id.llClientActionCall));
        Intent call = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the number the backend gives for the driver.
        assertEquals("tel:92345678", call.getDataString());
    }

    @Test
    public void cancelMyOrderWithoutAReasonWhileWaitingAndWithOneOnceTaken() {
        long[] ids = ordersInTheClientTab(2);
        // Only the second order is taken, so the first stays waiting for a driver.
        new OtherDriver(mRun.backend, AIRPORT_LAT, AIRPORT_LNG).take(ids[1], 31, 31);

        View waiting = open(1, ids[0]);
        click(waiting.findViewById(R.id.llClientActionCancel));
        // A waiting order is cancelled with just a confirmation and goes straight to Cancelled.
        press(dialogWith(mMain.getString(R.string.order_client_cancel_without_reason_message)), WhichButton.POSITIVE);
        waitStatus(waiting, R.string.order_status_cancelled);
        assertEquals("Cancelled", status(ids[0]));
        click(waiting.findViewById(R.id.ibHeaderClose));

        View taken = open(0, ids[1]);
        click(taken.findViewById(R.id.llClientActionCancel));
        Dialog reasons = ShadowDialog.getLatestDialog();
        // A taken order asks for a reason first; the row is picked by the reason's ordinal, which
        // assumes the list follows the enum's order.
        clickItem(DialogListExtKt.getRecyclerView((com.afollestad.materialdialogs.MaterialDialog) reasons), CustomerOrderCancelReason.PersonalReason.ordinal());
        press(reasons, WhichButton.POSITIVE);
        waitStatus(taken, R.string.order_status_cancelling);
        // With a reason given, the taken order goes to Cancelling, not Cancelled.
        assertEquals("Cancelling", status(ids[1]));
    }

    @Test
    public void answerTheDriversCancellationByFindingAnotherDriverOrAgreeing() {
        long[] ids = ordersInTheClientTab(2);
        OtherDriver driver = new OtherDriver(mRun.backend, AIRPORT_LAT, AIRPORT_LNG);
        // Both orders are taken, then the driver asks to cancel them with the reason WrongTime,
        // shown as "Wrong time" in the client's dialog.
        for (long id : ids) {
            driver.take(id, 31, 31);
            assertTrue(driver.cancel(id, "WrongTime"));
        }
        String asked = mMain.getString(R.string.order_driver_require_cancel_message, "Wrong time");

        View later = open(0, ids[1]);
        // Positive asks for another driver, so the order goes back to WaitForDriver.
        press(dialogWith(asked), WhichButton.POSITIVE);
        waitStatus(later, R.string.order_status_client_waitingfordriver);
        assertEquals("WaitForDriver", status(ids[1]));
        click(later.findViewById(R.id.ibHeaderClose));

        View earlier = open(1, ids[0]);
        // Negative agrees to the driver's cancellation, so the order becomes Cancelled.
        press(dialogWith(asked), WhichButton.NEGATIVE);
        waitStatus(earlier, R.string.order_status_cancelled);
        assertEquals("Cancelled", status(ids[0]));
    }
}
