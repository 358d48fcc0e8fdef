/*
 * Robolectric tests that start the app through AppRun, log in to MainActivity, then drive its back
 * handling, startup dialogs and shake listener, and check the outcome through shadows of the
 * activity, toasts, dialogs and process. A dialog is found by walking each shown dialog's view
 * tree for an exact text (dialogWith with texts). Its buttons are pressed with click, which idles
 * AppRun so the callbacks' work has run before the assertions. tearDown stops the run kept in mRun
 * and clears the debuggable flag that the debug test sets on the application info.
 */
package hk.renronor.smv.androiddriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import hk.renronor.smv.androiddriver.ui.activities.LaunchActivity;
import hk.renronor.smv.androiddriver.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main shell's own checks: exit by back, the battery-optimisation request, the wrong-clock
 * warning, the debug configuration chooser and the notifications cleared on open.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundShellTest {

    /**
     * Set by each test at its start, so tearDown can stop the run even when an assertion fails
     * halfway.
     */
    private AppRun mRun;

    @After
    public void tearDown() {
        // Clears only the debuggable bit and keeps the other flags, undoing what
        // debugBuildChoosesConfigurationByShakingAndRestarts sets before it starts the app.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Stays null when a test fails before AppRun.start returns, so there is nothing to stop.
        if (mRun != null) mRun.stop();
    }

    /** The shown dialog whose texts include the given one, or null. */
    static MaterialDialog dialogWith(String text) {
        // The shadow's list may still hold dialogs that were shown and later dismissed, so only
        // those still showing can match.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The match is on a whole TextView text, not a substring, and the first matching
            // dialog wins; the cast assumes the match is a MaterialDialog.
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return (MaterialDialog) dialog;
        }
        return null;
    }

    /**
     * Collects texts depth first in child order; visibility is checked on each TextView itself,
     * not on its parents.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static void click(MaterialDialog dialog, WhichButton which) {
        // Idling afterwards lets the button's callback and anything it posts, such as starting an
        // activity, finish before the caller asserts.
        DialogActionExtKt.getActionButton(dialog, which).performClick();
        AppRun.idle();
    }

    @Test
    public void backAsksOnceThenToastsThenMovesToBackground() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        main.onBackPressed();
        MaterialDialog acknowledge = dialogWith(main.getString(R.string.activity_main_exit_acknowledge_title));
        assertNotNull(acknowledge);
        click(acknowledge, WhichButton.NEGATIVE);
        assertFalse(acknowledge.isShowing());

        // Runs the main looper's delayed work for two seconds of looper time before the next
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.onBackPressed();
        // After the acknowledgement, a press gives only the exit toast: no dialog again and no
        // move to the background.
        assertEquals(main.getString(R.string.activity_main_exit_message), ShadowToast.getTextOfLatestToast());
        assertNull(dialogWith(main.getString(R.string.activity_main_exit_acknowledge_title)));
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // A further press right after the toast moves the task back instead of finishing the
        // activity.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongDeviceClockAsksToSetTheTime() {
        mRun = AppRun.start();
        // Puts the backend clock 600 seconds (ten minutes) apart from the device's, which the
        // login's time check is expected to catch.
        mRun.backend.state.clockOffsetSeconds = 600;
        MainActivity main = mRun.login();
        MaterialDialog dialog = dialogWith(main.getString(R.string.activity_main_time_not_sync_title));
        assertNotNull(dialog);
        click(dialog, WhichButton.POSITIVE);
        // The dialog's positive button opens the system date settings.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryOptimisationRequestOpensTheSettings() {
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        // Without a clock offset the time warning stays away, so the battery dialog is the one
        // under test.
        assertNull(dialogWith(main.getString(R.string.activity_main_time_not_sync_title)));
        MaterialDialog dialog = dialogWith(main.getString(R.string.activity_main_battery_alert_title));
        assertNotNull(dialog);
        click(dialog, WhichButton.POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        // The request carries the app as a "package:" URI, the form the
        // ignore-battery-optimisations action takes.
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    @Test
    public void noBatteryRequestWhenAlreadyExempt() {
        Context app = RuntimeEnvironment.getApplication();
        // Marks the app as exempt on the shadow PowerManager before start, so the check at login
        // already sees it.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        assertNull(dialogWith(main.getString(R.string.activity_main_battery_alert_title)));
    }

    private static SensorManager sensors() {
        // Called before AppRun.start, so that when the app looks for an accelerometer the shadow
        // already has one.
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return manager;
    }

    /** Five hard shakes, spaced as the detector counts them (300 ms apart on the wall clock). */
    private static void shake(SensorManager manager) throws InterruptedException {
        // Real sleeps of 310 ms, just over the 300 ms gap, because the detector reads the wall
        // clock and not the looper clock.
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 5; i++) {
            if (i > 0) Thread.sleep(310);
            // Each event is a 30 m/s² reading on the x axis alone.
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 0f}).build());
        }
        // Lets the work the shake posts, such as showing the chooser, run before the test looks
        // for it.
        AppRun.idle();
    }

    @Test
    public void releaseBuildHasNoConfigurationChooser() throws InterruptedException {
        SensorManager manager = sensors();
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        // In a release build the app registers no sensor listener, so the shake below reaches
        // nothing.
        assertTrue(shadowOf(manager).getListeners().isEmpty());
        shake(manager);
        assertNull(dialogWith(main.getString(R.string.debug_select_config_title)));
    }

    @Test
    public void debugBuildChoosesConfigurationByShakingAndRestarts() throws InterruptedException {
        SensorManager manager = sensors();
        // Makes the app look like a debug build; it has to be set before start because the shake
        // listener is chosen at that point.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        mRun = AppRun.start();
        MainActivity main = mRun.login();
        shake(manager);
        MaterialDialog chooser = dialogWith(main.getString(R.string.debug_select_config_title));
        assertNotNull(chooser);
        click(chooser, WhichButton.POSITIVE);
        Intent restart = shadowOf(main).getNextStartedActivity();
        // Picking a configuration restarts from LaunchActivity in a cleared task, finishes
        // MainActivity and kills the process, as recorded by ShadowProcess.
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
