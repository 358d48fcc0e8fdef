/*
 * Tests of session upkeep after login. Keep-alive reports the fix to the backend session, and
 * expired access tokens are refreshed without leaving the app. Three server-side failures
 * (sessions gone, login signed out, refresh refused) each send MainActivity back to LaunchActivity
 * with a detail code. Location updates show in the foreground notification, and denied location
 * permissions bring a toast. Backend state is changed and read under its monitor.
 */
package hk.renronor.smv.androiddriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import hk.renronor.smv.androiddriver.bg.objects.CoreServiceStateDetail;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;
import hk.renronor.smv.androidlibrary.bg.authentication.TokenCenter;
import hk.renronor.smv.androidlibrary.bg.models.location.LocationProvider;
import hk.renronor.smv.androidlibrary.bg.objects.common.CoordinateRange;

import backend.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

/**
 * The driver session kept alive with the GPS fix, the access token refreshed, the return to login
 * when the server no longer accepts the login or the session, and location updates.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSessionTest {

    /**
     * Created in each test; tearDown stops it when set.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    private State.Session serverSession() {
        // First DRIVER session, found under the state's monitor; null before login.
        synchronized (mRun.backend.state) {
            for (State.Session s : mRun.backend.state.sessions.values()) if (State.Session.DRIVER.equals(s.role)) return s;
        }
        return null;
    }

    private static String token() {
        // Exceptions from TokenCenter count as no token, so a polling condition just keeps
        // waiting.
        try {
            return TokenCenter.getToken();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void keepAliveReportsTheFix() {
        mRun = AppRun.start();
        mRun.login();
        CoordinateRange fix = LocationProvider.getInstance().getLastKnownLocation();
        // The coordinates are compared to within 1e-6 degrees once the session holds any.
        AppRun.waitFor(() -> serverSession().latitude != null);
        assertEquals(fix.latitude, serverSession().latitude, 1e-6);
        assertEquals(fix.longitude, serverSession().longitude, 1e-6);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRetried() {
        mRun = AppRun.start();
        mRun.login();
        String before = token();
        synchronized (mRun.backend.state) {
            // Every access token expires (expiresAt 0) and lastSeen is reset, so lastSeen > 0
            // later proves a request succeeded after the refresh.
            mRun.backend.state.tokens.values().forEach(t -> t.expiresAt = 0);
            serverSession().lastSeen = 0;
        }
        String[] after = new String[1];
        // Keeps the token read inside the condition so the assertions check that same value.
        AppRun.waitFor(() -> (after[0] = token()) != null && !before.equals(after[0]) && serverSession().lastSeen > 0);
        assertTrue(mRun.backend.state.tokens.containsKey(after[0]));
        assertEquals(CoreServiceState.Running, mRun.state());
        // No activity was started, so the refresh didn't send the driver to login.
        assertEquals(null, shadowOf(mRun.main.get()).getNextStartedActivity());
    }

    /** Waits for the service to ask for a login, then for MainActivity to hand over to the login screen. */
    private void assertBackToLogin(MainActivity main, int detailCode) {
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AccountRequired);
        // The detail code tells which failure caused the request for a login.
        assertEquals(detailCode, mRun.service.get().getCoreServiceStateDetail().detailCode);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // After leave, LaunchActivity is built from MainActivity's intent and must reach its
        // authenticate fragment.
        mRun.leave();
        mRun.launch = Robolectric.buildActivity(LaunchActivity.class, next).setup();
        AppRun.waitFor(() -> mRun.launch.get().getFragmentStore().findFragmentByTag("launchactivity:authenticate") != null);
    }

    @Test
    public void lostSessionReturnsToLogin() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        synchronized (mRun.backend.state) {
            // With no sessions left, the next session call fails as SESSION_INVALID.
            mRun.backend.state.sessions.clear();
        }
        assertBackToLogin(main, CoreServiceStateDetail.ACCOUNTREQUIRED_SESSION_INVALID);
    }

    @Test
    public void revokedLoginReturnsToLogin() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        synchronized (mRun.backend.state) {
            // Signing out on the backend makes the token fail.
            mRun.backend.state.signOut(1);
        }
        assertBackToLogin(main, CoreServiceStateDetail.ACCOUNTREQUIRED_TOKEN_FAILED);
    }

    @Test
    public void refusedRefreshReturnsToLogin() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        synchronized (mRun.backend.state) {
            // Expired tokens with no refresh tokens left make the refresh fail, the same code as a
            // revoked login.
            mRun.backend.state.tokens.values().forEach(t -> t.expiresAt = 0);
            mRun.backend.state.refreshTokens.clear();
        }
        assertBackToLogin(main, CoreServiceStateDetail.ACCOUNTREQUIRED_TOKEN_FAILED);
    }

    @Test
    public void locationUpdateReachesTheApp() {
        mRun = AppRun.start();
        mRun.login();
        // The new fix reaches LocationProvider and the foreground text.
        mRun.fix(22.2868, 114.1505);
        CoordinateRange fix = LocationProvider.getInstance().getLastKnownLocation();
        assertEquals(22.2868, fix.latitude, 1e-6);
        assertEquals(114.1505, fix.longitude, 1e-6);
        Notification foreground = shadowOf(mRun.service.get()).getLastForegroundNotification();
        // The expected text formats the updating string with the current time as HH:mm.
        String updating = String.format(mRun.service.get().getString(R.string.notification_foreground_content_updating),
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(System.currentTimeMillis()));
        assertEquals(updating, foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void lostLocationPermissionShowsTheSecurityToast() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        // Both location permissions are denied before the service next asks for updates.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // After a while in the app, it goes to the background (MainActivity paused, still started),
        // so the service asks for location updates in the background mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // LaunchActivity is destroyed while MainActivity is only paused.
        mRun.launch.pause().stop().destroy();
        mRun.launch = null;
        mRun.main.pause();
        // The finally block stops and destroys MainActivity even when an assertion fails.
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The toast shows the security message while the service keeps Running.
            assertEquals(main.getString(R.string.common_location_security_exception), ShadowToast.getTextOfLatestToast());
            assertEquals(CoreServiceState.Running, mRun.state());
        } finally {
            mRun.main.stop().destroy();
            mRun.main = null;
        }
    }
}
