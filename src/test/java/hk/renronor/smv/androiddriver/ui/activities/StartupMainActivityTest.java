package hk.renronor.smv.androiddriver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.models.IntentModel;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.main.UIIntentHolder;
import hk.renronor.smv.androiddriver.main.UIPreference;
import hk.renronor.smv.androiddriver.ui.recyclerviews.viewholders.MoreItemViewHolder;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenStorage;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

import backend.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The running app: a notification reopening it goes straight to the main screen; More's restart,
 * shutdown and logout, each confirmed in its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupMainActivityTest {

    /**
     * Stopped in tearDown whatever the test's outcome.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    /** Opens More, taps the account item at position (1 restart, 2 shutdown, 3 logout) and confirms. */
    private void moreConfirmed(MainActivity main, int position, int confirmMessage) {
        // Bottom item 4 opens the More fragment, whose list is read right after.
        AppRun.tap(main.findViewById(R.id.llMenuBottomItem4));
        RecyclerView list = main.getFragmentStore().findFragmentByTag("mainactivity:fragmentmore").getView().findViewById(R.id.rvList);
        // findViewHolderForAdapterPosition only finds rows that are laid out; the account items
        // are expected to be.
        AppRun.tap(((MoreItemViewHolder) list.findViewHolderForAdapterPosition(position)).layout);
        MaterialDialog confirm = (MaterialDialog) AppRun.dialogWith(main.getString(confirmMessage));
        // The dialog is found by its message, and the positive button confirms it; idling then
        // lets the action's work run.
        DialogActionExtKt.getActionButton(confirm, WhichButton.POSITIVE).performClick();
        AppRun.idle();
    }

    /** The one launch screen started, as the system would create it. */
    private LaunchActivity nextLaunchActivity() {
        // Reads the start recorded on the application and not on the activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one activity may have been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The old screens are left before the new LaunchActivity is built; it is stored in
        // mRun.launch, so later AppRun calls and stop act on it.
        mRun.leave();
        mRun.launch = Robolectric.buildActivity(LaunchActivity.class, next).setup();
        return mRun.launch.get();
    }

    @Test
    public void notificationWhileRunningOpensMainDirectly() {
        mRun = AppRun.start();
        mRun.login();
        // A notification intent for order 42, opened while the app is logged in and running.
        Intent notification = new IntentModel.OrderIntentBuilder(RuntimeEnvironment.getApplication()).withId(42).build();
        IntentActivity trampoline = Robolectric.buildActivity(IntentActivity.class, notification).setup().get();
        assertTrue(trampoline.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(trampoline).getNextStartedActivity().getComponent().getClassName());
        // The order intent is handed to MainActivity through UIIntentHolder, with the order id
        // kept in its extra.
        assertEquals(42L, UIIntentHolder.poll().getLongExtra(IntentModel.FIELD_ORDER_DETAIL_ID, 0));
    }

    @Test
    public void restartRelaunchesThroughLaunchScreen() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        moreConfirmed(main, 1, R.string.more_restart_confirm_message);
        assertTrue(main.isFinishing());

        LaunchActivity launch = nextLaunchActivity();
        // The restart keeps the login, so the new launch goes on to Running and to MainActivity
        // without asking for an account.
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Running && launch.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shutdownStopsTheService() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        moreConfirmed(main, 2, R.string.more_shutdown_confirm_message);

        assertTrue(main.isFinishing());
        assertEquals(CoreServiceState.Shutdown, mRun.state());
        assertTrue(shadowOf(mRun.service.get()).isStoppedBySelf());
        // Reading with true as the default means a missing key would fail too; shutdown has to
        // store false.
        assertFalse(UIPreference.create(main).get(UIPreference.KEY_APP_SHOULD_RUNNING, true));
    }

    @Test
    public void logoutEndsSessionAndReturnsToLoginWithUsernameKept() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        moreConfirmed(main, 3, R.string.more_logout_confirm_message);
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AccountRequired && main.isFinishing());
        // Logout ends every driver session on the backend and drops the stored token.
        assertTrue(mRun.backend.state.sessions.values().stream().noneMatch(s -> s.role.equals(State.Session.DRIVER)));
        assertFalse(TokenStorage.hasPersistentToken(main));

        LaunchActivity launch = nextLaunchActivity();
        AppRun.waitFor(() -> launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate") != null);
        View login = launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate").getView();
        // The login form on the new launch screen keeps the username of the driver who logged out.
        assertEquals("driver1", ((InputText) login.findViewById(R.id.itUsername)).getEditText().getText().toString());
    }
}
