/*
 * Robolectric tests that drive the queue screen through the main activity's top bar and check both
 * its views and the state held by the QueueModel singleton. Each test starts its own AppRun in
 * mRun, logs in and opens the screen. Static helpers do the taps, lay out list rows, find chips
 * and dialogs, and press dialog buttons. Most taps go through click, which advances the main
 * looper one second first and idles afterwards. join chains these helpers into a full join, which
 * the status and destination-change tests build on.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.google.android.gms.maps.GoogleMap;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.QueueModel;
import hk.renronor.smv.androiddriver.bg.objects.local.QueueInfo;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;

import backend.QueuePlaces;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * The queue screen over the top bar: opened and closed; joining at the region of the fix with
 * destinations picked by area, or the no-location state; changing the destinations; quitting.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueFragmentTest {

    /**
     * Set by each test through AppRun.start and stopped in tearDown; it stays null if a test fails
     * before start returns.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        // The null check keeps tearDown from throwing its own exception when a test failed before
        // mRun was assigned.
        if (mRun != null) mRun.stop();
    }

    /** Taps a view after the click guard's interval. */
    static void click(View view) {
        // Advancing one second of main-looper time before each tap moves past the click guard's
        // interval, so consecutive taps in a test are not swallowed as repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // Idling after the tap lets the work the click posted run, so assertions made right after
        // click see its effects.
        AppRun.idle();
    }

    /** The row of a list, laid out. */
    static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        // A RecyclerView creates view holders only once it is measured and laid out. Forcing an
        // exact 1080x1920 pass binds the rows here; without it findViewHolderForAdapterPosition
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A position that was not bound gives a null holder, so the test fails with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int topBarColor(MainActivity main) {
        // Assumes the top bar background is a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) main.findViewById(R.id.rlMenuTop).getBackground()).getColor();
    }

    static QueueFragment queue(MainActivity main) {
        // Looked up by its tag; if no fragment is added under that tag this returns null, and
        // callers that call isVisible then fail.
        return (QueueFragment) main.getFragmentStore().findFragmentByTag("mainactivity:fragmentqueue");
    }

    /** Opens the queue screen from the top bar; answers its view. */
    static View open(MainActivity main) {
        click(main.findViewById(R.id.ibMenuTopMore));
        // Fails at once if the tap did not show the screen, instead of failing later with an
        // unrelated view lookup.
        assertTrue(queue(main).isVisible());
        return queue(main).getView();
    }

    /** The area filter chip of the destinations, by its name. */
    static View chip(View root, String area) {
        ViewGroup chips = root.findViewById(R.id.llPrepareDestinationFilterWrapper);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Each chip child is matched on the exact text of its tvContent view, so the area name
            // must equal the label.
            TextView chip = chips.getChildAt(i).findViewById(R.id.tvContent);
            if (chip.getText().toString().equals(area)) return chip;
        }
        // A missing chip fails the test here instead of returning null into a click.
        throw new AssertionError("no chip " + area);
    }

    /** The shown dialog with this text, or null. */
    static MaterialDialog dialogWith(String text) {
        // getShownDialogs can still list dialogs that have been dismissed, so isShowing filters
        // them out. The match is a substring of every visible text in the window, and the cast
        // assumes the matching dialog is a MaterialDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return (MaterialDialog) dialog;
        return null;
    }

    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // Only visible TextViews are collected, so hidden labels cannot produce a false match.
        // Children are visited depth-first, and each text is followed by a newline.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    static void press(MaterialDialog dialog, WhichButton which) {
        // Clicks the dialog's action button for the given side, then idles so the dialog's
        // callback has run before the caller asserts.
        DialogActionExtKt.getActionButton(dialog, which).performClick();
        AppRun.idle();
    }

    /**
     * Logs in and joins at the region of the fix (Central and Western) for the area of Kowloon;
     * answers the queue screen, showing the status.
     */
    static View join(AppRun run) {
        // The current raw queue is captured before login so the wait below can detect, by
        // reference identity, that a new queue value has arrived.
        Object earlier = QueueModel.getInstance().getRawQueue();
        MainActivity main = run.login();
        AppRun.waitFor(() -> QueueModel.getInstance().getRawQueue() != earlier);
        View screen = open(main);
        assertEquals("Central and Western", text(row(screen, R.id.rvPrepareOrigin, 0), R.id.tvContent));
        click(row(screen, R.id.rvPrepareOrigin, 0));
        click(chip(screen, "Kowloon"));
        assertTrue(chip(screen, "Kowloon").isSelected());
        click(screen.findViewById(R.id.btnPrepareConfirm));
        // Both conditions are awaited because the model can report queuing before the status view
        // shows its quit button.
        AppRun.waitFor(() -> QueueModel.getInstance().getQueue().queuing && screen.findViewById(R.id.btnStatusQuit).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void topBarOpensAndClosesTheQueueScreen() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        View screen = open(main);
        click(screen.findViewById(R.id.ibHeaderClose));
        assertFalse(queue(main).isVisible());

        // The return value is ignored because the test keeps using the view from the first open,
        // so it relies on the fragment keeping the same view across a close and reopen.
        open(main);
        // Tapping the origin row moves to the next step. The first back press below returns to the
        // origin step with the screen still visible, and the second one hides the screen.
        click(row(screen, R.id.rvPrepareOrigin, 0));
        main.onBackPressed();
        AppRun.idle();
        assertTrue(queue(main).isVisible());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlPrepareOrigin).getVisibility());
        main.onBackPressed();
        AppRun.idle();
        assertFalse(queue(main).isVisible());
    }

    @Test
    public void joinsAtTheRegionOfTheFixAndShowsTheStatus() {
        mRun = AppRun.start();
        View screen = join(mRun);
        MainActivity main = mRun.main.get();

        QueueInfo queue = QueueModel.getInstance().getQueue();
        // The joined queue must carry the origin id of the fix's region and the destination ids
        // picked by the Kowloon chip.
        assertEquals(11, queue.originRegionId);
        assertEquals(List.of(21, 22), queue.destinationRegionIds);
        // The expected time is formatted with the default locale and the HH:mm pattern from the
        // queue's own createDate, so the test does not depend on the clock.
        String since = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(queue.createDate);
        assertEquals("Queuing since " + since, text(screen, R.id.tvStatusTitleLine1));
        assertEquals("Central and Western", text(screen, R.id.tvStatusTitleLine2));
        // Row 0 of the position list carries the overall position and row 1 the position among the
        // same destinations; with one queuer both read No. 1.
        assertEquals("No. 1", text(row(screen, R.id.rvStatusPosition, 0), R.id.tvPositionAll));
        assertEquals("No. 1", text(row(screen, R.id.rvStatusPosition, 1), R.id.tvPositionSame));
        assertEquals(View.GONE, screen.findViewById(R.id.llQueueOutOfRegion).getVisibility());

        assertEquals("Queuing at Central and Western: No. 1", text(main.getWindow().getDecorView(), R.id.tvMenuTopStatus));
        assertEquals(main.getColor(R.color.topBarColorQueue), topBarColor(main));
    }

    @Test
    public void locationSwitchedOffShowsTheNoLocationStateUntilAFixComes() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location is switched off before opening the screen, so opening it raises the
        // location-unavailable dialog.
        shadowOf(manager).setLocationEnabled(false);
        View screen = open(main);

        MaterialDialog dialog = dialogWith(main.getString(R.string.fragment_queue_prepare_location_unavaulable_title));
        assertNotNull(dialog);
        press(dialog, WhichButton.POSITIVE);
        // After that dialog is dismissed, the origin list's first row shows its unknown-location
        // layout instead of a region.
        View unknown = row(screen, R.id.rvPrepareOrigin, 0);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.rlUnknown).getVisibility());

        // With location back on, tapping the unknown row retries and resolves the region.
        shadowOf(manager).setLocationEnabled(true);
        click(unknown);
        assertEquals("Central and Western", text(row(screen, R.id.rvPrepareOrigin, 0), R.id.tvContent));
    }

    @Test
    public void retryFromAFixOutsideTheDistrictsLeavesOnePinOnTheMap() throws ReflectiveOperationException {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        View screen = open(main);
        assertEquals("Central and Western", text(row(screen, R.id.rvPrepareOrigin, 0), R.id.tvContent));
        // The map's private mMarkers list is read by reflection to count the pins placed on it.
        Field markers = GoogleMap.class.getDeclaredField("mMarkers");
        markers.setAccessible(true);
        assertEquals(1, ((List<?>) markers.get(queue(main).getMap())).size());

        // Shown again at the airport, outside every district: the retry row is tapped; shown again back in Central.
        mRun.fix(22.308, 113.9185);
        click(screen.findViewById(R.id.ibHeaderClose));
        open(main);
        View unknown = row(screen, R.id.rvPrepareOrigin, 0);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.rlUnknown).getVisibility());
        click(unknown);
        // After the retry, a fix inside Central lets the reopened screen resolve the region again.
        mRun.fix(22.2868, 114.1505);
        click(screen.findViewById(R.id.ibHeaderClose));
        open(main);
        assertEquals("Central and Western", text(row(screen, R.id.rvPrepareOrigin, 0), R.id.tvContent));
        // Still one marker after the outside fix, the retry and the new fix, so old pins do not
        // pile up on the map.
        assertEquals(1, ((List<?>) markers.get(queue(main).getMap())).size());
    }

    @Test
    public void aFixOlderThanTenMinutesIsNotUsedToJoin() {
        mRun = AppRun.start();
        Object earlier = QueueModel.getInstance().getRawQueue();
        MainActivity main = mRun.login();
        AppRun.waitFor(() -> QueueModel.getInstance().getRawQueue() != earlier);
        View screen = open(main);
        click(row(screen, R.id.rvPrepareOrigin, 0));
        click(chip(screen, "Kowloon"));

        // Ten minutes of main-looper time, plus the second that click adds, make the earlier fix
        // older than ten minutes before confirming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        click(screen.findViewById(R.id.btnPrepareConfirm));
        assertNotNull(dialogWith(main.getString(R.string.fragment_queue_prepare_location_invalid_title)));
        // A rejected fix keeps the screen on the origin step, and no queue is joined.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlPrepareOrigin).getVisibility());
        assertFalse(QueueModel.getInstance().getQueue().queuing);
    }

    @Test
    public void aJoinTheServerRefusesShowsTheFailure() {
        mRun = AppRun.start();
        Object earlier = QueueModel.getInstance().getRawQueue();
        MainActivity main = mRun.login();
        AppRun.waitFor(() -> QueueModel.getInstance().getRawQueue() != earlier);
        View screen = open(main);
        click(row(screen, R.id.rvPrepareOrigin, 0));
        click(chip(screen, "Kowloon"));
        // Backend queue state is set up before confirming, which the test expects the server to
        // refuse.
        QueuePlaces.queuing(mRun.backend, 1, 12, 31);

        click(screen.findViewById(R.id.btnPrepareConfirm));
        // The refusal arrives asynchronously, so the test waits for the failure dialog before
        // dismissing it with its positive button.
        AppRun.waitFor(() -> dialogWith(main.getString(R.string.fragment_queue_action_fail_message)) != null);
        press(dialogWith(main.getString(R.string.fragment_queue_action_fail_message)), WhichButton.POSITIVE);
    }

    @Test
    public void changesTheDestinationsThenQuitsAfterConfirming() {
        mRun = AppRun.start();
        View screen = join(mRun);
        MainActivity main = mRun.main.get();

        // The update button reopens the prepare step in update mode, shown by its update header.
        click(screen.findViewById(R.id.btnStatusUpdate));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlPrepareDestinationHeaderUpdate).getVisibility());
        click(chip(screen, "New Territories"));
        click(screen.findViewById(R.id.btnPrepareConfirm));
        AppRun.waitFor(() -> List.of(31, 32).equals(QueueModel.getInstance().getQueue().destinationRegionIds)
                && screen.findViewById(R.id.btnStatusQuit).getVisibility() == View.VISIBLE);

        click(screen.findViewById(R.id.btnStatusQuit));
        MaterialDialog confirm = dialogWith(main.getString(R.string.fragment_queue_quit_confirm_title));
        // Answering no to the quit confirmation must leave the queue joined.
        press(confirm, WhichButton.NEGATIVE);
        assertTrue(QueueModel.getInstance().getQueue().queuing);
        click(screen.findViewById(R.id.btnStatusQuit));
        press(dialogWith(main.getString(R.string.fragment_queue_quit_confirm_title)), WhichButton.POSITIVE);
        // Waits for a non-null queue that is no longer queuing, then checks that the screen is
        // back on the origin step and the top bar is reset.
        AppRun.waitFor(() -> QueueModel.getInstance().getRawQueue() != null && !QueueModel.getInstance().getQueue().queuing);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlPrepareOrigin).getVisibility());
        assertEquals(main.getString(R.string.activity_main_queue_no_queue), text(main.getWindow().getDecorView(), R.id.tvMenuTopStatus));
        assertEquals(main.getColor(R.color.topBarColorNormal), topBarColor(main));
    }
}
