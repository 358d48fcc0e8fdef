/*
 * Drives the app in Robolectric through AppRun: each test starts a run, logs in to reach
 * MainActivity, then checks the Home tab's notice list, the statistics chart or the bottom-tab
 * navigation. The notice and chart tests first seed or change the backend's state object, then
 * read what the screen shows. Asynchronous loads are awaited with AppRun.waitFor before anything
 * is read. laidOut gives a RecyclerView an exact size so its view holders can be looked up by
 * position, and StartupAuthenticateFragmentTest reuses it for a dialog's list.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.api.CachingHelper;

import backend.Order;

import com.fasterxml.jackson.databind.node.ObjectNode;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The Home tab as the driver meets it after login: the carrier's notices from the gist stand-in,
 * the statistics chart of finished orders, and the bottom tabs with a sub-page and its back arrow.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set by AppRun.start() in each test; it stays null only if a test fails before that call,
     * which is why tearDown checks it.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        // Stopping here rather than at the end of each test means a failing assertion still leaves
        // no run behind for the next test.
        if (mRun != null) mRun.stop();
    }

    /**
     * Robolectric does not lay views out on its own, so without this
     * findViewHolderForAdapterPosition finds no bound rows and returns null. Measuring and laying
     * out at exactly 1080 by 20000 pixels makes the list tall enough to bind rows down to
     * positions such as 11 in the More list. It returns the same list so calls can be chained.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    @Test
    public void noticesOfTheCarrierNewestFirst() {
        // Nothing cached yet, as after an install (this host keeps the app's statics between tests).
        CachingHelper.getInstance().cache("https://api.github.com/gists/c0ffee00000000000000000000000001/comments", null, null, null);
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        RecyclerView notices = main.findViewById(R.id.rvNotice);
        // Notices load in the background, so the test polls until the adapter holds two items
        // before reading any row.
        AppRun.waitFor(() -> notices.getAdapter().getItemCount() == 2);
        // Position 0 is the top row, so the notice with this text must sort first. The assertion
        // message is the text itself, so a failure shows what was on top.
        String first = ((TextView) laidOut(notices).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvBody)).getText().toString();
        assertTrue(first, first.contains("Keep the app open while queuing"));
        // With notices present, the empty-state layout must be GONE.
        assertEquals(View.GONE, main.findViewById(R.id.llNoticeEmpty).getVisibility());
    }

    @Test
    public void unreachableNoticeBoardSaysSo() {
        mRun = AppRun.start();
        ((ObjectNode) mRun.backend.state.config.path("smvdriver").path("notices").get(0)).put("noticeId", "0000");
        // Login comes only after the notice id in the server config has been replaced, so the
        // notice request made after login uses that id. The test then expects the generic
        // exception toast.
        mRun.login();
        // Only the latest toast is compared, and it is polled because the failure arrives
        // asynchronously.
        AppRun.waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.common_exception).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void statisticsChartEarningsThenOrderCount() {
        mRun = AppRun.start();
        // Times are in seconds on the backend state's clock, so 86400 is one day. Orders are
        // seeded before login so the first statistics load sees them.
        long now = mRun.backend.state.now();
        // Two orders yesterday give 180 + 120 = 300, the value awaited in column 6.
        finished(now - 86400, 180f);
        finished(now - 86400, 120f);
        // Three days back lands in column 7 − 3 = 4, holding 90.
        finished(now - 3 * 86400, 90f);
        // Today's order goes to the last column, index 7, holding 500.
        finished(now, 500f);
        MainActivity main = mRun.login();
        AppRun.tap(main.findViewById(R.id.tvTabB));
        ColumnChartView chart = main.findViewById(R.id.ccvStatistics);
        // Today and the seven days before, oldest on the left: today last, then yesterday.
        AppRun.waitFor(() -> chart.getColumnChartData().getColumns().size() == 8
                && total(chart.getColumnChartData().getColumns().get(6)) == 300f);
        // Eight columns: index 7 is today, 6 is yesterday and 0 is seven days ago.
        List<Column> columns = chart.getColumnChartData().getColumns();
        assertEquals(500f, total(columns.get(7)), 0.01f);
        assertEquals(90f, total(columns.get(4)), 0.01f);
        TextView caption = main.findViewById(R.id.tvStatisticsDetail);
        // The caption's prefix shows which measure is charted; the first one shown is the amount.
        assertTrue(caption.getText().toString().startsWith(main.getString(R.string.driverstatistics_amount)));

        // The columns are read right after this tap with no waitFor, so the switch to order counts
        // must already be in place when tap returns.
        AppRun.tap(main.findViewById(R.id.btnStatisticsSwitch));
        columns = chart.getColumnChartData().getColumns();
        // Yesterday's two orders now count as 2 instead of 300.
        assertEquals(2f, total(columns.get(6)), 0.01f);
        assertTrue(caption.getText().toString().startsWith(main.getString(R.string.driverstatistics_number)));
    }

    /**
     * Writes a Completed order straight into the backend state for driverId 1 and carrierId 1.
     * nextId gives each seeded order its own id.
     */
    private void finished(long finishTime, float amount) {
        Order order = new Order();
        order.orderId = mRun.backend.state.nextId();
        order.status = "Completed";
        order.driverId = 1;
        order.carrierId = 1;
        order.finishTime = finishTime;
        order.amount = amount;
        mRun.backend.state.orders.add(order);
    }

    /**
     * A column may hold several subcolumn values. Summing them gives the day's total however the
     * chart splits it.
     */
    private static float total(Column column) {
        float total = 0;
        for (SubcolumnValue value : column.getValues()) total += value.getValue();
        return total;
    }

    @Test
    public void tabsSwitchAndBackLeavesTheSubPage() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        // Fragments are looked up by tag in MainActivity's fragment store. Home's root view is
        // kept so the test can check that it hides.
        View home = main.getFragmentStore().findFragmentByTag("mainactivity:fragmenthome").getView();
        MoreFragment more = (MoreFragment) main.getFragmentStore().findFragmentByTag("mainactivity:fragmentmore");
        View backArrow = main.findViewById(R.id.llMenuTopBack);

        AppRun.tap(main.findViewById(R.id.llMenuBottomItem4));
        assertTrue(more.isVisible());
        assertEquals(View.GONE, home.getVisibility());
        // More ▸ Profile opens a sub-page of this tab, with a back arrow.
        View profileRow = laidOut(more.getView().findViewById(R.id.rvList)).findViewHolderForAdapterPosition(11).itemView;
        // The same row view is tapped again later, so this relies on the list not rebinding it in
        // between.
        AppRun.tap(profileRow);
        ProfileFragment profile = (ProfileFragment) main.getFragmentStore().findFragmentByTag("morefragment:fragmentprofile");
        assertTrue(profile.isVisible());
        assertEquals(View.VISIBLE, backArrow.getVisibility());

        // Another tab hides the sub-page and the arrow; coming back shows both again.
        AppRun.tap(main.findViewById(R.id.rlMenuBottomItem2));
        // Another tab hides both the More fragment and its sub-page at once.
        assertTrue(!profile.isVisible() && !more.isVisible());
        assertEquals(View.GONE, backArrow.getVisibility());
        // Coming back shows the profile sub-page rather than More's list, because the profile
        // fragment was hidden, not removed.
        AppRun.tap(main.findViewById(R.id.llMenuBottomItem4));
        assertTrue(profile.isVisible());
        assertEquals(View.VISIBLE, backArrow.getVisibility());

        // The top back arrow removes the profile fragment, so its tag no longer resolves.
        AppRun.tap(main.findViewById(R.id.ibMenuTopBack));
        assertNull(main.getFragmentStore().findFragmentByTag("morefragment:fragmentprofile"));
        assertEquals(View.GONE, backArrow.getVisibility());
        assertTrue(more.isVisible());

        // The system back leaves a sub-page the same way.
        AppRun.tap(profileRow);
        assertEquals(View.VISIBLE, backArrow.getVisibility());
        // The system back is called directly, then idle lets the fragment transaction run before
        // the checks.
        main.onBackPressed();
        AppRun.idle();
        assertNull(main.getFragmentStore().findFragmentByTag("morefragment:fragmentprofile"));
        assertEquals(View.GONE, backArrow.getVisibility());
    }
}
