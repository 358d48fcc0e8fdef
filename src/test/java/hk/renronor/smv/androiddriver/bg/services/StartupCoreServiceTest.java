package hk.renronor.smv.androiddriver.bg.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.BuildConfig;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.CoreServiceStateDetail;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionCenter;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;
import hk.renronor.smv.androidlibrary.bg.objects.enums.api.UserRole;
import hk.renronor.smv.androidlibrary.bg.time.ServerTime;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

import backend.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/**
 * CoreService's start against the backend stand-in: the device registered with its push token,
 * the vehicle's driver session and the guest session after login; a stored login on the next
 * start, tested instead of asked for; an update recommended by the configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupCoreServiceTest {

    /**
     * Stopped in tearDown whatever the test's outcome.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    private List<State.Session> sessions(String role) {
        // All backend sessions with the given role; callers take get(0) where they expect exactly
        // one.
        return mRun.backend.state.sessions.values().stream().filter(s -> s.role.equals(role)).collect(Collectors.toList());
    }

    /** The process ends (screens, service and memory go, storage stays) and the app is opened again. */
    private LaunchActivity reopen(Runnable whileClosed) {
        mRun.leave();
        mRun.service.destroy();
        // Runs after the service is gone and before the new launch, so the new start is the first
        // to see backend changes made here.
        whileClosed.run();
        // These two calls stand for memory lost with the process; storage is left alone, so the
        // stored login survives for the new start.
        TokenCenter.gotLoggedOut();
        SessionCenter.revokeSessions();
        return mRun.launch();
    }

    @Test
    public void loginRegistersDeviceWithPushTokenThenOpensDriverAndGuestSessions() {
        mRun = AppRun.start();
        // The push token is set before login so that the device registration can carry it.
        AppRun.newPushToken("push-token-1");
        mRun.login();
        State state = mRun.backend.state;

        // Takes the only device registered; the size check on the next line makes sure there is
        // one.
        State.Device device = state.devices.values().iterator().next();
        assertEquals(1, state.devices.size());
        // The token can reach the backend after login returns, hence the wait.
        AppRun.waitFor(() -> "push-token-1".equals(device.pushToken));
        State.Session driver = sessions(State.Session.DRIVER).get(0);
        assertEquals(device.id, driver.mobileDeviceId);
        assertEquals(Integer.valueOf(1), driver.vehicleId);
        assertEquals(driver.id, SessionCenter.getSession(UserRole.Driver).sessionId);
        assertEquals(device.id, sessions(State.Session.GUEST).get(0).mobileDeviceId);
        assertTrue(AppStateModel.getInstance().isClientFeatureAvailable());
        // The app's server time, converted from milliseconds to seconds, must be within 5 seconds
        // of the backend's clock.
        assertEquals(state.now(), ServerTime.getServerTimeInMillis() / 1000, 5);

        // A new token while running reaches the same device.
        AppRun.newPushToken("push-token-2");
        // The same device object is updated, with no second device registered.
        AppRun.waitFor(() -> "push-token-2".equals(device.pushToken));
    }

    @Test
    public void storedLoginTestsItsSessionAndSkipsLogin() {
        mRun = AppRun.start();
        mRun.login();
        long sessionId = sessions(State.Session.DRIVER).get(0).id;

        // An empty hook: nothing changes on the backend while the app is closed.
        LaunchActivity launch = reopen(() -> { });
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Running && launch.isFinishing());
        assertNull(launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate"));
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        // The same session id, with still just one driver session, shows that the stored session
        // was tested and reused rather than replaced by a new login.
        assertEquals(sessionId, sessions(State.Session.DRIVER).get(0).id);
        assertEquals(1, sessions(State.Session.DRIVER).size());
    }

    @Test
    public void storedSessionGoneOnServerAsksLoginWithUsernameKept() {
        mRun = AppRun.start();
        mRun.login();
        // Clearing every backend session while closed makes the stored session invalid at the next
        // start.
        LaunchActivity launch = reopen(mRun.backend.state.sessions::clear);
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AccountRequired);
        assertEquals(CoreServiceStateDetail.ACCOUNTREQUIRED_SESSION_INVALID, mRun.service.get().getCoreServiceStateDetail().detailCode);
        View login = launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate").getView();
        // The login form comes back filled with the username from the earlier login.
        assertEquals("driver1", ((InputText) login.findViewById(R.id.itUsername)).getEditText().getText().toString());
    }

    @Test
    public void updateRecommendedInterruptsAndRetryGoesOnWithThisVersion() {
        mRun = AppRun.start();
        // Recommends a version one above this build's version code, so the configuration calls for
        // an update.
        mRun.backend.state.config.with("smvdriver").put("androidRecommendVersion", BuildConfig.VERSION_CODE + 1);
        LaunchActivity launch = mRun.launch();
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Interrupted);
        assertEquals(CoreServiceStateDetail.INTERRUPTED_CONFIG_APP_UPDATE_RECOMMENDED, mRun.service.get().getCoreServiceStateDetail().detailCode);

        View interrupted = launch.getFragmentStore().findFragmentByTag("launchactivity:interrupted:90022").getView();
        assertEquals(launch.getString(R.string.launch_interrupted_app_update_recommended),
                ((TextView) interrupted.findViewById(R.id.tvMessage)).getText().toString());
        // Retry goes on with this version; with no stored login the start stops at
        // AccountRequired.
        AppRun.tap(interrupted.findViewById(R.id.btnRetry));
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AccountRequired);
    }
}
