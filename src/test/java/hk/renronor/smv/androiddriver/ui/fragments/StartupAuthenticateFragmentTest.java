/*
 * Drives LaunchActivity's login fragment through AppRun and the core service's state. Each test
 * waits for AccountRequired, finds the authenticate fragment by tag, types credentials and taps
 * login. It then waits for the service's next state and checks toasts, dialogs, the backend's
 * sessions or the activity started next. Config changes are written to the backend state before
 * the login screen is reached, so the screen reads them.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.CoreServiceStateDetail;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

import backend.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen against the backend stand-in: empty fields, a wrong password, the choice of
 * vehicle for a driver with several, and the help and register links that the server
 * configuration governs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupAuthenticateFragmentTest {

    /**
     * Assigned in each test; tearDown stops it if set.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    /**
     * Waits until the service asks for an account before looking the fragment up, so the lookup is
     * not made while the start is still in an earlier step.
     */
    private View loginScreen(LaunchActivity launch) {
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AccountRequired);
        return launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate").getView();
    }

    @Test
    public void emptyFieldsToastThenWrongPasswordShowsIncorrectDialogThenRightOneLogsIn() {
        mRun = AppRun.start();
        LaunchActivity launch = mRun.launch();
        View login = loginScreen(launch);
        EditText username = ((InputText) login.findViewById(R.id.itUsername)).getEditText();
        EditText password = ((InputText) login.findViewById(R.id.itPassword)).getEditText();
        View button = login.findViewById(R.id.btnLogin);

        // An empty form is refused on the device with a toast. The state stays AccountRequired
        // after both refusals.
        AppRun.tap(button);
        assertEquals(launch.getString(R.string.fragment_authenticate_submit_username_empty), ShadowToast.getTextOfLatestToast());
        username.setText("driver1");
        AppRun.tap(button);
        assertEquals(launch.getString(R.string.fragment_authenticate_submit_password_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(CoreServiceState.AccountRequired, mRun.state());

        password.setText("wrong-password");
        AppRun.tap(button);
        // A wrong password moves the service to AuthenticateResult with the INCORRECT detail code,
        // not back to AccountRequired.
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AuthenticateResult);
        assertEquals(CoreServiceStateDetail.AUTHENTICATERESULT_INCORRECT, mRun.service.get().getCoreServiceStateDetail().detailCode);
        Dialog incorrect = AppRun.dialogWith(launch.getString(R.string.fragment_authenticate_result_incorrect_message));
        // The positive button must close the dialog so that the next try can proceed.
        DialogActionExtKt.getActionButton((MaterialDialog) incorrect, WhichButton.POSITIVE).performClick();
        assertFalse(incorrect.isShowing());

        // Only the password is retyped; the username typed earlier is kept.
        password.setText("password1");
        AppRun.tap(button);
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Running);
    }

    @Test
    public void wrongPasswordAnsweredAfterTheScreenTurnedShowsIncorrectDialog() {
        mRun = AppRun.start();
        View login = loginScreen(mRun.launch());
        ((InputText) login.findViewById(R.id.itUsername)).getEditText().setText("driver1");
        ((InputText) login.findViewById(R.id.itPassword)).getEditText().setText("wrong-password");
        // Clicked with performClick, and the activity is recreated on the very next step.
        login.findViewById(R.id.btnLogin).performClick();
        // Turned before the answer is handled.
        LaunchActivity turned = mRun.launch.recreate().get();
        // The message is looked up on the recreated activity, and the wait checks that the dialog
        // appears there, so the answer must reach the new instance.
        String incorrect = turned.getString(R.string.fragment_authenticate_result_incorrect_message);
        AppRun.waitFor(() -> AppRun.dialogWith(incorrect) != null);
    }

    @Test
    public void driverWithTwoVehiclesChoosesOneAndItsSessionOpens() {
        mRun = AppRun.start();
        LaunchActivity launch = mRun.launch();
        View login = loginScreen(launch);
        ((InputText) login.findViewById(R.id.itUsername)).getEditText().setText("driver3");
        ((InputText) login.findViewById(R.id.itPassword)).getEditText().setText("password3");
        AppRun.tap(login.findViewById(R.id.btnLogin));

        String title = launch.getString(R.string.launch_select_vehicle_title);
        AppRun.waitFor(() -> AppRun.dialogWith(title) != null);
        MaterialDialog vehicles = (MaterialDialog) AppRun.dialogWith(title);
        // The dialog's list is laid out so that row 1, the second vehicle, is bound and can be
        // tapped.
        View second = HomeTest.laidOut(DialogListExtKt.getRecyclerView(vehicles)).findViewHolderForAdapterPosition(1).itemView;
        // The same dialog must also contain the text JK7890.
        assertTrue(AppRun.dialogWith("JK7890") == vehicles);
        AppRun.tap(second);
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Running);
        // Once the service is Running, LaunchActivity's next started activity must be
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        // The check holds the state object's monitor, so it does not interleave with other code
        // that synchronizes on that object.
        synchronized (mRun.backend.state) {
            // Picking row 1 must have opened a driver session for vehicle 4.
            assertTrue(mRun.backend.state.sessions.values().stream().anyMatch(s -> State.Session.DRIVER.equals(s.role) && s.vehicleId == 4));
        }
    }

    @Test
    public void registerLinkHiddenWithoutCanRegisterAndHelpShowsCarrierAssist() {
        mRun = AppRun.start();
        // Set before launch() so the login screen reads canRegister as false.
        mRun.backend.state.config.with("smvdriver").put("canRegister", false);
        LaunchActivity launch = mRun.launch();
        View login = loginScreen(launch);

        assertEquals(View.GONE, login.findViewById(R.id.tvRegister).getVisibility());
        AppRun.tap(login.findViewById(R.id.tvHelp));
        // Help's dialog must show the first assist entry's ENG message, read from the same config
        // so the test follows whatever text it holds.
        String assist = mRun.backend.state.config.path("smvdriver").path("assist").path(0).path("message").path("ENG").asText();
        assertNotNull(AppRun.dialogWith(assist));
    }
}
