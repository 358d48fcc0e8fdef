/*
 * Checks the text and colour of MainActivity's top bar in three situations, each set up by writing
 * to the backend state before or after login. Because the queue poll and order updates arrive
 * asynchronously, each test waits on QueueModel or on the bar's text before asserting. Helpers
 * shared from QueueFragmentTest open the queue screen, tap rows and chips and find dialogs, and
 * its join puts the driver in a queue. Each test owns one AppRun, which tearDown stops.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.chip;
import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.click;
import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.dialogWith;
import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.open;
import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.row;
import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.text;
import static hk.renronor.smv.androiddriver.ui.fragments.QueueFragmentTest.topBarColor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.QueueModel;
import hk.renronor.smv.androiddriver.bg.models.SessionProvideModel;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.models.order.DriverOrderActionModel;

import backend.QueuePlaces;
import backend.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The top bar's text and colour from the queue poll and the driver's orders: a place to take back
 * (taken back through the queue screen), on duty, and the position of the carrier chosen on the
 * queue screen's status panel.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueTopBarTest {

    /**
     * Assigned by each test's AppRun.start(); tearDown skips it when still null.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    /**
     * The status is read from the activity's decor view because the top bar belongs to
     * MainActivity, not to a fragment.
     */
    private static String status(MainActivity main) {
        return text(main.getWindow().getDecorView(), R.id.tvMenuTopStatus);
    }

    @Test
    public void aPlaceToTakeBackIsShownAndRejoiningTakesItBack() {
        mRun = AppRun.start();
        // Seeds, before login, a place for account 1 that can be taken back, using the arguments 1
        // and 11.
        QueuePlaces.rollback(mRun.backend, 1, 11);
        // The current queue object is kept so the wait below can tell when a poll has replaced it.
        // Comparing by identity means any new poll result counts.
        Object earlier = QueueModel.getInstance().getRawQueue();
        MainActivity main = mRun.login();
        AppRun.waitFor(() -> QueueModel.getInstance().getRawQueue() != earlier);
        assertEquals(main.getString(R.string.activity_main_queue_rollbackable), status(main));
        assertEquals(main.getColor(R.color.topBarColorRollbackable), topBarColor(main));

        View screen = open(main);
        // Rejoining goes through the prepare panel: the first origin row, the Kowloon chip, then
        // confirm.
        click(row(screen, R.id.rvPrepareOrigin, 0));
        click(chip(screen, "Kowloon"));
        click(screen.findViewById(R.id.btnPrepareConfirm));
        AppRun.waitFor(() -> dialogWith(main.getString(R.string.fragment_queue_create_rollbackable_queue_success_title)) != null);
        // Waits for the queuing flag as well as the dialog, since the dialog can show before the
        // model updates.
        AppRun.waitFor(() -> QueueModel.getInstance().getQueue().queuing);
        assertEquals("Queuing at Central and Western: No. 1", status(main));
    }

    @Test
    public void anOrderInProgressShowsOnDuty() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        // Places an order due two hours ahead (7200 seconds), with the arguments 101 and 201, then
        // has the driver accept it.
        long id = mRun.placeOrder(System.currentTimeMillis() / 1000 + 7200, 101, 201);
        AppRun.acceptOrder(id);
        AtomicReference<Object> arrived = new AtomicReference<>();
        // Arrival is reported through the action model directly. The callback stores true or the
        // exception, so on failure the assertEquals below shows the exception.
        new DriverOrderActionModel(SessionProvideModel.getInstance(), new DriverOrderActionModel.Callback() {
            @Override public void success() { arrived.set(true); }
            @Override public void failure(Exception e) { arrived.set(e); }
        }).actionArrive(id, System.currentTimeMillis() / 1000);
        AppRun.waitFor(() -> arrived.get() != null);
        assertEquals(true, arrived.get());

        // Polled because the bar changes only once the app sees the order's new state.
        AppRun.waitFor(() -> status(main).equals(main.getString(R.string.activity_main_queue_onduty)));
        assertEquals(main.getColor(R.color.topBarColorDuty), topBarColor(main));
    }

    @Test
    public void theChosenCarriersPositionShowsInTheTopBar() {
        mRun = AppRun.start();
        // A second account with id 2 queues before the driver joins, so the driver is No. 2.
        State.Account other = new State.Account();
        other.id = 2;
        mRun.backend.state.accounts.put(other.id, other);
        QueuePlaces.queuing(mRun.backend, other.id, 11, 21);
        View screen = QueueFragmentTest.join(mRun);
        MainActivity main = mRun.main.get();
        assertEquals("Queuing at Central and Western: No. 2", status(main));
        // The star marks the carrier whose position the bar follows; at first that is row 0.
        assertEquals(View.VISIBLE, row(screen, R.id.rvStatusPosition, 0).findViewById(R.id.ivStar).getVisibility());

        View carrier = row(screen, R.id.rvStatusPosition, 1);
        assertEquals("No. 1", text(carrier, R.id.tvPositionAll));
        // Tapping row 1, which shows No. 1, moves the star there and switches the bar to that
        // carrier's position.
        click(carrier);
        assertEquals(View.VISIBLE, row(screen, R.id.rvStatusPosition, 1).findViewById(R.id.ivStar).getVisibility());
        assertEquals(View.GONE, row(screen, R.id.rvStatusPosition, 0).findViewById(R.id.ivStar).getVisibility());
        assertEquals("Queuing at Central and Western: No. 1", status(main));
    }
}
