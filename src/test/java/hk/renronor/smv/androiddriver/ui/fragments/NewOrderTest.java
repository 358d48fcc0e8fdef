/*
 * Walks a logged-in driver through the client tab's new-order form: its defaults, the Where and
 * route screens, the What, When, Which and tips pickers, the price card and the checks made on
 * submit, ending in the backend's order list. Static helpers do the timed taps, lay out lists so
 * their positions have view holders, and find dialogs by the text they show. openForm starts the
 * run for each test and tearDown stops it. Asynchronous results are awaited by polling with
 * AppRun.waitFor. Some steps feed the form through its callbacks directly instead of through the
 * screens that would call them.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.aigestudio.wheelpicker.WheelPicker;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androiddriver.ui.activities.SpeechActivity;
import hk.renronor.smv.androidlibrary.bg.data.runtimedata.RuntimeData;
import hk.renronor.smv.androidlibrary.bg.objects.local.OrderWhere;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Booking a van as a guest: the client tab's new-order form, from its defaults to submitting. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    /**
     * Started by openForm, which every test here calls; tearDown stops it.
     */
    private AppRun mRun;
    private MainActivity mMain;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    /** A tap, a second after the last one (taps closer together are dropped as repeats). */
    static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performClick returns false when no click listener ran, which fails the assertion and
        // names the view. AppRun.idle then runs whatever the click posted.
        assertTrue("clickable " + view, view.performClick());
        AppRun.idle();
    }

    static RecyclerView layout(RecyclerView list) {
        // Measured with exact 1080x1920 specs and laid out at that size, so the RecyclerView binds
        // view holders for the positions that fit in that area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static void clickItem(RecyclerView list, int position) {
        click(layout(list).findViewHolderForAdapterPosition(position).itemView);
    }

    static void press(Dialog dialog, WhichButton button) {
        // Accepts any Dialog but casts it to MaterialDialog to reach its action button.
        click(DialogActionExtKt.getActionButton((MaterialDialog) dialog, button));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The showing dialog that holds the text, once there is one. */
    static Dialog dialogWith(String text) {
        // A one-element array lets the lambda record its find, since a local captured by a lambda
        // must be effectively final.
        Dialog[] found = new Dialog[1];
        AppRun.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) found[0] = dialog;
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean holds(View view, String text) {
        // Matches only a TextView whose whole text equals the string; a longer text that merely
        // contains it does not count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static String toast() {
        // String.valueOf turns a missing toast into the text "null", so comparisons fail without
        // throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Logs in and opens the client tab's new-order form from its New button. */
    private View openForm() {
        mRun = AppRun.start();
        mMain = mRun.login();
        // Bottom item 3 is the client tab; its list page must show the New button before it is
        // tapped.
        click(mMain.findViewById(R.id.llMenuBottomItem3));
        View list = mMain.getFragmentStore().findFragmentByTag("mainactivity:fragmenneworder").getView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.llNewOrder).getVisibility());
        click(list.findViewById(R.id.llNewOrder));
        // The form is re-read through form() by its tag, because the click adds a new fragment.
        return form().getView();
    }

    private NewOrderFragment form() {
        // Null once the form fragment is gone, as it is after a successful submit.
        return (NewOrderFragment) mMain.getFragmentStore().findFragmentByTag("listclientmyorderfragment:fragmentneworder");
    }

    /** Sha Tin to Ma On Shan, as the Where screen hands them back. */
    private void tripInSeededPlaces(View form) {
        // Passes two places straight to the form's callback, each with an id, a name, an address
        // and coordinates, just as the Where screen would hand them back.
        form().onWhereUpdated(new ArrayList<>(List.of(new OrderWhere(301, "New Town Plaza", "18 Sha Tin Centre Street", 22.3817, 114.1887),
                new OrderWhere(302, "MOSTown", "18 On Luk Street", 22.4246, 114.2317))));
        // The summary card shows once the price enquiry for these stops has come back.
        AppRun.waitFor(() -> form.findViewById(R.id.cvSummary).getVisibility() == View.VISIBLE);
    }

    /** The price card's total: the row with a price and no title. */
    static String total(View form) {
        ViewGroup rows = form.findViewById(R.id.llPriceContainer);
        // Title rows have a tvTitle. The total is the first row with a tvPrice and no title, and
        // the method returns null if no row matches.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.tvTitle) == null && rows.getChildAt(i).findViewById(R.id.tvPrice) != null)
                return text(rows.getChildAt(i), R.id.tvPrice);
        return null;
    }

    @Test
    public void newOrderFormOpensWithDefaultsAndTheDriversPhone() {
        View form = openForm();
        String phone = mRun.backend.state.accounts.get(1L).phoneNumber;
        // The phone fields fill later than the form opens, from account 1's phone number; the
        // referral takes the same number.
        AppRun.waitFor(() -> text(form, R.id.etCustomerPhone).length() > 0);
        assertEquals(phone, text(form, R.id.etCustomerPhone));
        assertEquals(phone, text(form, R.id.etReferral));
        assertEquals("", text(form, R.id.etCustomerName));
        assertEquals("Van", text(form, R.id.tvWhichVehicleType));
        // Defaults: one passenger, now as the time, the zone tip text, the Where placeholder shown
        // and the extra fields folded away.
        assertEquals(mMain.getString(R.string.neworder_which_passenger_format, 1), text(form, R.id.tvWhichPassengers));
        assertEquals(mMain.getString(R.string.neworder_when_now), text(form, R.id.tvWhenDate));
        assertEquals(mMain.getString(R.string.neworder_form_tips_zone), text(form, R.id.tvTips));
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvWherePlaceholder).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.llMoreWrapper).getVisibility());
        // No stop yet: no route row, no price enquiry.
        assertEquals(View.GONE, form.findViewById(R.id.llWhereLower).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.cvLoading).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.cvSummary).getVisibility());
    }

    @Test
    public void stopsBySearchVoiceCurrentLocationAndMapThenARouteChoice() {
        View form = openForm();
        // A speech recogniser is installed.
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(mMain.getPackageManager()).addActivityIfNotPresent(recognizer);
        // With an activity that resolves ACTION_RECOGNIZE_SPEECH installed, the mic button can
        // start recognition.
        shadowOf(mMain.getPackageManager()).addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        click(form.findViewById(R.id.llWhereUpper));
        View where = mMain.getFragmentStore().findFragmentByTag("neworderfragment:fragmentneworderwhere").getView();
        ViewGroup rows = where.findViewById(R.id.llInputControlContainer);
        RecyclerView results = where.findViewById(R.id.rvList);
        List<TextView> inputs = new ArrayList<>();

        // Origin: the current location (fixed in Central), reverse geocoded to the nearest place.
        inputs.add(rows.getChildAt(0).findViewById(R.id.etInput));
        // The first stop's input has focus when the screen opens, and result 0 is the current
        // location.
        assertTrue(inputs.get(0).hasFocus());
        clickItem(results, 0);
        AppRun.waitFor(() -> "IFC Mall".equals(inputs.get(0).getText().toString()));

        // Next stop by search: a place outside every district is refused and dropped from the results.
        inputs.add(rows.getChildAt(1).findViewById(R.id.etInput));
        assertTrue(inputs.get(1).hasFocus());
        inputs.get(1).setText("Airport");
        // The query gives three results. The third lies outside every district, so choosing it
        // toasts and removes it, which leaves two.
        AppRun.waitFor(() -> results.getAdapter().getItemCount() == 3);
        clickItem(results, 2);
        AppRun.waitFor(() -> results.getAdapter().getItemCount() == 2);
        assertEquals(mMain.getString(R.string.neworder_where_map_out_of_area), toast());
        inputs.get(1).setText("Langham");
        // The new query again gives three results, and the third is the wanted place.
        AppRun.waitFor(() -> results.getAdapter().getItemCount() == 3);
        clickItem(results, 2);
        AppRun.waitFor(() -> "Langham Place".equals(inputs.get(1).getText().toString()));

        // A further stop by voice: the speech activity's result comes back as the system hands it.
        click(rows.getChildAt(2).findViewById(R.id.tvAdd));
        inputs.add(rows.getChildAt(2).findViewById(R.id.etInput));
        click(rows.getChildAt(2).findViewById(R.id.ivMic));
        // The mic starts SpeechActivity, which in turn starts the recogniser for a result. The
        // test answers that with the words, as the system would.
        ActivityController<SpeechActivity> speech = Robolectric.buildActivity(SpeechActivity.class, shadowOf(mMain).getNextStartedActivity()).setup();
        Intent recognize = shadowOf(speech.get()).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        shadowOf(speech.get()).receiveResult(recognize, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("New Town"))));
        assertTrue(speech.get().isFinishing());
        // The main activity is paused and resumed, as when coming back from the speech activity,
        // before the results for the words are awaited.
        mRun.main.pause().resume();
        AppRun.waitFor(() -> results.getAdapter().getItemCount() == 3);
        clickItem(results, 2);
        AppRun.waitFor(() -> "New Town Plaza".equals(inputs.get(2).getText().toString()));

        // Back to the start by the map: its camera, moved to the driver's position, reverse geocoded.
        click(rows.getChildAt(3).findViewById(R.id.tvAdd));
        inputs.add(rows.getChildAt(3).findViewById(R.id.etInput));
        // Item 1 in the results leads to the map. Its current-location button then moves the
        // camera, and the address under it is reverse geocoded.
        clickItem(results, 1);
        click(where.findViewById(R.id.fabMapCurrent));
        AppRun.waitFor(() -> "8 Finance Street, Central".equals(text(where, R.id.tvMapSelectAddress)));
        click(where.findViewById(R.id.fabMapSelect));
        AppRun.waitFor(() -> "IFC Mall".equals(inputs.get(3).getText().toString()));

        // Done closes the Where screen and hands the four stops to the form.
        click(where.findViewById(R.id.fabDone));
        assertNull(mMain.getFragmentStore().findFragmentByTag("neworderfragment:fragmentneworderwhere"));
        assertEquals("IFC Mall (Central)", text(form, R.id.tvWhereOrigin));
        // Via shows how many middle stops there are, here 2 of the 4.
        assertEquals(mMain.getString(R.string.neworder_form_where_via_format, 2), text(form, R.id.tvWhereVia));
        assertEquals("IFC Mall (Central)", text(form, R.id.tvWhereDestination));

        // The route enquiry runs for the new stops; the first crossing is then changed by hand.
        AppRun.waitFor(() -> form.findViewById(R.id.rlRoute).getVisibility() == View.VISIBLE);
        // The route lists the crossings the enquiry chose, one for each leg.
        assertEquals("Via Western Harbour Crossing, Lion Rock Tunnel, Western Harbour Crossing, Lion Rock Tunnel", text(form, R.id.tvRoute));
        click(form.findViewById(R.id.llWhereLower));
        View route = mMain.getFragmentStore().findFragmentByTag("neworderfragment:fragmentneworderroute").getView();
        // The first route row's road container holds that leg's options; child 1 is the crossing
        // switched to.
        ViewGroup options = layout(route.findViewById(R.id.rvList)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llRoadContainer);
        assertEquals("Eastern Harbour Crossing", text(options.getChildAt(1), R.id.tvName));
        click(options.getChildAt(1));
        click(route.findViewById(R.id.fabDone));
        // Only the first crossing changes, and the rest of the route text stays as it was.
        AppRun.waitFor(() -> text(form, R.id.tvRoute).startsWith("Via Eastern Harbour Crossing, Lion Rock Tunnel,"));
    }

    @Test
    public void hourlyServicesTimeVehicleTipsAndMoreFields() {
        View form = openForm();
        click(form.findViewById(R.id.llWhatWrapper));
        View what = mMain.getFragmentStore().findFragmentByTag("neworderfragment:fragmentneworderwhat").getView();
        click(what.findViewById(R.id.ivHourlyPlus));
        click(what.findViewById(R.id.ivHourlyPlus));
        // Two plus taps show 3 hours, so the count starts at 1.
        assertEquals(mMain.getString(R.string.neworder_what_hourly_hour, 3), text(what, R.id.tvHourly));
        // A service guests can't order (no pricing) is left out.
        assertTrue(holds(layout(what.findViewById(R.id.rvList)), "Pets"));
        assertFalse(holds(what.findViewById(R.id.rvList), "Long goods"));
        // The client common data's group 2 holds two services.
        assertEquals(2, RuntimeData.getCommon("CLIENT").getServiceGroup(2).services.size());
        clickItem(what.findViewById(R.id.rvList), 0);
        click(what.findViewById(R.id.fabDone));
        // The summary joins the hours with the chosen service; index 0 is Driver helps carry.
        assertEquals("3 hours, Driver helps carry", text(form, R.id.tvWhat));

        // A time already past is refused and the dialog stays; tomorrow 10:30 is taken.
        click(form.findViewById(R.id.llWhenWrapper));
        Dialog when = ShadowDialog.getLatestDialog();
        WheelPicker day = when.findViewById(R.id.wpDate), hour = when.findViewById(R.id.wpHour), minute = when.findViewById(R.id.wpMinute);
        day.setSelectedItemPosition(0);
        hour.setSelectedItemPosition(0);
        minute.setSelectedItemPosition(0);
        // The first entries of all three wheels give a time already past, so OK is refused with a
        // toast and the dialog stays open.
        press(when, WhichButton.POSITIVE);
        assertEquals(mMain.getString(R.string.neworder_when_selected_pass), toast());
        assertTrue(when.isShowing());
        day.setSelectedItemPosition(1);
        hour.setSelectedItemPosition(10);
        minute.setSelectedItemPosition(2);
        // Day position 1, hour position 10 and minute position 2 give a date that ends in 10:30.
        press(when, WhichButton.POSITIVE);
        assertFalse(when.isShowing());
        assertTrue(text(form, R.id.tvWhenDate), text(form, R.id.tvWhenDate).endsWith(" 10:30"));

        click(form.findViewById(R.id.llWhichWrapper));
        Dialog which = ShadowDialog.getLatestDialog();
        ((WheelPicker) which.findViewById(R.id.wpVehicleType)).setSelectedItemPosition(1);
        ((WheelPicker) which.findViewById(R.id.wpPassenger)).setSelectedItemPosition(2);
        // Vehicle position 1 is Light truck, and passenger position 2 shows as 2 passengers.
        press(which, WhichButton.POSITIVE);
        assertEquals("Light truck", text(form, R.id.tvWhichVehicleType));
        assertEquals(mMain.getString(R.string.neworder_which_passenger_format, 2), text(form, R.id.tvWhichPassengers));

        click(form.findViewById(R.id.tvMoreToggle));
        assertEquals(View.VISIBLE, form.findViewById(R.id.llMoreWrapper).getVisibility());
        // Unfolding the extra fields also hides their toggle.
        assertEquals(View.GONE, form.findViewById(R.id.tvMoreToggle).getVisibility());
        click(form.findViewById(R.id.llTipsWrapper));
        Dialog tips = ShadowDialog.getLatestDialog();
        clickItem(tips.findViewById(R.id.rvMain), 3);
        press(tips, WhichButton.POSITIVE);
        // Tip option 3 shows as a tip of 30.
        assertEquals(mMain.getString(R.string.neworder_form_tips_format, 30), text(form, R.id.tvTips));
    }

    @Test
    public void priceCardFollowsTheTipsAndAnUnusableCouponShowsItsDialog() {
        View form = openForm();
        tripInSeededPlaces(form);
        // The total is a one-character prefix followed by an integer; substring(1) drops the
        // prefix so amounts can be compared.
        String before = total(form);
        click(form.findViewById(R.id.tvMoreToggle));
        click(form.findViewById(R.id.llTipsWrapper));
        Dialog tips = ShadowDialog.getLatestDialog();
        clickItem(tips.findViewById(R.id.rvMain), 5);
        press(tips, WhichButton.POSITIVE);
        // Tip option 5 reruns the enquiry, and the wait lasts until the total differs from the one
        // before.
        AppRun.waitFor(() -> form.findViewById(R.id.cvSummary).getVisibility() == View.VISIBLE && !before.equals(total(form)));
        // That option adds exactly 50 to the untipped total.
        assertEquals(Integer.parseInt(before.substring(1)) + 50, Integer.parseInt(total(form).substring(1)));

        // Upstairs delivery is quoted, whichever service follows it; with none left the price shows again.
        String quote = mMain.getString(R.string.neworder_form_price_quote);
        // Services 2 then 3: because service 2 is Upstairs delivery, the total becomes the quote
        // text.
        form().onWhatUpdated(0, new ArrayList<>(List.of(2, 3)));
        AppRun.waitFor(() -> form.findViewById(R.id.cvSummary).getVisibility() == View.VISIBLE && quote.equals(total(form)));
        // An empty service list removes the quote, and the total returns to the tipped price.
        form().onWhatUpdated(0, new ArrayList<>());
        AppRun.waitFor(() -> form.findViewById(R.id.cvSummary).getVisibility() == View.VISIBLE && !quote.equals(total(form)));
        assertEquals(Integer.parseInt(before.substring(1)) + 50, Integer.parseInt(total(form).substring(1)));

        AppRun.waitFor(() -> text(form, R.id.etCustomerPhone).length() > 0);
        ((TextView) form.findViewById(R.id.etCustomerName)).setText("Chan");
        ((TextView) form.findViewById(R.id.etCoupon)).setText("SPRING2024");
        click(form.findViewById(R.id.btnSubmit));
        String refused = mMain.getString(R.string.neworder_enquiryprice_unusable_couponcode);
        // The coupon refusal ends up in two showing dialogs, and the wait lasts until both are up.
        // dialogWith then picks the last one.
        AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && holds(d.getWindow().getDecorView(), refused)).count() == 2);
        // While the refusal shows, the price card is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.cvSummary).getVisibility());
        press(dialogWith(refused), WhichButton.POSITIVE);
        // Confirming the refusal moves the focus to the coupon field, and no order reached the
        // backend.
        assertTrue(form.findViewById(R.id.etCoupon).hasFocus());
        assertEquals(0, mRun.backend.state.orders.size());
    }

    @Test
    public void submitRefusesAnEmptyNameAndABadPhoneThenOpensTheNewOrder() {
        View form = openForm();
        tripInSeededPlaces(form);
        String quoted = total(form);
        AppRun.waitFor(() -> text(form, R.id.etCustomerPhone).length() > 0);
        click(form.findViewById(R.id.btnSubmit));
        // The empty name is reported first, before the phone is checked.
        assertEquals(mMain.getString(R.string.neworder_submitcheck_customer_name_empty), toast());
        ((TextView) form.findViewById(R.id.etCustomerName)).setText("Chan");
        ((TextView) form.findViewById(R.id.etCustomerPhone)).setText("1234");
        click(form.findViewById(R.id.btnSubmit));
        assertEquals(mMain.getString(R.string.neworder_submitcheck_customer_phone_invalid), toast());
        assertEquals(0, mRun.backend.state.orders.size());

        ((TextView) form.findViewById(R.id.etCustomerPhone)).setText("61234567");
        click(form.findViewById(R.id.btnSubmit));
        AppRun.waitFor(() -> mRun.backend.state.orders.size() == 1);
        long id = mRun.backend.state.orders.get(0).orderId;
        // The stored amount, rounded, equals the quoted total without its prefix.
        assertEquals(Integer.parseInt(quoted.substring(1)), Math.round(mRun.backend.state.orders.get(0).amount));
        // The new order's page is added under a tag that ends in its id, and the form is removed.
        AppRun.waitFor(() -> mMain.getFragmentStore().findFragmentByTag("mainactivity:fragmentorder:" + id) != null);
        assertNull(form());
        View order = mMain.getFragmentStore().findFragmentByTag("mainactivity:fragmentorder:" + id).getView();
        // The order page's status settles on waiting for a driver.
        AppRun.waitFor(() -> mMain.getString(R.string.order_status_client_waitingfordriver).equals(text(order, R.id.tvStatus)));
    }
}
