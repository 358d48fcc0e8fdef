package hk.renronor.smv.androiddriver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

import backend.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Self-registration from the login screen's link through the three step cards: a field refused
 * by its check, a refusal from the server shown on the step that holds the field, then the
 * account made, the automatic login, the welcome dialog and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupRegisterFragmentTest {

    private AppRun mRun;
    private View mView;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    private void type(int id, String text) {
        ((InputText) mView.findViewById(id)).getEditText().setText(text);
    }

    /** Waits until the step's card is the only one left on screen by the slide. */
    private void awaitStep(int cardId) {
        AppRun.waitFor(() -> {
            for (int id : new int[] {R.id.cvStep0, R.id.cvStep1, R.id.cvStep2, R.id.cvStep3}) {
                if ((mView.findViewById(id).getVisibility() == View.VISIBLE) != (id == cardId)) return false;
            }
            return true;
        });
    }

    /** Taps a picker, then the item at index in the list dialog it opens. */
    private void pick(int pickerId, int index) {
        View current = mView.findViewById(pickerId).findViewById(R.id.tvCurrent);
        current.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppRun.idle();
        RecyclerView list = DialogListExtKt.getRecyclerView((MaterialDialog) ShadowDialog.getLatestDialog());
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        AppRun.idle();
    }

    @Test
    public void registersThroughThreeStepsThenLogsInAndReachesMain() {
        mRun = AppRun.start();
        LaunchActivity launch = mRun.launch();
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AccountRequired);
        View register = launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate").getView().findViewById(R.id.tvRegister);
        assertEquals(View.VISIBLE, register.getVisibility());
        AppRun.tap(register);
        mView = launch.getFragmentStore().findFragmentByTag("launchactivity:register").getView();
        awaitStep(R.id.cvStep1);

        // Step 1, with an identity card number whose check digit is wrong.
        type(R.id.itFullname, "Wong Siu Ming");
        type(R.id.itNickname, "Siu Ming");
        type(R.id.itHKID, "C1234560");
        type(R.id.itPhoneNumber, "61234567");
        AppRun.tap(mView.findViewById(R.id.btnNext1));
        assertEquals(String.format(launch.getString(R.string.common_field_validation_invalid), launch.getString(R.string.fragment_register_step1_hkid)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mView.findViewById(R.id.cvStep2).getVisibility());
        type(R.id.itHKID, "C1234569");
        AppRun.tap(mView.findViewById(R.id.btnNext1));
        awaitStep(R.id.cvStep2);

        // Step 2: the third type has one maker with one model, picked for the driver.
        pick(R.id.imVehicleType, 2);
        pick(R.id.imManufactureYear, 1);
        type(R.id.itLicense, "CD 5678");
        AppRun.tap(mView.findViewById(R.id.btnNext2));
        awaitStep(R.id.cvStep3);

        // Step 3 with a username the server already holds: its message, on step 3.
        type(R.id.itUsername, "driver1");
        type(R.id.itPassword, "secret1");
        type(R.id.itRePassword, "secret1");
        AppRun.tap(mView.findViewById(R.id.btnNext3));
        String duplicated = launch.getString(R.string.fragment_register_submit_error_duplicated_username);
        AppRun.waitFor(() -> AppRun.dialogWith(duplicated) != null);
        MaterialDialog refused = (MaterialDialog) AppRun.dialogWith(duplicated);
        awaitStep(R.id.cvStep3);
        DialogActionExtKt.getActionButton(refused, WhichButton.POSITIVE).performClick();

        type(R.id.itUsername, "driver2");
        AppRun.tap(mView.findViewById(R.id.btnNext3));
        String welcome = launch.getString(R.string.fragment_register_success_content);
        AppRun.waitFor(() -> AppRun.dialogWith(welcome) != null);
        DialogActionExtKt.getActionButton((MaterialDialog) AppRun.dialogWith(welcome), WhichButton.POSITIVE).performClick();
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Running && launch.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        State.Account account = mRun.backend.state.accountByUsername("driver2");
        assertNotNull(account);
        assertEquals("C1234569", account.hkid);
        assertEquals("CD5678", account.vehicles.get(0).license);
        assertEquals(5, account.vehicles.get(0).vehicleModelId);
    }
}
