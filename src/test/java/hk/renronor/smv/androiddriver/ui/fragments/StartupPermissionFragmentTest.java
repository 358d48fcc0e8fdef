/*
 * Denies fine location on Robolectric's application shadow before launching. The core service then
 * stops in Interrupted with the permission-denied detail, and LaunchActivity shows the permission
 * fragment. The test plays the system's part itself: it reads the intent that Continue started for
 * a result, grants the permission on the shadow and feeds back a granted result. After that the
 * service must reach AccountRequired and show the login fragment.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.AppRun;
import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.bg.objects.CoreServiceStateDetail;
import hk.renronor.smv.androiddriver.bg.objects.enums.CoreServiceState;
import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;
import hk.renronor.smv.androidlibrary.bg.utils.PermissionUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A required permission denied: the start stops at the permission screen, which lists it; the
 * system dialog that Continue opens grants it and the start goes on to login.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupPermissionFragmentTest {

    private AppRun mRun;

    @After
    public void tearDown() {
        if (mRun != null) mRun.stop();
    }

    @Test
    public void deniedPermissionListedAndGrantingItGoesOn() {
        mRun = AppRun.start();
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        // The denial must come before launch(), or the start's permission check would already have
        // passed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        LaunchActivity launch = mRun.launch();
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.Interrupted);
        assertEquals(CoreServiceStateDetail.INTERRUPTED_PERMISSION_DENIED, mRun.service.get().getCoreServiceStateDetail().detailCode);

        View screen = launch.getFragmentStore().findFragmentByTag("launchactivity:permission").getView();
        String label = PermissionUtil.getPermissionLabel(permission, launch.getPackageManager());
        // The description is formatted with one "- label" line per denied permission, here only
        // location's.
        assertEquals(String.format(launch.getString(R.string.fragment_permission_normal_description), "- " + label + "\n"),
                ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        AppRun.tap(screen.findViewById(R.id.btnContinue));

        // The system's permission dialog: the person allows, and the result comes back.
        Intent request = shadowOf(launch).getNextStartedActivityForResult().intent;
        // The request names its permissions in EXTRA_REQUEST_PERMISSIONS_NAMES, and location must
        // be among them.
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(java.util.Arrays.asList(names).contains(permission));
        // Granted on the shadow before the result arrives, so a recheck after the result finds it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // requested name is reported granted.
        int[] results = new int[names.length];
        shadowOf(launch).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));

        // The start resumes after the result and must reach the login step.
        AppRun.waitFor(() -> mRun.state() == CoreServiceState.AccountRequired);
        assertTrue(launch.getFragmentStore().findFragmentByTag("launchactivity:authenticate") != null);
    }
}
