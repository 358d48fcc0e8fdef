package hk.renronor.smv.androiddriver.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.CoreServiceStateDetail;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.bg.services.CoreService;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androidlibrary.bg.authentication.SessionCenter;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.ui.views.input.InputText;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * The start from the launcher: IntentActivity hands over to LaunchActivity, which follows
 * CoreService against the backend stand-in to the login screen and, after login, to MainActivity;
 * without a reachable configuration it shows the interrupted screen, whose retry goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private BackendServer mBackend;
    private ServiceController<CoreService> mService;
    private ActivityController<LaunchActivity> mLaunch;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(UIApplication.DANGEROUS_PERMISSION_REQUIRED.keySet().toArray(new String[0]));
        TokenCenter.gotLoggedOut();
        SessionCenter.revokeSessions();
    }

    @After
    public void tearDown() {
        if (mLaunch != null) mLaunch.pause().stop().destroy();
        if (mService != null) mService.destroy();
        if (mBackend != null) mBackend.stop();
    }

    @Test
    public void startReachesLoginAndLoginReachesMain() {
        mBackend = BackendServer.start();
        LaunchActivity launch = launchFromIntentActivity();
        waitFor(() -> state() == CoreServiceState.AccountRequired);

        View login = launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate").getView();
        ((InputText) login.findViewById(R.id.itUsername)).getEditText().setText("driver1");
        ((InputText) login.findViewById(R.id.itPassword)).getEditText().setText("password1");
        login.findViewById(R.id.btnLogin).performClick();

        waitFor(() -> state() == CoreServiceState.Running || state() == CoreServiceState.Interrupted);
        assertEquals("detail " + mService.get().getCoreServiceStateDetail().detailCode, CoreServiceState.Running, state());
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedConfigFetchShowsInterruptedWithRetry() {
        LaunchActivity launch = launchFromIntentActivity();
        waitFor(() -> state() == CoreServiceState.Interrupted);
        assertEquals(CoreServiceStateDetail.INTERRUPTED_CONFIG_FETCH_FAIL, mService.get().getCoreServiceStateDetail().detailCode);

        View interrupted = launch.getFragmentStore().findFragmentByTag("launchactivity:interrupted:90020").getView();
        assertEquals(launch.getString(R.string.launch_interrupted_config_fetch_fail),
                ((TextView) interrupted.findViewById(R.id.tvMessage)).getText().toString());
        View retry = interrupted.findViewById(R.id.btnRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        mBackend = BackendServer.start();
        retry.performClick();
        waitFor(() -> state() == CoreServiceState.AccountRequired);
        assertTrue(launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate") != null);
    }

    /**
     * Robolectric runs no service by itself: the service is created here and handed to the
     * activity's bind.
     */
    private LaunchActivity launchFromIntentActivity() {
        Application app = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(CoreService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), mService.get().onBind(null));

        IntentActivity intentActivity = Robolectric.buildActivity(IntentActivity.class).setup().get();
        Intent launchIntent = shadowOf(intentActivity).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launchIntent.getComponent().getClassName());
        mLaunch = Robolectric.buildActivity(LaunchActivity.class, launchIntent).setup();
        return mLaunch.get();
    }

    private CoreServiceState state() {
        return mService.get().getCoreServiceState();
    }

    /**
     * Network answers come back through the main looper, so it is run while waiting.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
