package hk.renronor.smv.androiddriver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.CoreServiceStateDetail;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start from the launcher: IntentActivity hands over to LaunchActivity, which follows
 * CoreService against the backend stand-in to the login screen and, after login, to MainActivity;
 * without a reachable configuration it shows the interrupted screen, whose retry goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    @Test
    public void startReachesLoginAndLoginReachesMain() {
        mRun = AppRun.start();
        assertEquals(MainActivity.class, mRun.login().getClass());
    }

    @Test
    public void failedConfigFetchShowsInterruptedWithRetry() {
        // No backend is running, so the configuration fetch at start fails.
        mRun = AppRun.withoutBackend();
        LaunchActivity launch = mRun.launch();
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Interrupted);
        assertEquals(CoreServiceStateDetail.INTERRUPTED_CONFIG_FETCH_FAIL, mRun.service.get().getCoreServiceStateDetail().detailCode);

        View interrupted = launch.getFragmentStore().findFragmentByTag("launchactivity:interrupted:90020").getView();
        assertEquals(launch.getString(R.string.launch_interrupted_config_fetch_fail),
                ((TextView) interrupted.findViewById(R.id.tvMessage)).getText().toString());
        // The retry button must be visible on this interruption for the test to press it.
        View retry = interrupted.findViewById(R.id.btnRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The backend is started before the retry, so the retried fetch can succeed and the start
        // goes on to ask for an account.
        mRun.startBackend();
        retry.performClick();
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AccountRequired);
        assertTrue(launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate") != null);
    }
}
